/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

public abstract class AbstractFaAction implements FaAction {
  protected int priority = 0;

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }
}
