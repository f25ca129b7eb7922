/*
 * Chains extraction filters over sentenciser or tagger output and keeps only what matched. Each
 * loaded module yields a stage whose envelope Dfa tracks abs and SENT tags and, at the start of
 * the tagged or plain element, switches the run to the user Dfa, which switches back at its end
 * tag. Each run carries a Control as clientData recording where the current abs, SENT and switch
 * element began and whether each is shipped; at end tags unmarked text is cut back to that start.
 * Marks travel outward, and collected matches become a MATCHES block before the sentence end.
 */
package ie;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import monq.clifj.BooleanOption;
import monq.clifj.Commandline;
import monq.clifj.CommandlineException;
import monq.clifj.LongOption;
import monq.jfa.AbstractFaAction;
import monq.jfa.CharSequenceCharSource;
import monq.jfa.CharSource;
import monq.jfa.CompileDfaException;
import monq.jfa.Dfa;
import monq.jfa.DfaRun;
import monq.jfa.Misc;
import monq.jfa.Nfa;
import monq.jfa.ReSyntaxException;
import monq.jfa.ReaderCharSource;
import monq.jfa.RegexpSplitter;
import monq.jfa.TextSplitter;
import monq.jfa.TextStore;
import monq.jfa.Xml;
import monq.jfa.actions.Copy;
import monq.jfa.actions.MapProvider;
import monq.net.DfaRunService;
import monq.net.FilterServiceFactory;
import monq.net.Service;
import monq.net.ServiceFactory;
import monq.net.TcpServer;
import monq.stuff.ArrayUtil;
import monq.stuff.ConvinceGC;

public class IeFilter implements Serializable,ServiceFactory {
  /**
   * One chain stage: the envelope and user Dfas point at each other through the switch actions,
   * and shipAll decides whether this stage cuts unmarked text.
   */
  private static class Elem {
    boolean shipAll;
    Dfa envelope;
    Dfa userDfa;
  }
  /**
   * Stages in load order; only the first nelems entries are used, growing by five when full.
   */
  private Elem[] elems = new Elem[5];
  private int nelems = 0;
  
  private static final TextSplitter tokSplit;
  static {
    try {
      tokSplit = new RegexpSplitter(
                                    "("+Xml.GoofedElement("tok")+"|"+Xml.STag()+"|"+ Xml.ETag() +")\n?",
                                    2
                                    );
    } catch (ReSyntaxException e) { throw new Error("impossible", e); }
  }

  public void add(Nfa userNfa, boolean tagged, boolean shipAll) throws CompileDfaException {
    Elem elem = new Elem();
    if (nelems >= elems.length) elems = (Elem[]) ArrayUtil.resize(elems, elems.length+5);
    elems[nelems++] = elem;
    elem.shipAll = shipAll;

    End_tagged toEnvelope = new End_tagged();
    Start_tagged toUser = new Start_tagged();

    // Tagger output wraps text in tagged elements and sentenciser output in plain ones; the choice
    // picks which element hands control to the user patterns.
    String switchTag;
    if (tagged) switchTag="tagged";
    else switchTag="plain";
    try {
      // Each tag pattern also takes one following whitespace character, so a cut abstract or
      // sentence leaves no stray line break behind.
      elem.envelope = 
          new Nfa(Xml.STag("abs")+"[\n\r \t]?", new Start_abs(-10)).
          or(Xml.ETag("abs")+"[\n\r \t]?", new End_abs(-10)).
          or(Xml.STag(switchTag)+"[\n\r \t]?", toUser).
          or(Xml.STag("SENT")+"[\n\r \t]?", new Start_SENT(-10)).
          or(Xml.ETag("SENT")+"[\n\r \t]?", new End_SENT(-10)).
          compile(DfaRun.UNMATCHED_COPY);
    } catch (ReSyntaxException e) { throw new Error("this should not happen", e); }
      catch (CompileDfaException e) { throw new Error("this should not happen", e); }
      try {
        // The end tag returns control to the envelope; it is added to the caller's Nfa itself.
        userNfa.or(Xml.ETag(switchTag), toEnvelope);
    
        // Copy at the lowest priority lets any user pattern matching the same tok text win.
        if (tagged) {
          // copy tok elements through unchanged
          userNfa.or(Xml.GoofedElement("tok"), new Copy(Integer.MIN_VALUE));
        }
      } catch (ReSyntaxException e) { throw new Error("this should not happen", e); }

    // This compile lies outside the try blocks, so a conflict among the user's patterns reaches
    // the caller as CompileDfaException.
    elem.userDfa = userNfa.compile(DfaRun.UNMATCHED_COPY);
    
    // Both switch targets exist only after both compiles, hence the wiring at the end.
    toEnvelope.setDfa(elem.envelope);
    toUser.setDfa(elem.userDfa);
  }

