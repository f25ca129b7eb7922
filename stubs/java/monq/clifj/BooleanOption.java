/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.clifj;

/** An option without values that is given or not. */
public class BooleanOption extends Option {
  public BooleanOption(String name, String usage) {
    super(name, null, usage, 0, 0, null);
  }
}
