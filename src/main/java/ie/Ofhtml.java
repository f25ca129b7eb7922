package ie;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import monq.clifj.Commandline;
import monq.clifj.CommandlineException;
import monq.clifj.LongOption;
import monq.clifj.Option;
import monq.jfa.AbstractFaAction;
import monq.jfa.CallbackException;
import monq.jfa.CompileDfaException;
import monq.jfa.Dfa;
import monq.jfa.DfaRun;
import monq.jfa.FaAction;
import monq.jfa.Nfa;
import monq.jfa.ReSyntaxException;
import monq.jfa.ReaderCharSource;
import monq.jfa.Xml;
import monq.jfa.actions.Copy;
import monq.jfa.actions.Drop;
import monq.jfa.actions.Embed;
import monq.jfa.actions.Replace;
import monq.jfa.actions.SwitchDfa;
import monq.jfa.ctx.Context;
import monq.jfa.ctx.ContextManager;
import monq.jfa.ctx.ContextStackProvider;
import monq.jfa.ctx.IfContext;
import monq.net.DfaRunService;
import monq.net.FilterServiceFactory;
import monq.net.Service;
import monq.net.ServiceCreateException;
import monq.net.ServiceFactory;
import monq.net.TcpServer;

/** Deletes text mining tags from an annotated html document and converts
 * the term elements (<code>z:uniprot</code>, <code>z:species</code>,
 * <code>z:drug</code>, ...) into html links to the respective databases.
 */
public class Ofhtml implements ServiceFactory {
  /**
   * Per-run state kept in DfaRun.clientData, so one compiled automaton can serve many runs at
   * once. m is reused for the attributes of whichever element an action has just split. parenStart
   * is the yytext offset where collecting inside parentheses began.
   */
  private static class Helper implements ContextStackProvider {
    List stack = new ArrayList();
    public Map m = new HashMap();
    public String pm;
    public Map hits = new HashMap();
    public List getStack() {
      return stack;
    }

    public int parenStart = 0;
  }
  private Dfa dfa;

  private static final String disclaimer =
    "<div class='disclaimer'><p><span style='color:red'>Disclaimer:</span> " +
    "This text was run through several filters trying to link terminology to " +
    "database entries. If your browser does not render this page properly, this " +
    "may be an unwanted side effect of the annotation. Please let us know " +
    "so that we have a chance to correct the problem. (curator at annotations_example)</p>\n" +
    "<p>Go to the <a href='#hitsummary'>summary</a> of terms found.</p></div>";

  private static final String style =
    "\n<link rel='stylesheet' type='text/css' href='http://styles.example/css/ebitokens.css' />\n"
    +"<link rel='stylesheet' type='text/css' href='ebitokens.css' />\n";

  private static final String UNIPROT_URL = "http://www.ebi.uniprot.org/uniprot-srv/elSearch.do?querytext=";
  private static final String SPECIES_URL = "http://www.ncbi.nih.gov/Taxonomy/Browser/wwwtax.cgi?lvl=0&id=";
  private static final String DRUG_URL = "http://www.nlm.nih.gov/medlineplus/druginfo/uspdi/";
  private static final String GO_URL = "http://www.ebi.ac.uk/ego/DisplayGoTerm?selected=";
  private static final String IntActCV_URL = "ftp://ftp.ebi.ac.uk/pub/databases/intact/current/cv/allCVsInDAGeditFormat.dag";
  private static final String CHEBI_URL = "http://www.ebi.ac.uk/chebi/searchId.do?chebiId=CHEBI:";
  /**
   * Maps every term type (uniprot, species etc.) to the action that
   * turns a term id into the link attribute.
   */
  public static Map urlMap = new HashMap();

  static {
    // Embed wraps the appended id in a prefix and a suffix, e.g. drug id 12345 becomes "
    // href='...uspdi/12345.html'". Drop removes the id, so csa and res anchors get no href.
    // Replace discards the id in favour of one fixed link.
    urlMap.put("uniprot", new Embed(" href='" + UNIPROT_URL, "'"));
    urlMap.put("species", new Embed(" href='" + SPECIES_URL, "'"));
    urlMap.put("drug", new Embed(" href='" + DRUG_URL, ".html'"));
    urlMap.put("go", new Embed(" href='" + GO_URL, "'"));
    urlMap.put("chebi", new Embed(" href='" + CHEBI_URL, "'"));
    urlMap.put("csa", Drop.DROP);
    urlMap.put("intactcv", new Replace(" href='" + IntActCV_URL + "'"));
    urlMap.put("res", Drop.DROP);
  }
  private final String outputEncoding;

