/*
 * Loads text filters written as python modules and runs them as a chain over a character stream.
 * loadNfa finds a module along python.path and lets its loader function fill an XtraNfa with
 * patterns whose actions call back into python. It compiles that Nfa into one Dfa, or into a pair
 * switching between an envelope and a region of interest. createRun stacks one DfaRun per loaded
 * Dfa so that each reads the previous one's output. main loads the named modules and either
 * filters standard input or serves each TCP connection with its own run over the shared Dfas.
 */
package ie;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

import monq.clifj.BooleanOption;
import monq.clifj.Commandline;
import monq.clifj.CommandlineException;
import monq.clifj.LongOption;
import monq.clifj.Option;
import monq.jfa.AbstractFaAction;
import monq.jfa.CharSource;
import monq.jfa.CompileDfaException;
import monq.jfa.Dfa;
import monq.jfa.DfaRun;
import monq.jfa.FaAction;
import monq.jfa.Nfa;
import monq.jfa.ReSyntaxException;
import monq.jfa.ReaderCharSource;
import monq.jfa.TextStore;
import monq.jfa.actions.SwitchDfa;
import monq.net.DfaRunService;
import monq.net.FilterServiceFactory;
import monq.net.Service;
import monq.net.ServiceCreateException;
import monq.net.ServiceFactory;
import monq.net.TcpServer;
import monq.stuff.ArrayUtil;

import org.python.core.Py;
import org.python.core.PyFunction;
import org.python.core.PyInteger;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;

public class Filter {
  /**
   * Compiled automata in load order; only the first ndfas entries are used, and the array grows by
   * five when full.
   */
  private Dfa[] dfas = new Dfa[3];
  private int ndfas = 0;
  private InputStream in = null;
  private OutputStream out = null;
  private Exception exception = null;

  public Exception getException() { return exception; }

  /**
   * Pattern collector handed to the python loader function; besides the patterns it records how
   * unmatched text is treated and the optional region-of-interest patterns that loadNfa turns into
   * a switching Dfa pair.
   */
  public static class XtraNfa extends Nfa {
    String reFrom = null;
    String reTo = null;
    FaAction fromAction;
    FaAction toAction;
    boolean roiDrops;
    boolean envelopeDrops;
    FaAction onEOF;

    /**
     * Makes unmatched text outside the region of interest, or everywhere when no region is set,
     * dropped instead of copied.
     */
    public void drop() { envelopeDrops = true; }
    public void onEOF(FaAction a) { onEOF = a; }

    /**
     * reFrom starts the region and reTo ends it; roiDrops and envelopeDrops choose dropping over
     * copying of unmatched text inside and outside the region.
     */
    public void setROI(String reFrom, FaAction fromAction, boolean roiDrops,
		       String reTo, FaAction toAction, boolean envelopeDrops) {
      this.reFrom = reFrom;
      this.fromAction = fromAction;
      this.roiDrops = roiDrops;
      this.reTo = reTo;
      this.toAction = toAction;
      this.envelopeDrops = envelopeDrops;
    }
    XtraNfa() {
      // Starts out matching nothing, so only the patterns added by the loader function count.
      super(Nfa.NOTHING);
    }
    public XtraNfa or(String s, PyFunction f, PyObject data, int prio)
	throws ReSyntaxException {
      // The python function is wrapped so its result replaces the match; the two shorter overloads
      // pass no data, which becomes Py.None, and priority 0.
      super.or(s,new PythonCallback(f,data,prio));
      return this;
    }
    public XtraNfa or(String s, PyFunction f)
	throws ReSyntaxException {
      or(s,f,null,0);
      return this;
    }
    public XtraNfa or(String s, PyFunction f, PyObject data)
	throws ReSyntaxException {
      or(s,f,data,0);
      return this;
    }
  }

  
  public static class PythonCallback extends AbstractFaAction {
    private PyFunction fun;
    private PyObject data;
    public PythonCallback(PyFunction fun, PyObject data, int prio) {
      priority = prio;
      this.fun = fun;
      // A missing data argument is stored as Py.None so the function always receives two
      // arguments.
      if (data == null) data = Py.None;
      this.data = data;
    }
    public void invoke(StringBuffer out, int start, DfaRun r) {
      // Connections served at once share this action object, so the scratch buffer and the
      // argument array belong to the call.
      StringBuffer sb = new StringBuffer();
      PyObject[] args = new PyObject[2];
      // Part 0 is the complete match and later parts the submatches; each becomes a tuple of its
      // text and id, so a match with one submatch yields a groups tuple of two pairs.
      TextStore ts = r.submatches(out, start);
      int L = ts.getNumParts();
      PyObject[] groups = new PyObject[L];
      for (int i = 0; i < L; i++) {             // i == 0 means complete match
        ts.getPart(sb, i);
        groups[i] = new PyTuple( new PyObject[] {
          new PyString(sb.substring(0)), new PyInteger(ts.getId(i))
        });
        sb.setLength(0);
      }
      // The matched text is removed from the output before the function's result takes its place.
      out.setLength(start);
      args[0] = new PyTuple(groups);
      args[1] = data;
      // The return value is converted with toString, so any python object may be returned.
      out.append(fun.__call__(args).toString());
    }
  }
  
