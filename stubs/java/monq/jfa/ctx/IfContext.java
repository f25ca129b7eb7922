/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.ctx;

import java.util.List;

import monq.jfa.AbstractFaAction;
import monq.jfa.CallbackException;
import monq.jfa.DfaRun;
import monq.jfa.FaAction;

/** Runs one action when its context is the innermost open one, else another. */
public class IfContext extends AbstractFaAction {
  private Context ctx;
  private FaAction then, otherwise;

  public IfContext(Context ctx, FaAction then) {
    this.ctx = ctx;
    this.then = then;
  }

  public IfContext elsedo(FaAction otherwise) {
    this.otherwise = otherwise;
    return this;
  }

  public void invoke(StringBuffer yytext, int start, DfaRun r) throws CallbackException {
    List stack = ((ContextStackProvider) r.clientData).getStack();
    FaAction a = !stack.isEmpty() && stack.get(stack.size()-1) == ctx ? then : otherwise;
    if (a != null) a.invoke(yytext, start, r);
  }
}