  public Ofhtml(String outputEncoding) {
    this.outputEncoding = outputEncoding;
    try {
      // The patterns are fixed, so a syntax or compile error here is a programming error, not bad
      // input.
      init("text", "document", outputEncoding);
    } catch (ReSyntaxException e) {
      throw new Error("bug",e);
    } catch (CompileDfaException e) {
      throw new Error("bug",e);
    }
  }

  private void init(String triggerTag,
                    String docTag,
                    String outEnc) 
    throws ReSyntaxException , CompileDfaException
  {
    Nfa nfa = new Nfa(Nfa.NOTHING);
    final ContextManager mgr = new ContextManager(nfa);
    // Start and end tags of the trigger element are dropped, but the context still records whether
    // the scan is inside it.
    Context trigger = mgr.addXml(triggerTag).setEndAction(Drop.DROP).setStartAction(Drop.DROP);
    // Its target automaton is set only after the main one is compiled, because the parenthesis
    // automaton must switch back to the main one.
    final SwitchDfa toParenthesis = new SwitchDfa(markParenthesis);

    // Embed("", x) appends x after the matched tag and Embed(x, "") puts x before it. So the
    // disclaimer follows the body start tag, the charset meta follows the head start tag, and the
    // stylesheet links precede the head end tag.
    nfa.or(Xml.STag("(body|BODY)"), new Embed("", disclaimer))
      .or(Xml.STag("(head|HEAD)"), new Embed("", "<meta http-equiv='Content-Type' content='text/html; charset="
                                             + outEnc + "'>"))
      .or(Xml.STag("(meta|META)"), do_meta)
      .or(Xml.ETag("(head|HEAD)"), new Embed(style, ""))
      .or(Xml.STag(docTag), Drop.DROP)
      .or(Xml.ETag(docTag), Drop.DROP)
      .or(Xml.STag("plain"), Drop.DROP)
      .or("[\r\n\t ]*" + Xml.ETag("plain"), Drop.DROP)
      .or(Xml.STag("SENT"), start_SENT)
      .or(Xml.ETag("SENT"), end_SENT)
 
      // within the trigger context, text in parentheses is handled by a separate automaton
      .or("[(]", new IfContext(trigger,toParenthesis).elsedo(Copy.COPY))

     .or(Xml.GoofedElement("z:uniprot"), new DoTerm("uniprot"))
     .or(Xml.GoofedElement("z:species"), new DoTerm("species"))
     .or(Xml.GoofedElement("z:drug"), new DoTerm("drug"))
     .or(Xml.GoofedElement("z:go"), new DoTerm("go"))
     .or(Xml.GoofedElement("z:csa"), new DoTerm("csa"))
     .or(Xml.GoofedElement("z:res"), new DoTerm("res"))
     .or(Xml.GoofedElement("z:chebi"), new DoTerm("chebi"))
     .or(Xml.GoofedElement("z:intactcv"), new DoTerm("intactcv"));
    // Text matching no pattern is copied unchanged.
    this.dfa = nfa.compile(DfaRun.UNMATCHED_COPY);
    // Inside parentheses, uniprot and species elements are reduced to their content. Every other
    // character goes through CopyOrSwitch, which decides when to return to the main automaton.
    nfa = new Nfa(Nfa.NOTHING)
	// remove tags <z:uniprot ids='P01234567'>SPC_FOO</z:uniprot> within parentheses
	.or(Xml.GoofedElement("z:(uniprot|species)"), removeTags)
	.or(".", new CopyOrSwitch(dfa, 50));
    toParenthesis.setDfa(nfa.compile(DfaRun.UNMATCHED_COPY));
  }

  /**
   * Orders pairs by type ascending, then by count descending. Anything but a Pair throws
   * IllegalArgumentException.
   */
  private static final Comparator cmpPairs = new Comparator() {
    public boolean equals(Object o) {
      return this == o;
    }
    public int compare(Object o1, Object o2) {
      if (!(o1 instanceof Pair)) throw new IllegalArgumentException("arg1 not a Pair");
      if (!(o2 instanceof Pair)) throw new IllegalArgumentException("arg2 not a Pair");
      Pair p1 = (Pair)o1;
      Pair p2 = (Pair)o2;
      int r = p1.type.compareTo(p2.type);
      if (r != 0) return r;
      // inverse comparisons for name-counts
      return p2.c - p1.c;
    }
  };

