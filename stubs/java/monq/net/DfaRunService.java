/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.net;

import java.io.PrintStream;

import monq.jfa.DfaRun;

/** Filters the run's input into the stream. */
public class DfaRunService implements Service {
  private DfaRun r;
  private PrintStream out;
  private Exception e;

  public DfaRunService(DfaRun r, PrintStream out) {
    this.r = r;
    this.out = out;
  }

  public void run() {
    try {
      r.filter(out);
    } catch (Exception e) {
      this.e = e;
    }
    out.flush();
  }

  public Exception getException() {
    return e;
  }
}
