/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.stuff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies in to the process's input (then closes it) and the process's output to out; its error
 * output goes to err, or is collected as text when err is null.
 */
public class Exec {
  private Process p;
  private ByteArrayOutputStream errText = new ByteArrayOutputStream();
  private Thread[] copies;
  private Exception e;

  public Exec(Process p, InputStream in, OutputStream out, OutputStream err) {
    this.p = p;
    copies = new Thread[] {
      copy(in, p.getOutputStream(), true),
      copy(p.getInputStream(), out, false),
      copy(p.getErrorStream(), err == null ? errText : err, false),
    };
  }

  private Thread copy(final InputStream from, final OutputStream to, final boolean close) {
    Thread t = new Thread() {
        public void run() {
          byte[] buf = new byte[4096];
          try {
            for (int n; (n = from.read(buf)) >= 0; ) {
              to.write(buf, 0, n);
              to.flush();
            }
            if (close) to.close();
          } catch (IOException ex) {
            synchronized (Exec.this) {
              if (e == null) e = ex;
            }
          }
        }
      };
    t.start();
    return t;
  }

  /** Waits for the process and its streams; true when it exited 0, quietly and without trouble. */
  public boolean done() {
    try {
      int code = p.waitFor();
      for (int i = 1; i < copies.length; i++) copies[i].join();
      return code == 0 && errText.size() == 0 && getException() == null;
    } catch (InterruptedException ex) {
      return false;
    }
  }

  public String getErrorText() {
    return errText.toString();
  }

  public synchronized Exception getException() {
    return e;
  }
}
