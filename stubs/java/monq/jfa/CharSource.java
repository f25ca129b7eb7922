/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

import java.io.IOException;

public interface CharSource {
  /** The next character, or -1 at the end of the input. */
  int read() throws IOException;
}