  /**
   * Removes the SENT start tag and remembers its pm attribute for end_SENT.
   */
  private static FaAction start_SENT = new AbstractFaAction() {
      public void invoke(StringBuffer yytext, int start, DfaRun r) {
	Helper hp = (Helper)r.clientData;
	hp.m.clear();
	Xml.splitElement(hp.m, yytext, start);
	yytext.setLength(start);
	// keep pm to be written out at the end of the sentence
	hp.pm = (String)hp.m.get("pm");
      }
  };
   
  /**
   * Drops a meta tag only when its http-equiv value is content-type in any letter case, so it
   * cannot contradict the charset meta added after the head start tag. Other meta tags are copied
   * as they are.
   */
  private static FaAction do_meta = new AbstractFaAction() {
      public void invoke(StringBuffer yytext, int start, DfaRun r) {
	Helper hp = (Helper)r.clientData;
	hp.m.clear();
	Xml.splitElement(hp.m, yytext, start);
	String s;
	// Remove meta tag telling a charset such that we can set it differently
	if (null != (s=(String)hp.m.get("http-equiv")))
	  if ("content-type".equals(s.toLowerCase())) {
	    yytext.setLength(start);
	    return;
	  }
	// otherwise leave it be
      }
  };

  private static FaAction end_SENT = new AbstractFaAction() {
      public void invoke(StringBuffer yytext, int start, DfaRun r) {
	Helper hp = (Helper)r.clientData;
	// The SENT end tag is replaced by the pm value of the latest SENT start tag seen by this run,
	// or by nothing when that tag has no pm.
	yytext.setLength(start);
	if (hp.pm != null) yytext.append(hp.pm);//return pm as passed to the start of sent
      }
  };

  /** Simply marks the position in the buffer yytext where we are */
  private static FaAction markParenthesis = new AbstractFaAction() {
      public void invoke(StringBuffer yytext, int start, DfaRun r) {
	Helper hp = (Helper)r.clientData;
	// collect keeps the following matches in yytext, so CopyOrSwitch can push them back into the
	// input.
	hp.parenStart = yytext.length();//mark where we start to collect
	r.collect = true;
      }
  };

