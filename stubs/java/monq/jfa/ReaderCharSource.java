/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class ReaderCharSource implements CharSource {
  private Reader in;

  public ReaderCharSource(Reader in) {
    this.in = new BufferedReader(in);
  }

  /** The stream is read as UTF-8. */
  public ReaderCharSource(InputStream in) {
    this(new InputStreamReader(in, StandardCharsets.UTF_8));
  }

  public int read() throws IOException {
    return in.read();
  }
}
