/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

import java.io.IOException;

public class CallbackException extends IOException {
  public CallbackException(String msg) {
    super(msg);
  }
}