  /** Load an automaton from a python module and append it to the filter chain. 

   @param moduleName name of a python module, expected to be findable along the python.path property
   @param nfaName name of a Nfa loader function expected to be included in the python module.
   At time of calling, it has access to `args', holding the given arguments.
  */
  public void loadNfa(String moduleName, String nfaName, Object[] args, boolean verbose)
      throws IOException, ReSyntaxException, CompileDfaException {
    String path = System.getProperty("python.path");
    // A name without the .py suffix gets it, so "genes" and "genes.py" find the same file.
    if (!moduleName.endsWith(".py")) moduleName += ".py";
    File f = Util.findFile(path, moduleName);
    if (f == null)
      throw new FileNotFoundException("no `"+moduleName+"' along `"+path+"'");
    XtraNfa nfa = new XtraNfa();
    if (verbose) {
      System.err.print("reading `"+f.getName()+"'("); System.err.flush();
    }
    // Runs the loader function named by nfaName with the given arguments visible as args; it fills
    // nfa and may call setROI, drop or onEOF.
    Util.addPatternByPy(nfa, nfaName, args, "args", f);
    // now nfa is finished filling. create corresponding dfa
    DfaRun.FailedMatchBehaviour
	envBehaviour = nfa.envelopeDrops? DfaRun.UNMATCHED_DROP : DfaRun.UNMATCHED_COPY,
	workBehaviour = nfa.roiDrops? DfaRun.UNMATCHED_DROP : DfaRun.UNMATCHED_COPY;
    Dfa envelope, work;
    // With a region of interest the envelope Dfa knows only reFrom, whose match switches the run
    // to the work Dfa holding the user patterns plus reTo, which switches back.
    if (nfa.reFrom != null) {
      SwitchDfa toWork = new SwitchDfa(nfa.fromAction);
      envelope = new Nfa(nfa.reFrom, toWork).compile(envBehaviour, nfa.onEOF);
      
      SwitchDfa toEnvelope = new SwitchDfa(nfa.toAction);
      // end of the region takes precedence over the user's patterns
      toEnvelope.setPriority(Integer.MAX_VALUE);

      // This adds reTo to the loader's own nfa, so work holds the user patterns and the region end
      // in one automaton.
      work = nfa.or(nfa.reTo, toEnvelope).compile(workBehaviour);

      // Each switch needs the other side's compiled Dfa, so both are wired only after both
      // compiles.
      toWork.setDfa(work);
      toEnvelope.setDfa(envelope);
    } else {                        // no ROI handling
      // The onEOF action is handed only to the envelope compile, here and in the region branch.
      envelope = nfa.compile(envBehaviour, nfa.onEOF);
      work = envelope;
    }
    if (ndfas >= dfas.length)
      dfas = (Dfa[]) ArrayUtil.resize(dfas, dfas.length + 5);
    // Only the envelope joins the chain; the work Dfa is reached only through the switches.
    dfas[ndfas++] = envelope;
  }
  
  /**
   * With modules a and b loaded, the returned run executes b over the output of a run executing a
   * over in; with nothing loaded it returns null.
   */
  public DfaRun createRun(CharSource in) {
    CharSource o = in;
    DfaRun r = null;
    for (int i=0; i<ndfas; i++) {
      r = new DfaRun(dfas[i], o);
      o = r;
    }
    return r;
  }
  
  public class FilterSF implements ServiceFactory {
    Filter f;
    public FilterSF(Filter f) {
      this.f = f;
    }
    public Service createService(InputStream in, OutputStream out, Object params)
        throws ServiceCreateException {
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      // Each connection gets fresh runs stacked over the same compiled Dfas, so no run state is
      // shared between connections.
      DfaRun r = f.createRun(new ReaderCharSource(br));
      return new DfaRunService(r, new PrintStream(out));
    }
  }
  
  public static void main(String[] argv) throws ReSyntaxException, CompileDfaException, IOException {
    Util.initializeUserPrefs();
    // setup command line options
    Commandline cmd = new Commandline(System.getProperty("argv0", "ie.Filter"),
                                      "apply filters to text files", "filter", "python described filters",
                                      1,Integer.MAX_VALUE);
    cmd.addOption(new BooleanOption("-v", "verbose: report on automata loading"));
    cmd.addOption(new LongOption("-p", "port", "run as server on given port", 1,1,
                                 0,65535, null));
    cmd.addOption(new Option("-c", "connect", "connection request (e.g. 'host=localhost;port=1212') to be prepended to every incoming connection instruction", 1,1,null));
    cmd.addOption(new Option("-fp", "filterparams", "parameters passed to each of the filters in variable args", 1,Integer.MAX_VALUE, null));
    try { cmd.parse(argv); }
    catch (CommandlineException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
    boolean verbose = cmd.available("-v");

    String[] filters = (String[]) cmd.getValues("--").toArray(new String[0]);
    String[] args = null;
    // Without -fp the loader functions receive null as args.
    if (cmd.available("-fp")) args = (String[]) cmd.getValues("-fp").toArray(new String[0]);

    Filter f = new Filter();
    for (int i = 0; i < filters.length; i++) {
      // Every module must define a loader function named nfa; modules are chained in command line
      // order.
      f.loadNfa(filters[i], "nfa", args, verbose);
    }

    if (cmd.available("-p")) {
      String preload = null;	// if -c specified, collect in String
      if (cmd.available("-c")) preload = (String) cmd.getValue("-c");
      FilterServiceFactory fsf = new FilterServiceFactory(f.new FilterSF(f));
      // The option definition limits the port to 0 through 65535.
      int port = (int) cmd.getLongValue("-p", -1);
      new TcpServer(port, fsf, 20).setLogging(System.out).serve();
    } else {			// run as filter
      // Without -p the chain filters standard input to standard output once.
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      DfaRun r = f.createRun(new ReaderCharSource(br));
      r.filter(System.out);
    }
  }
  
}