  public DfaRun createRun(CharSource in) {
    CharSource o = in;
    DfaRun r = null;
    for (int i=0; i<nelems; i++) {
      r = new DfaRun(elems[i].envelope, o);
      // Only the last stage honours its shipAll; earlier stages get Control(true) and pass all
      // text on, so with three stages and shipAll false only the third cuts anything.
      if (i+1 == nelems) r.clientData = new Control(elems[i].shipAll);
      else r.clientData = new Control(true);
      o = r;
    }
    return r;
  }

  public DfaRun createRun(InputStream in) {
    return createRun(new ReaderCharSource(in));
  }

  /**
   * Each connection gets its own run chain and Controls over the shared compiled stages.
   */
  public Service createService(InputStream in, OutputStream out, Object o) {
    DfaRun r = createRun(in);
    PrintStream pout = new PrintStream(out);
    return new DfaRunService(r, pout);
  }
  
  public void load(String moduleName, boolean tagged, boolean shipAll, boolean verbose)
      throws IOException, CompileDfaException {
    String path = System.getProperty("python.path");
    if (!moduleName.endsWith(".py")) moduleName += ".py";
    File f = Util.findFile(path, moduleName);
    if (f == null)
      throw new FileNotFoundException("no `"+moduleName+"' along `"+path+"'");
    Nfa nfa = new Nfa(Nfa.NOTHING);
    if (verbose) {
      System.err.print("reading `"+f.getName()+"'("); System.err.flush();
    }
    // The module must define a loader function named ieFilter; no arguments are passed to it.
    Util.addPatternByPy(nfa, "ieFilter", f);
    if (verbose) {System.err.println(")"); System.err.flush(); }
    add(nfa, tagged, shipAll);
  }

  
  /**
   * Per-run state of one stage, reached by actions through DfaRun.clientData; the start fields are
   * offsets into the run's output buffer where the current element began, the ship flags say
   * whether it survives its end tag.
   */
  public static class Control implements MapProvider {
    boolean ship_abs, ship_SENT, ship_tagged, shipAll;
    int start_abs, start_SENT, start_tagged;
    Map m = new HashMap();
    public Map getMap() { return m; }
    
    /**
     * The scratch buffer belongs to its Control, so runs served at once do not share it.
     */
    private StringBuffer b = new StringBuffer();
    public boolean new_abs = false;
    public boolean new_SENT = false;
    /**
     * MATCH elements for the current sentence; cleared at each SENT start and emitted by End_SENT.
     */
    StringBuffer matches = new StringBuffer();
    private Control(boolean shipAll) { this.shipAll = shipAll; }

    public void ship_abs(boolean b) { ship_abs = b; }
    /**
     * Shipping a sentence also ships its abstract, and shipping a switch element ships both.
     */
    public void ship_SENT(boolean b) { ship_SENT = b; if (b) ship_abs(true); }
    public void ship_tagged(boolean b) { ship_tagged = b; if (b) ship_SENT(true); }
    
    /**
     * Marks the sentence for shipping and appends one MATCH element; type "gene" with text p53
     * gives "    <MATCH type='gene'><C>p53</C></MATCH>" and a line break.
     */
    public void addMatch(String type, StringBuffer yytext, int start, int end) {
      ship_SENT = true;
      matches.append("    <MATCH");
      if (type != null) matches.append(" type='").append(type).append("'");
      matches.append("><C>");
      Misc.append(matches,yytext,start,end);
      matches.append("</C></MATCH>\n");
    }
    
