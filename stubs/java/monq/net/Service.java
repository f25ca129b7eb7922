/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.net;

/** Serves one connection; an exception that ends it is kept for getException. */
public interface Service extends Runnable {
  Exception getException();
}
