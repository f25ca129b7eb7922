/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.actions;

import monq.jfa.AbstractFaAction;
import monq.jfa.DfaRun;

/** Deletes the match. */
public class Drop extends AbstractFaAction {
  public static final Drop DROP = new Drop();

  public void invoke(StringBuffer yytext, int start, DfaRun r) {
    yytext.setLength(start);
  }
}
