/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.actions;

import monq.jfa.AbstractFaAction;
import monq.jfa.DfaRun;

/** Keeps the match as it is. */
public class Copy extends AbstractFaAction {
  public static final Copy COPY = new Copy(0);

  public Copy(int priority) {
    this.priority = priority;
  }

  public void invoke(StringBuffer yytext, int start, DfaRun r) {
  }
}
