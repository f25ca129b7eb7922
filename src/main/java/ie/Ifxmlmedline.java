package ie;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Vector;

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
import monq.jfa.actions.Drop;
import monq.jfa.actions.SwitchDfa;
import monq.net.DfaRunService;
import monq.net.FilterServiceFactory;
import monq.net.Service;
import monq.net.ServiceFactory;
import monq.net.TcpServer;

/**
 * filter to convert xml format from medline to the IE xml format.
 */
public class Ifxmlmedline
{
  /**
   * Grown in SavePMID when a PMID has more than 10 digits and never shrunk; only the first pmidLen
   * chars are valid.
   */
  private char[] pmid= new char[10];
  private int pmidLen;
  private int startAbsPos;
  private DfaRun filter;
  private String sourceName;
  private int level;
  private int startSourcePos;
  private boolean contentOpen;

  /**
   * @return the DfaRun which contains the caffeine for this converter.
   *    The main purpose of exporting this Dfa is to create server versions.
   */
  public DfaRun getDfaRun() {
    return filter;
  }

  /**
   * use this object to read a new source. Using this call will cause the underlying
   * DfaRun to read from the given input stream.
   */
  public void setSource(String name, InputStream in) {
    sourceName = name;
    filter.setIn(new ReaderCharSource(in));
  }

  private class SavePMID extends AbstractFaAction
  {
    int reportAt;
    int count=0, overall=0;
    long startTime=System.currentTimeMillis(), previous=startTime;
    DecimalFormat f= new DecimalFormat("0.0");