  private static class CopyOrSwitch extends AbstractFaAction {
    private Dfa dfa;
    private final int max;
    public CopyOrSwitch(Dfa dfa, int max) {
      this.dfa = dfa;
      this.max = max;
    }
    /**
     * Runs after each character inside parentheses; yytext has just received that character, so l
     * is at least 1. On a closing parenthesis, or after more than max (here 50) collected
     * characters, it returns to the main automaton, stops collecting and pushes back everything
     * from parenStart, just after the '(', for a rescan. Uniprot and species tags already removed
     * stay unlinked; other term elements are linked on the rescan.
     */
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      Helper hp = (Helper)r.clientData;
      int l = yytext.length();
      // stop at the closing parenthesis or when more than max characters were collected
      if (yytext.charAt(l-1) == ')' || l - hp.parenStart > max) {
	r.setDfa(dfa);
	r.collect = false;
	r.unskip(yytext, hp.parenStart);
      }
    }
  }

  private static class Pair {
    public String ids;
    public String type;
    public Set names;
    public int c;
    public Pair(String ids, String type, String name) {
      this.ids = ids;
      this.type = type;
      names = new HashSet();
      names.add(name);
      c = 0;
    }
    /**
     * name must not be empty, or charAt(l-1) throws. With names {gene}, adding "genes" changes
     * nothing; with {genes}, adding "gene" leaves {gene}. The constructor adds its name without
     * this check.
     */
    public void addName(String name) {
      int l = name.length();
      char ch = name.charAt(l-1);
      // ignore plurals if the singular is already known
      if (ch == 's') {
	String singular = name.substring(0,l-1);
	if (names.contains(singular)) return;
      } else {
	String plural = name+'s';
	// if we are adding a 'real' name, remove its plural if there is
	names.remove(plural);
      }
      names.add(name);
    }
  }

  private static class Counter {
    public int c = 0;
    public String toString() {
      return c + "";
    }
  }

  /**
   * Appends the escaped id and lets the action rewrite only the text from l onward, so the anchor
   * text before it stays intact. The action gets a null DfaRun, so only actions that do not use
   * the run fit here. A CallbackException counts as a programming error.
   */
  private static void doUrl(StringBuffer yytext, FaAction a, String id) {
      int l = yytext.length();
	// let the action decorate the id appended at the end
	yytext.append(escapeAttr(id));
	try {
	  a.invoke(yytext,l,null);
	} catch (CallbackException e) {
	  throw new Error("bug",e);
	}

  }

  /**
   * Escapes the characters that could end the single-quoted attribute or start markup. A null
   * string is returned as null.
   */
  private static String escapeAttr(String s) {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '\'': sb.append("&#39;"); break;
      case '"': sb.append("&quot;"); break;
      default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * typeName must be a key of urlMap; a missing key gives a null action and a NullPointerException
   * in doUrl. For go the result is <a class='term t_go' title='go' href='...'>content</a>.
   */
  private static class DoTerm extends AbstractFaAction {
      private final String typeName;
	public DoTerm (String typeName) {
	  this.typeName = typeName;
	}
      public void invoke(final StringBuffer yytext, final int start, DfaRun r) {
	Helper hp = (Helper)r.clientData;
	hp.m.clear();
	Xml.splitElement(hp.m,yytext,start);
	yytext.setLength(start);
	// elements that are no terms are replaced by their content
	if (!NESummary.isTerm(hp.m)) {
	  yytext.append(hp.m.get(">"));
	  return;
	}
	String ids = (String)hp.m.get("ids");
	yytext.append("<a class='term t_").append(typeName).append("'")
	  .append(" title='").append(typeName).append("'");

	  Ofhtml.doUrl(yytext,(FaAction)Ofhtml.urlMap.get(typeName),ids);
	  yytext.append(">")
	    .append(hp.m.get(">"))
	    .append("</a>");
	}
    }

  private static FaAction removeTags =
    // replaces an element by its content
    new AbstractFaAction() {
	public void invoke(StringBuffer yytext, int start, DfaRun r) {
	  Helper hp = (Helper)r.clientData;
	  hp.m.clear();
	  Xml.splitElement(hp.m,yytext,start);
	  yytext.setLength(start);
	  yytext.append(hp.m.get(">"));
	}
      };

  /**
   * Each run needs its own Helper, since the actions keep their state in clientData.
   */
  public DfaRun createRun() {
    DfaRun r = new DfaRun(dfa);
    r.clientData = new Helper();
    return r;
  }

  public Service createService(InputStream in, OutputStream out, Object o)
       throws ServiceCreateException
  {
    Reader rin;
    try {
      // Input is always decoded as UTF-8, whatever the output encoding.
      rin = new InputStreamReader(in,"UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new Error("bug",e);
    }
    DfaRun run = createRun();
    run.setIn(new ReaderCharSource(rin));
    try {
      // An unknown output encoding fails here, once per service, not in the constructor.
      return new DfaRunService(run, new PrintStream(out,true,outputEncoding));
    } catch (UnsupportedEncodingException e) {
      throw new ServiceCreateException("encoding not supported",e);
    }
  }

  public static void main(String[] argv) throws Exception {
    Commandline cmd = new Commandline(System.getProperty("argv0","Ofhtml"),
				      "delete and convert text mining tags to proper html");
    cmd.addOption(new LongOption("-p", "port", "go into server mode on this port", 1, 1, 0, 65535, null));
    String[] dflt = { "UTF-8" };
    // The default is UTF-8, not the platform encoding.
    cmd.addOption(new Option("-oe", "outEnc", "encoding used for output stream, defaults to the platform encoding"
			     , 1, 1, dflt));
    try { cmd.parse(argv); }
    catch (CommandlineException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
    Ofhtml   ofh = new Ofhtml(cmd.getStringValue("-oe", null));
    if (cmd.available("-p")) {
      int                port = (int) cmd.getLongValue("-p", 0);
      FilterServiceFactory fsf = new FilterServiceFactory(ofh);
      TcpServer                  s = new TcpServer(port, fsf);
      s.setLogging(System.err);
      s.serve();
    } else {
      // Writes to the raw standard output descriptor, so only the PrintStream made in
      // createService chooses the encoding.
      OutputStream out = new FileOutputStream(FileDescriptor.out);
      Service s =  ofh.createService(System.in, out, null);
      s.run();
      // Without -p, an exception captured by the service ends main with that same exception.
      Exception e = s.getException();
      if (e != null)
        throw e;
    }
  }
}