    /**
     * Unlike the other overload this one always writes the type attribute and emits one C element
     * per submatch, skipping part 0, the complete match.
     */
    public void addMatch(String type, TextStore ts) {
      int L = ts.getNumParts();
      
      matches.append("    <MATCH type=\"").append(type).append("\">");
      for (int i=1; i<L; i++) {
        byte id = ts.getId(i);
        // Parts with a non-negative id carry it as attribute n, such as <C n="2">; others get a
        // bare C.
        if (id >= 0) matches.append("<C n=\"").append(id).append("\">");
        else matches.append("<C>");
        b.setLength(0);
        ts.getPart(b, i);
        // Each part is passed through Util.sfFilter before it is appended. All runs share that one
        // DfaRun, so it serves one part at a time.
        synchronized (Util.sfFilter) {
        Util.sfFilter.setIn(new CharSequenceCharSource(b,0));
        try {
          Util.sfFilter.filter(matches);
        } catch (IOException e) {
          throw new Error("impossible",e);
        }
        }
        // drop trailing space
        int k = matches.length()-1;
        // Only one trailing space is removed; matches is never empty here because the MATCH
        // opening text was appended first.
        if (matches.charAt(k)==' ') matches.setLength(k);
        matches.append("</C>");
      }
      matches.append("</MATCH>\n");
      ship_SENT = true;
    }
  }

  
  private static class Start_abs extends AbstractFaAction {
    public Start_abs(int priority) { this.priority = priority; }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      Control ctrl = (Control) r.clientData;
      // Collecting keeps the abstract in the output buffer so End_abs can still cut back to
      // start_abs.
      if (! ctrl.shipAll) r.collect = true;
      ctrl.start_abs = start;
      // Without collect, start_abs is no longer valid at End_abs, so with shipAll nothing is cut.
      ctrl.ship_abs = ctrl.shipAll;
      ctrl.new_abs = true;
    }
  }
  
  private static class End_abs extends AbstractFaAction {
    public End_abs(int priority) { this.priority = priority; }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      Control ctrl = (Control) r.clientData;
      if (! ctrl.ship_abs) {
        // Cuts the whole abstract, from its start tag through the end tag just matched, when
        // nothing in it was marked.
        yytext.setLength(ctrl.start_abs);
      }
      // Turns collecting off so the kept or cut abstract can be passed on.
      r.collect = false;
    }
  }
  private static class Start_SENT extends AbstractFaAction {
    public Start_SENT(int priority) { this.priority = priority; }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      Control ctrl = (Control) r.clientData;
      // Collecting is not switched on here; a cut at End_SENT relies on the sentence lying inside
      // an abstract whose start turned it on.
      ctrl.start_SENT = start;
      ctrl.ship_SENT = ctrl.shipAll;
      ctrl.new_SENT = true;
      // Matches of the previous sentence are discarded so each MATCHES block lists only its own
      // sentence.
      ctrl.matches.setLength(0);
    }
  }
  
  private static class End_SENT extends AbstractFaAction {
    public End_SENT(int priority) { this.priority = priority; }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      Control ctrl = (Control) r.clientData;
      // An unmarked sentence is cut from its start tag through the end tag just matched.
      if (! ctrl.ship_SENT) {
        yytext.setLength(ctrl.start_SENT);
      } else {
        ctrl.ship_abs = true;
        // A shipped sentence without matches keeps its end tag as matched.
        if (ctrl.matches.length() == 0) return;
        // Otherwise the matched end tag and its whitespace are replaced by the MATCHES block
        // followed by a fresh end tag.
        yytext.setLength(start);
        yytext.append("\n  <MATCHES>\n")
            .append(ctrl.matches)
            .append("  </MATCHES>\n</SENT>\n");
      }
    }
  }
  private class Start_tagged extends AbstractFaAction {
    private Dfa other;
    public void setDfa(Dfa other) { this.other = other; }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      Control ctrl = (Control) r.clientData;
      // ship_tagged starts as shipAll and can be set later by a TagAction that ships its text.
      ctrl.start_tagged = start;
      ctrl.ship_tagged = ctrl.shipAll;
      // From here the user patterns run until the switch element's end tag.
      r.setDfa(other);
    }
  }
  private class End_tagged extends AbstractFaAction {
    private Dfa other;
    public void setDfa(Dfa other) { this.other = other; }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      Control ctrl = (Control) r.clientData;
      r.setDfa(other);
      // Nothing marked inside: cut back to the switch start tag, so the element vanishes from the
      // output.
      if (! ctrl.ship_tagged) {
        yytext.setLength(ctrl.start_tagged);
      } else {
        ctrl.ship_SENT = true;
      }
    }
  }


  // utility classes:
  /** Wraps the match into start and end tags of the given name and,
      if requested, marks the tagged text for shipping.		*/
  public static class TagAction extends AbstractFaAction {
    private String tagName;
    /**
     * Tags are built once; for tagName "gene" startTag holds the 6 chars "<gene>" and endTag the 7
     * chars "</gene>".
     */
    private char[] startTag, endTag;
    private boolean shipText;
    public TagAction(String tagName, boolean shipText, int priority) {
      this.tagName = tagName;
      this.priority = priority;
      this.shipText = shipText;
      int L = tagName.length();
      startTag = new char[L+2];
      startTag[0] = '<';
      tagName.getChars(0,L, startTag, 1);
      startTag[L+1] = '>';
      endTag = new char[L+3];
      endTag[0] = '<'; endTag[1] = '/';
      tagName.getChars(0,L, endTag, 2);
      endTag[L+2] = '>';
    }
    public TagAction(String tagName, boolean shipText) {
      this(tagName, shipText, 0);
    }
    public TagAction(String tagName) {
      this(tagName, true);
    }
    public TagAction(String tagName, int prio) {
      this(tagName, true, prio);
    }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      // The start tag goes before the match at start and the end tag at the buffer's end, where
      // the match ends.
      yytext.insert(start, startTag).append(endTag);
      Control ctrl = (Control) r.clientData;
      if (shipText) ctrl.ship_tagged = true;
    }
    
    public String toString() {
      StringBuffer sb = new StringBuffer(32);
      // Taking startTag from index 1 for length minus 2 chars recovers the bare tag name, giving
      // for example [\"gene\"] after the base text.
      sb.append(super.toString()).append("[\"").append(startTag, 1, startTag.length-2).append("\"]");
      return sb.toString();
    }
  }

  public static void main(String[] argv) throws ReSyntaxException, CompileDfaException, IOException {
    Util.initializeUserPrefs();

    // setup command line options
    Commandline cmd = new Commandline(System.getProperty("argv0","ie.IeFilter"),
                                      "apply filters to output of either sentencise or tagger", "filter", "python described filters",
                                      1,Integer.MAX_VALUE);
    cmd.addOption(new BooleanOption("-s", "run on sentenciser output"));
    cmd.addOption(new BooleanOption("-a", "ship all sentences, not only matching ones"));
    cmd.addOption(new LongOption("-p", "port", "go into server mode on this port", 1,1,0,65535,null));
    cmd.addOption(new BooleanOption("-v", "verbose: report on automata loading"));
    try { cmd.parse(argv); }
    catch (CommandlineException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
    // -s selects plain switch elements; the default is tagged.
    boolean on_tagged = ! cmd.available("-s");
    boolean shipAll = cmd.available("-a");
    boolean verbose = cmd.available("-v");

    String[] filters = (String[]) cmd.getValues("--").toArray(new String[0]);
    
    IeFilter ief = new IeFilter();
    for (int i=0; i<filters.length; i++) {
      // -a applies only to the last filter; all earlier ones ship everything, in line with the
      // rule in createRun.
      ief.load(filters[i], on_tagged,
               i+1==filters.length?shipAll:true,
               verbose
               );
    }

    // background daemon thread nudging the garbage collector
    Thread cgc = new Thread(new ConvinceGC(10));
    // As a daemon the collector thread does not keep the JVM alive after filtering ends.
    cgc.setDaemon(true);
    cgc.start();
    
    if (cmd.available("-p")) {
      // The option definition limits the port to 0 through 65535; server logging goes to standard
      // error.
      int port = (int) cmd.getLongValue("-p",0);
      FilterServiceFactory fsf = new FilterServiceFactory(ief);
      TcpServer s = new TcpServer(port,fsf);
      s.setLogging(System.err);
      s.serve();
    } else {
      DfaRun r = ief.createRun(System.in);
      r.filter(System.out);
    }
  }
}
