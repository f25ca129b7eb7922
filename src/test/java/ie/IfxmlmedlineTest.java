package ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IfxmlmedlineTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static String citation(String pmid, String title, String abstractText, String tail) {
    return "<MedlineCitation Owner=\"NLM\" Status=\"MEDLINE\">\n<PMID Version=\"1\">" + pmid
      + "</PMID>\n<DateCreated><Year>2001</Year></DateCreated>\n<Article>\n<ArticleTitle>"
      + title + "</ArticleTitle>\n<Pagination><MedlinePgn>12-19</MedlinePgn></Pagination>\n"
      + (abstractText == null ? ""
         : "<Abstract><AbstractText>" + abstractText + "</AbstractText></Abstract>\n")
      + "</Article>\n" + tail + "</MedlineCitation>\n";
  }

  static final String MEDLINE = "<?xml version=\"1.0\"?>\n<MedlineCitationSet>\n"
    + citation("11111", "[Ein Titel]", null, "")
    + citation("2222222", "Dogs bark", "Barking (p &lt; 0.05) varies.(ABSTRACT TRUNCATED AT 250 WORDS)",
               "<CommentsCorrectionsList><CommentsCorrections RefType=\"CommentOn\">"
               + "<PMID Version=\"1\">99999</PMID></CommentsCorrections></CommentsCorrectionsList>\n")
    + "</MedlineCitationSet>\n";

  static String convert(String stdin, String... args) throws Exception {
    String[] words = new String[args.length + 1];
    words[0] = "ie.Ifxmlmedline";
    System.arraycopy(args, 0, words, 1, args.length);
    String[] r = Programs.run(Programs.java(words), stdin);
    assertEquals(r[1], "0", r[2]);
    return r[0];
  }

  @Test
  public void convertsCitationsOfFilesAndStdinIntoOneClosedDocument() throws Exception {
    String f = Programs.write(tmp.newFile("m.xml"), MEDLINE).getPath();
    String one = convert("", f);
    assertTrue(one.startsWith(DocFormat.docHeader()));
    assertTrue(one.contains("<abs id='11111' db='medline'>\n  <source>\n  <a xlink:href='"
      + "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=retrieve&amp;db=pubmed&amp;dopt=abstract"
      + "&amp;list_uids=11111' xlink:type='simple'>PubMed: 11111</a>\n</source>\n"
      + "  <text>Ein Titel. \n  </text>\n</abs>\n"));
    assertTrue(one.contains("<abs id='2222222' db='medline'>"));
    assertTrue(one.contains("PubMed: 2222222</a>"));
    assertTrue(one.contains("<text>Dogs bark. Barking (p &lt; 0.05) varies.\n  </text>"));
    assertFalse(one.contains("99999"));
    assertFalse(one.contains("TRUNCATED"));
    assertEquals(1, Programs.count(one, "</textmine>"));
    assertTrue(one.endsWith("</abs>\n</textmine>\n\n"));

    assertEquals(one, convert(MEDLINE));
    assertEquals(one, convert(MEDLINE, "-"));

    String two = convert("", f, f);
    assertEquals(2, Programs.count(two, "<abs id='11111' db='medline'>"));
    assertEquals(2, Programs.count(two, "<abs id='2222222' db='medline'>"));
    assertEquals(1, Programs.count(two, "</textmine>"));
  }

  @Test
  public void titleLosesEnclosingBracketsAndGetsAFullStopWhenItHasNoEndMark() throws Exception {
    String out = convert("<Set>" + citation("1", "Why bark?", null, "")
                         + citation("2", "Done!", null, "") + citation("3", "End.", null, "")
                         + citation("4", "[Partly] bracketed", null, "") + "</Set>");
    assertTrue(out.contains("<text>Why bark? \n"));
    assertTrue(out.contains("<text>Done! \n"));
    assertTrue(out.contains("<text>End. \n"));
    assertTrue(out.contains("<text>[Partly] bracketed. \n"));
  }

  @Test
  public void serviceAnswersEachConnectionWithTheSameDocumentAndRefusesFiles() throws Exception {
    String f = Programs.write(tmp.newFile("m.xml"), MEDLINE).getPath();
    String[] refused = Programs.run(Programs.java("ie.Ifxmlmedline", "-p", "5999", f), "");
    assertEquals("1", refused[2]);
    assertTrue(refused[1].contains("cannot use input files together with `-p'"));

    int port = Programs.freePort();
    Process server = Programs.java("ie.Ifxmlmedline", "-p", "" + port).start();
    try {
      String file = convert("", f);
      // file mode prints its closing tag with println
      String expected = file.substring(0, file.length() - 1);
      assertEquals(expected, Programs.talk(port, MEDLINE));
      assertEquals(expected, Programs.talk(port, MEDLINE));
    } finally {
      server.destroy();
    }
  }
}
