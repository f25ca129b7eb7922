/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

public class CompileDfaException extends Exception {
  public CompileDfaException(String msg) {
    super(msg);
  }
}
