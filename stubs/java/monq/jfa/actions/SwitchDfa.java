/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.actions;

import monq.jfa.AbstractFaAction;
import monq.jfa.CallbackException;
import monq.jfa.Dfa;
import monq.jfa.DfaRun;
import monq.jfa.FaAction;

/** Runs its action, if any, then switches the run to the Dfa given by setDfa. */
public class SwitchDfa extends AbstractFaAction {
  private FaAction a;
  private Dfa dfa;

  public SwitchDfa(FaAction a) {
    this.a = a;
  }

  public void setDfa(Dfa dfa) {
    this.dfa = dfa;
  }

  public void invoke(StringBuffer yytext, int start, DfaRun r) throws CallbackException {
    if (a != null) a.invoke(yytext, start, r);
    r.setDfa(dfa);
  }
}
