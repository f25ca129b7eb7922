/*
 * Rewrites tagger output sentence by sentence: outside SENT elements text is copied, and from each
 * SENT start tag a second automaton takes over until the closing tagged and SENT tags. Inside,
 * each sur element stores its word as part 0 of the run's TextStore, and the following lem element
 * adds cat, mor and base form as parts 1 to 3, prints them all through the format and clears the
 * store. Tok and tagged tags and matches of the [be]os pattern are dropped, and whitespace runs
 * between tokens become the separator.
 */
package ie;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

import monq.clifj.Commandline;
import monq.clifj.CommandlineException;
import monq.clifj.LongOption;
import monq.clifj.Option;
import monq.jfa.AbstractFaAction;
import monq.jfa.CallbackException;
import monq.jfa.CompileDfaException;
import monq.jfa.Dfa;
import monq.jfa.DfaRun;
import monq.jfa.Nfa;
import monq.jfa.PrintfFormatter;
import monq.jfa.ReSyntaxException;
import monq.jfa.ReaderCharSource;
import monq.jfa.TextStore;
import monq.jfa.Xml;
import monq.jfa.actions.Copy;
import monq.jfa.actions.Drop;
import monq.jfa.actions.Replace;
import monq.jfa.actions.SwitchDfa;
import monq.net.DfaRunService;
import monq.net.FilterServiceFactory;
import monq.net.Service;
import monq.net.ServiceFactory;
import monq.net.TcpServer;

public class PosPick implements ServiceFactory {
  private PrintfFormatter f;
  private Dfa envelope;

  public PosPick(String format, final String sep) throws ReSyntaxException {
    f = new PrintfFormatter(format);
    // Copies the SENT start tag unchanged and switches to the work automaton, whose target is set
    // at the end once both automata exist.
    final SwitchDfa toWork = new SwitchDfa(Copy.COPY);
    // Replaces the whole closing sequence, including whitespace and the tagged end tag, with a
    // bare SENT end tag and returns to the envelope automaton.
    final SwitchDfa toEnv = new SwitchDfa(new Replace("</SENT>"));
    Dfa work;
    try {
      work = new Nfa(
	Xml.GoofedElement("lem"),
	new AbstractFaAction() {
	    public void invoke(StringBuffer yytext, int start, DfaRun r)
	      throws CallbackException
	    {
	      TextStore ts = (TextStore)r.clientData;
	      Map m = Xml.splitElement(yytext, start);
	      yytext.setLength(start);
	      int l = ts.length();
	      ts.append((String)m.get("cat"));
	      // Arguments are evaluated left to right, so the part spans from the old length to the
	      // new one and l then holds the new length for the next part.
	      ts.addPart(l, l=ts.length());
	      ts.append((String)m.get("mor"));
	      ts.addPart(l, l=ts.length());
	      ts.append((String)m.get(">")); // the baseform
	      ts.addPart(l, l=ts.length());
	      // With the default format <t c="%1">%3</t>, a sur of "runs" and a lem with cat VVZ and
	      // base form "run" yields <t c="VVZ">run</t>; clearing afterwards lets the next token
	      // start again at part 0.
	      f.format(yytext, ts, null);
	      ts.clear();
	    }
	  })
	.or(Xml.GoofedElement("sur"),
	    new AbstractFaAction() {
	      public void invoke(StringBuffer yytext, int start, DfaRun r) {
		TextStore ts = (TextStore)r.clientData;
		Map m = Xml.splitElement(yytext,start);
		int l = ts.length();
		ts.append((String)m.get(">")); // the word itself
		// The word stays in the store until the next lem element formats and clears it, so a sur
		// is expected before its lem.
		ts.addPart(l, ts.length());
		yytext.setLength(start);
	      }
	    })
        .or("([ \t\r\n]+)*" + Util.cat("[be]os"), Drop.DROP)
	.or(Xml.STag("tagged") + "([ \t\r\n]+)" + "*", Drop.DROP)
	.or(Xml.STag("tok"), Drop.DROP)
	.or(Xml.ETag("tok"), Drop.DROP)
	.or("([ \t\r\n]+)*" + Xml.ETag("tagged") 
	    + "([ \t\r\n]+)" + "*"
	    + Xml.ETag("SENT") 
	    , toEnv)
	.or("([ \t\r\n]+)+", new Replace(sep))
	.compile(DfaRun.UNMATCHED_COPY);
      
      envelope = new Nfa(Xml.STag("SENT"), toWork)
	.or("[^<]+", Copy.COPY)
	.compile(DfaRun.UNMATCHED_COPY);
    } catch (ReSyntaxException e) {
      throw new Error("this cannot happen", e);
    } catch (CompileDfaException e) {
      throw new Error("this cannot happen", e);
    }

    // The two switches point at each other's automata, so their targets can be set only after both
    // are compiled.
    toWork.setDfa(work);
    toEnv.setDfa(envelope);
  }

  /**
   * Each service gets its own run and TextStore, so connections share only the compiled automata
   * and the formatter.
   */
  public Service createService(InputStream in, OutputStream out, Object o) {
    PrintStream pout = new PrintStream(out);
    DfaRun r = new DfaRun(envelope, new ReaderCharSource(in));
    r.clientData = new TextStore();
    return new DfaRunService(r, pout);
  }

  public DfaRun createRun() {
    DfaRun r = new DfaRun(envelope);
    r.clientData = new TextStore();
    return r;
  }

  public static void main(String[] argv) throws Exception {
    String prog = System.getProperty("argv0", "DictFilter");
    Commandline cmd = new Commandline(prog,
                                      "simplify the output of the CIS pos-tagger");
    cmd.addOption(new LongOption("-p", "port", "run as a server on given port"
                                 + " instead of filtering stdin->stdout",
                                 1, 1, 0, 65535, null));
    String[] fDefault = { "<t c=\"%1\">%3</t>" };
    cmd.addOption(new Option("-f", "format",
                             "format to print the token with %0=sur, %1=cat, %2=mor, %3=bf",
                             1, 1, fDefault));
    String[] sepDefault = { " " };
    cmd.addOption(new Option("-sep", "separator", 
                             "string to separate tokens",
                             1, 1, sepDefault));
    try {
      cmd.parse(argv);
    } catch (CommandlineException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
    PosPick ps = new PosPick((String)cmd.getValue("-f"),
                             (String)cmd.getValue("-sep"));
    if (cmd.available("-p")) {
      FilterServiceFactory fsf = new FilterServiceFactory(ps);
      int port = ((Long)cmd.getValue("-p")).intValue();
      new TcpServer(port, fsf, 20).setLogging(System.out).serve();
    } else {
      DfaRun r = ps.createRun();
      r.setIn(new ReaderCharSource(System.in));
      r.filter(System.out);
    }
  }
}
