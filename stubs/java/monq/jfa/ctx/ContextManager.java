/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.ctx;

import java.util.List;

import monq.jfa.AbstractFaAction;
import monq.jfa.CallbackException;
import monq.jfa.DfaRun;
import monq.jfa.Nfa;
import monq.jfa.ReSyntaxException;
import monq.jfa.Xml;

/**
 * Adds the tags of XML elements to an Nfa so that a run keeps the stack of open elements in
 * its clientData, a ContextStackProvider.
 */
public class ContextManager {
  private Nfa nfa;

  public ContextManager(Nfa nfa) {
    this.nfa = nfa;
  }

  public Context addXml(String name) throws ReSyntaxException {
    final Context ctx = new Context();
    nfa.or(Xml.STag(name), new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun r) throws CallbackException {
          ((ContextStackProvider) r.clientData).getStack().add(ctx);
          ctx.startAction.invoke(yytext, start, r);
        }
      });
    nfa.or(Xml.ETag(name), new AbstractFaAction() {
        public void invoke(StringBuffer yytext, int start, DfaRun r) throws CallbackException {
          List stack = ((ContextStackProvider) r.clientData).getStack();
          int k = stack.lastIndexOf(ctx);
          if (k >= 0) stack.remove(k);
          ctx.endAction.invoke(yytext, start, r);
        }
      });
    return ctx;
  }
}
