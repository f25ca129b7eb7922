/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.ctx;

import java.util.List;

/** Client data of a run that holds the stack of open contexts. */
public interface ContextStackProvider {
  List getStack();
}
