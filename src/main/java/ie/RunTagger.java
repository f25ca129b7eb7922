/*
 * Serves an external program named tagger over TCP: each connection gets a Service whose run
 * starts a fresh tagger process and lets Exec pipe the connection's input to it and its output
 * back. Errors are kept in the service instead of thrown, so getException reports them once run
 * returns.
 */
package ie;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import monq.clifj.Commandline;
import monq.clifj.CommandlineException;
import monq.clifj.LongOption;
import monq.net.FilterServiceFactory;
import monq.net.Service;
import monq.net.ServiceCreateException;
import monq.net.ServiceFactory;
import monq.net.TcpServer;
import monq.stuff.Exec;

public final class RunTagger implements ServiceFactory {
  private static final String[] cmd = { "tagger" };

  public Service createService(final InputStream in, final OutputStream out, final Object o)
    throws ServiceCreateException
  {
    return new Service() {
	private Exception e;
	public Exception getException() {
	  return e;
	}
	public void run() {
	  try {
	    RunTagger.this.filter(in, out);
	  } catch (Exception _e) {
	    this.e = _e;
	  }
	}
      };
  }

  /** Tells whether the first L bytes of s end with the characters of test. */
  private boolean endsWith(byte[] s, int L, char[] test) {
    // Compares backwards from position L-1; a test longer than L fails at once, and each char is
    // matched against a byte, e.g. test "ok" with L=4 checks bytes 2 and 3.
    int l = test.length;
    if (l > L) return false;
    while (--l>=0) {
      char c = test[l];
      if (c != s[--L]) return false;
    }
    return true;
  }

  private void filter(final InputStream in, final OutputStream out)
    throws IOException
  {
    Process p = Runtime.getRuntime().exec(cmd);
    Exec exec = new Exec(p,in,out,null);
    // nothing more to do if the tagger finished cleanly
    if (exec.done()) return;
    // Text the tagger wrote to stderr becomes the message and takes precedence over stream
    // failures and the exit code.
    String err = exec.getErrorText();
    if (err.length() > 0) 
      throw new IOException(err);
    Exception e = exec.getException();
    // A stream failure is wrapped with the exit code in the message and the original exception as
    // cause.
    if (e != null) {
      IOException ecp = new IOException("problem with stdin, stdout or stderr of process (exit code) "
                                        +p.exitValue()+")");
      ecp.initCause(e);
      throw ecp;
    }
    throw new IOException("tagger exited with code " + p.exitValue()
                          + ", but without any message");
  }

  public static void main(String[] argv) throws Exception {
    Commandline cmd = new Commandline(System.getProperty("argv0", "RunTagger"),
                                      "run the tagger as a server");
    cmd.addOption(new LongOption("-p", "port", "number of port to listen to",
                                 1, 1, 1024, 65535, null).required());
    try { cmd.parse(argv); }
    catch (CommandlineException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
    int port = (int)cmd.getLongValue("-p", 1024);
    RunTagger rp = new RunTagger();
    FilterServiceFactory fsf = new FilterServiceFactory(rp);
    TcpServer t = new TcpServer(port,fsf);

    t.setLogging(System.out);
    t.serve();
  }
}
