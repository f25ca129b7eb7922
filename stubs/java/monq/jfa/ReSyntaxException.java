/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

public class ReSyntaxException extends Exception {
  public ReSyntaxException(String msg) {
    super(msg);
  }
}
