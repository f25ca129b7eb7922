/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.net;

public class ServiceCreateException extends Exception {
  public ServiceCreateException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
