/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.actions;

import monq.jfa.AbstractFaAction;
import monq.jfa.DfaRun;
import monq.jfa.PrintfFormatter;
import monq.jfa.ReSyntaxException;
import monq.jfa.TextStore;

/** Replaces the match by its submatches formatted with a PrintfFormatter. */
public class Printf extends AbstractFaAction {
  private PrintfFormatter f;

  public Printf(String format) throws ReSyntaxException {
    f = new PrintfFormatter(format);
  }

  public void invoke(StringBuffer yytext, int start, DfaRun r) {
    TextStore ts = r.submatches(yytext, start);
    yytext.setLength(start);
    f.format(yytext, ts, null);
  }
}
