package ie;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import monq.clifj.Commandline;
import monq.clifj.CommandlineException;
import monq.clifj.LongOption;
import monq.jfa.AbstractFaAction;
import monq.jfa.CompileDfaException;
import monq.jfa.Dfa;
import monq.jfa.DfaRun;
import monq.jfa.FaAction;
import monq.jfa.Nfa;
import monq.jfa.ReSyntaxException;
import monq.jfa.ReaderCharSource;
import monq.jfa.Xml;
import monq.jfa.actions.Copy;
import monq.net.DfaRunService;
import monq.net.FilterServiceFactory;
import monq.net.Service;
import monq.net.ServiceCreateException;
import monq.net.ServiceFactory;
import monq.net.TcpServer;

/**
 * adds a table with the named entities found in the document.
 * May be used as a network service.
 */
public class NESummary implements ServiceFactory
{
  private Dfa dfa;

  /**
   * @param tableTrigger we create table when this trigger is encountered
   * @param behindTrigger if false, table is inserted right in front of trigger
   * @param NEtags XML tags used in the file for the named entities, e.g. "go" for &lt;z:go&gt;
   * @param NEactions an array of action matching the NEtags and responsible
   *    for counting them up and registering all the necessary information.
   */
  public NESummary(String tableTrigger, boolean behindTrigger,
		String[] NEtags, FaAction[] NEactions) 
		throws ReSyntaxException, CompileDfaException
  {
    // Inside a parenthesis the NE elements are copied as plain tags and not counted as terms.
    DoParen doParen= new DoParen();
    //
    // The main Dfa which scans for the tags and opens tables if required.
    // At default everything is copied ...
    //
    Nfa nfa= new Nfa(tableTrigger, new CreateTable(behindTrigger))
			  .or("[(]", doParen);
    for (int i=0; i < NEtags.length; ++i)
      nfa.or(Xml.GoofedElement("z:"+NEtags[i]), NEactions[i]);
    dfa= nfa.compile(DfaRun.UNMATCHED_COPY);
    //
    // This Dfa copies tags and single characters within a parenthesis and
    // switches back to the main Dfa at the closing parenthesis or when the
    // parenthesis gets too long.
    //
    nfa= new Nfa("<[^>]+>", Copy.COPY)
			  .or(".", new CopyOrSwitch(dfa, 50));
    doParen.setDfa(nfa.compile(DfaRun.UNMATCHED_COPY));
  }

  private static class DoParen extends AbstractFaAction
  {
    private Dfa dfa;
    
