/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.ctx;

import monq.jfa.FaAction;
import monq.jfa.actions.Copy;

/** An XML element tracked by a ContextManager, with the actions run on its tags. */
public class Context {
  FaAction startAction = Copy.COPY;
  FaAction endAction = Copy.COPY;

  public Context setStartAction(FaAction a) {
    startAction = a;
    return this;
  }

  public Context setEndAction(FaAction a) {
    endAction = a;
    return this;
  }
}
