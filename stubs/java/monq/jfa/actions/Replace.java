/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.actions;

import monq.jfa.AbstractFaAction;
import monq.jfa.DfaRun;

/** Replaces the match by a fixed string. */
public class Replace extends AbstractFaAction {
  private String s;

  public Replace(String s) {
    this.s = s;
  }

  public void invoke(StringBuffer yytext, int start, DfaRun r) {
    yytext.setLength(start);
    yytext.append(s);
  }
}