    public SavePMID(int reportAt) {
      this.reportAt= reportAt;
    }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      // Only a PMID directly inside <MedlineCitation> is kept; PMIDs nested deeper are dropped
      // from the buffer.
      if (level != 1) {				// ignore references ... hope this is ok
	yytext.setLength(start);
	return;
      }
	//
	// level has been counted up, note we have count __names__ not markup
	// code. So to us level==1 means to be in <MedlineCitation>
	// 
      --level;
      // The match is "[0-9]+</PMID", so the 6 chars of "</PMID" are cut off, e.g. "12345</PMID"
      // gives 11-6 = 5 digits.
      pmidLen= yytext.length()-start-6;		// this is cutting off the trailing </PMID
      if (pmidLen > pmid.length)
	pmid= new char[pmidLen];
      yytext.getChars(start, start+pmidLen, pmid, 0);
      yytext.setLength(start);
      ++count;
      if (count != reportAt)
	return;
      //
      // stats printing
      //
      overall+=count;
      count=0;
      long now=System.currentTimeMillis();
      // Elapsed time of 0 ms gives Infinity here, not an exception, because the division is in
      // double.
      double avgAll=1000.0*overall/(now-startTime);
      double avgLast=1000.0*reportAt/(now-previous );
      previous=now;
      System.err.println("abstracts read:"+overall+", avg:"+f.format(avgAll)+" abs/s, "
		      +"last chunk:"+f.format(avgLast)+" abs/s");
    }
  }

  /**
   * puts end tag at the end of a served document; file mode prints it itself, once after all files
   */
  private static FaAction eofAction= new AbstractFaAction() {
      public void invoke(StringBuffer yytext, int start, DfaRun r) {
        yytext.append(DocFormat.docClosing);
      }
    };

  private static final int tagLen= "ArticleTitle".length();
  private FaAction fetchTitle= new AbstractFaAction()
  {
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      int l= yytext.length(), i;
      // Scans back from the '/' of "</ArticleTitle>" to its '<'; that '<' becomes a trailing space
      // so no markup is left.
      for (i=l-tagLen-2; yytext.charAt(i) != '<'; --i)
	;
      yytext.setLength(l=i+1);
      yytext.setCharAt(i, ' ');		// makes sure no "<" remains ...
      // Skips the tag name and any attributes up to the '>' of the start tag, which is then
      // deleted.
      for (i=start+tagLen+1; yytext.charAt(i) != '>'; ++i)
	;
      yytext.delete(start, i+1);
      l-=i+1-start;
      // From here the title ends at l-2 and l-1 is the space, e.g.
      // "<ArticleTitle>[Foo]</ArticleTitle>" becomes "Foo. ".
      if (yytext.charAt(start)=='[' && yytext.charAt(l-2)==']') {
	yytext.deleteCharAt(l-2);
	yytext.deleteCharAt(start);
	l-=2;
      }
      char ch= yytext.charAt(l-2);
      if (ch != '.' && ch != '?' && ch != '!')
	yytext.insert(l-1, '.');
      // Content is opened once per citation, by whichever of title or abstract comes first;
      // StartAbs resets the flag.
      if (!contentOpen) {
	DocFormat.openContent(yytext, start);
	contentOpen= true;
      }
    }
  };

  private class Start_AbstractText extends AbstractFaAction
  {
    private Dfa dfa;
    
    public void setDfa(Dfa dfa) {
      this.dfa= dfa;
    }
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      yytext.setLength(start);
      if (!contentOpen) {
	DocFormat.openContent(yytext, start);
	contentOpen= true;
      }
      r.setDfa(dfa);
    }
  };

  private class StartAbs extends AbstractFaAction
  {
    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      yytext.setLength(start);
      contentOpen= false;
      startAbsPos= start;
      DocFormat.absHeader(yytext, 0, "medline");
      startSourcePos= yytext.length();
      // Holds the output in the buffer so that startAbsPos and startSourcePos stay valid until
      // ShipAction edits them and turns collection off.
      r.collect= true;
      level= 0;
    }
  }

  private class ShipAction extends AbstractFaAction
  {
    StringBuffer url= new StringBuffer("http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?"+
				       "cmd=retrieve&amp;db=pubmed&amp;dopt=abstract&amp;list_uids=");
    int urlLen= url.length();

    StringBuffer urlText= new StringBuffer("PubMed: ");
    int urlTextLen= urlText.length();

    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      yytext.setLength(start);
      url.setLength(urlLen);
      url.append(pmid, 0, pmidLen);
      urlText.setLength(urlTextLen);
      urlText.append(pmid, 0, pmidLen);
      // Must run before the id edit: that edit changes the length before startSourcePos and would
      // shift it.
      DocFormat.insertSource(yytext, startSourcePos, url, urlText);
      //
      // insert the PMID into the id attribute
      //
      yytext.deleteCharAt(startAbsPos+9);
      yytext.insert(startAbsPos+9, pmid, 0, pmidLen);
      //
      // close tags and turn collection off
      //
      yytext.append(DocFormat.contentClosing);
      yytext.append(DocFormat.absClosing);
      r.collect= false;
    }
  }

  private class CountLevel extends AbstractFaAction
  {
    int count;
    public CountLevel(int count, int prio) {
      this.count= count;
      // Low priority so that the specific MedlineCitation and AbstractText tag patterns win over
      // this catch-all.
      priority= prio;
    }

    public void invoke(StringBuffer yytext, int start, DfaRun r) {
      yytext.setLength(start);
      level+=count;
    }

  }

  private Ifxmlmedline(boolean closeAtEof) {
    SwitchDfa toEnvelope= new SwitchDfa(Drop.DROP);
    Start_AbstractText toWork= new Start_AbstractText();
    Dfa envelope, work;
    try {
      envelope= new Nfa(Xml.STag("MedlineCitation"), new StartAbs())
                      .or("[0-9]+</PMID", new SavePMID(10000))
		      .or(Xml.GoofedElement("ArticleTitle"), fetchTitle)
		      .or(Xml.STag("AbstractText"), toWork)
		      .or(Xml.ETag("MedlineCitation"), new ShipAction())
		      .or("[^0-9<]+", Drop.DROP)
		      .or(Xml.STag(), new CountLevel(1, -10))
		      .or(Xml.ETag(), new CountLevel(-1, -10))
		      .compile(DfaRun.UNMATCHED_DROP, closeAtEof ? eofAction : null);
      work= new Nfa("[(]ABSTRACT T[^)<]*[)]?", Drop.DROP) // always drop appended text marks
		      .or("[^(<]+|[(<]", Copy.COPY)
		      .or(Xml.ETag("AbstractText"), toEnvelope)
		      .compile(DfaRun.UNMATCHED_COPY);
      filter= envelope.createRun();
    }
    catch (CompileDfaException e) {
      // The patterns are constants, so these exceptions arise only if the patterns are edited.
      throw new Error("this should not happen", e);
    }
    catch (ReSyntaxException e) {
      throw new Error("this should not happen", e);
    }
    // The two Dfas switch to each other, so the targets can only be set once both are compiled.
    toEnvelope.setDfa(envelope);
    toWork.setDfa(work);
  }

  private static class MakeService implements ServiceFactory
  {
    public Service createService(InputStream in, OutputStream out, Object o) {
      // A fresh converter per connection, since pmid, level and positions are per-document fields.
      Ifxmlmedline ifx= new Ifxmlmedline(true);
      ifx.setSource("server input", in);
      DfaRun r= ifx.getDfaRun();
      //
      // prepare output and print doc header
      //
      PrintStream p= new PrintStream(out);
      p.print(DocFormat.docHeader());
      return new DfaRunService(r, p);
    }
  }

  public static void main(String[] argv) throws IOException {
    String prog= System.getProperty("argv0", "ie.Filter");
    //
    // handle argv
    //
    Commandline cmd= new Commandline(prog, 
	"transforms medline's XML format into IE XML format", 
	"file", "file(s) to transform, default ist stdin", 0, Integer.MAX_VALUE);
    cmd.addOption(new LongOption("-p", "port", "run as server on given port", 1, 1, 0L, 65535L, null));
    try {
      cmd.parse(argv);
    }
    catch (CommandlineException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
    Vector files= cmd.getValues("--");
    //
    // server mode
    //
    if (cmd.available("-p")) {
      if (files.size() > 0) {
	System.err.println(prog+": cannot use input files together with `-p'");
	System.exit(1);
      }
      FilterServiceFactory fsf= new FilterServiceFactory(new MakeService());
      int port=(int)cmd.getLongValue("-p", -1L);
      new TcpServer(port, fsf, 20).setLogging(System.out).serve();
    }
    else {
      //
      // file mode.
      //
      if (files.size() == 0)
	files.add("-");
      System.out.print(DocFormat.docHeader());
      StringBuffer sb= new StringBuffer(4300);
      Ifxmlmedline filter= new Ifxmlmedline(false);
      DfaRun r= filter.getDfaRun();
      IOException e= null;
      // Stops at the first IOException; the closing tag is still printed before it is rethrown.
      for (int i= 0; i < files.size() && e==null; i++) {
	String fname=(String) files.get(i);
	InputStream is;
	if ("-".equals(fname)) {
	  filter.setSource("standard input", is= System.in);
	}
	else
	  filter.setSource(fname, is= new FileInputStream(fname));
	try {
	  while (r.read(sb)) {
	    System.out.print(sb);
	    // PrintStream swallows write errors, so checkError is the only sign of a closed stdout.
	    if (System.out.checkError())	// handle broken pipe like a true UNIX pro
	      break;
	    sb.setLength(0);
	  }
	  is.close();
	}
	catch (IOException ex) {
	  e=ex;
	  is.close();
	}
      }
      System.out.println(DocFormat.docClosing);
      if (e != null)
	throw e;
    }
  }
}
