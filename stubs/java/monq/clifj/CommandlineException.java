/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.clifj;

/** A command line that does not fit the options; the message shows the usage. */
public class CommandlineException extends Exception {
  public CommandlineException(String msg) {
    super(msg);
  }
}