    public void setDfa(Dfa dfa) {
      this.dfa= dfa;
    }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      SummaryHelper hp= (SummaryHelper) r.clientData;
      // When not active the '(' stays in the output and scanning continues in the main Dfa.
      if (!hp.active)
	return;
      hp.parenStart= start;
      r.setDfa(dfa);
    }
  };

  private static class CopyOrSwitch extends AbstractFaAction
  {
    private Dfa dfa;
    private final int max;
    
    /**
     * @param max maximum number of characters, go back to dfa pattern
     *	should normally not be exceeded. Use a small positive constant.
     */
    public CopyOrSwitch(Dfa dfa, int max) {
      this.dfa= dfa;
      this.max= max;
    }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      SummaryHelper hp= (SummaryHelper) r.clientData;
      int l= yytext.length();
      if (yytext.charAt(l-1) == ')' || l - hp.parenStart > max)
	r.setDfa(dfa);
    }
  };

  /**
   * decides for a Map if we come from a database considered fit to
   * assign the term it describes
   */
  public static boolean isTerm(Map m) {
    //
    // apply threshold on abbrscore
    //
    String abbrScore=(String) m.get("abbrscore");
    // An abbrscore, when present, decides alone and fb is ignored. Non-numeric values throw
    // NumberFormatException.
    if (abbrScore != null) {
      double score=Double.parseDouble(abbrScore);
      return (score > 0);
    }
    //
    // if no abbrscore, use threshold in FB
    //
    String fb=(String) m.get("fb");
    // No fb counts as a term; "159" passes, "160" does not.
    return fb==null || Integer.parseInt(fb) < 160;
  }

  private static class DoTerm extends AbstractFaAction
  {
    private TableRenderHelper trh;
    
    public DoTerm(TableRenderHelper trh) {
      this.trh= trh;
    }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      SummaryCollector hp= (SummaryCollector) r.clientData;
      Map m= hp.getScratchMap();
      // The scratch map is shared between elements, so it must be cleared first.
      m.clear();
      Xml.splitElement(m, yytext, start);
      if (!NESummary.isTerm(m))
	return;
	//
	// now we have the ids and can make a TermInfo from what we know
	//
      String ids = (String) m.get("ids");
      // The ">" key holds the element content; the element text itself is left in the output
      // unchanged.
      Mergable ti= new SimpleTermInfo((String) m.get(">"), ids);
	//
	// done
	//
      hp.countTerm(trh, ids, ti);
    }
  }

  private static class CreateTable extends AbstractFaAction
  {
    private boolean behind;

    public CreateTable(boolean behind) {
      this.behind= behind;
    }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      SummaryHelper hp= (SummaryHelper) r.clientData;
      String tail;
      if (behind)
	tail="";
      else {
	// The trigger text is cut off and appended again after the table, so the table lands in front
	// of it, e.g. before "</body>".
	tail= yytext.substring(start);
	yytext.setLength(start);
      }
      hp.createTable(yytext);
      yytext.append(tail);
    }
  }

  /**
   * method to creata a DfaRun that implements this NESummary functionality
   */
  public DfaRun createRun() {
    DfaRun r= new DfaRun(dfa);
    r.clientData= new SummaryHelper();
    return r;
  }

  /**
   * implements ServiceFactory
   */
  public Service createService(InputStream in, OutputStream out, 
				Object o) throws ServiceCreateException {
    DfaRun r= createRun();
    
    try {
      r.setIn(new ReaderCharSource(new InputStreamReader(in, "UTF-8")));
    }
    catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported by Java, so this cannot happen.
      throw new Error("bug", e);
    }
    PrintStream pout;
    try {
      pout = new PrintStream(out, true, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new Error("bug", e);
    }
    return new DfaRunService(r, pout);
  }

  public static void main(String[] argv) throws Exception {
    Commandline cmd= new Commandline(
      System.getProperty("argv0", "NESummaryTable"),
      "add named entity summary table to HTML stream");
    cmd.addOption(new LongOption("-p", "port", "go into server mode on this port", 
				  1, 1, 0, 0xffff, null));
    try {
      cmd.parse(argv);
    }
    catch (CommandlineException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
    String[] neTags= { "uniprot", "species", "drug", "go", "csa", "intactcv", "res" };
    String[] heads= { "Protein/Gene", "Species", "Drug", "GO", "CSA", "IntAct", "Residue" };
    FaAction[] actions= new FaAction[neTags.length];
    // neTags and heads are parallel arrays; the same index gives the tag and its table heading.
    for (int i=0; i < neTags.length; ++i)
      actions[i]= new DoTerm(SimpleTermInfo.tableRenderHelper(heads[i], neTags[i]));
    NESummary nes= new NESummary("</(body|BODY)>", false, neTags, actions);
    if (cmd.available("-p")) {
      int port= (int) cmd.getLongValue("-p", 0);
      FilterServiceFactory fsf=new FilterServiceFactory(nes);
      TcpServer s= new TcpServer(port, fsf);
      s.setLogging(System.err);
      s.serve();
    }
    else {
      OutputStream out= new FileOutputStream(FileDescriptor.out);
      Service s=nes.createService(System.in, out, null);
      s.run();
      Exception e=s.getException();
      if (e != null)
	throw e;
    }
  }
}
