/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

/** Called with the matched text at yytext[start..]; it may edit yytext freely. */
public interface FaAction {
  void invoke(StringBuffer yytext, int start, DfaRun runner) throws CallbackException;

  /** On matches of equal length the action with the higher priority wins. */
  int getPriority();
}
