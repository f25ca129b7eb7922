package ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import monq.net.Service;
import monq.net.ServiceCreateException;

import org.junit.Test;

public class OfhtmlTest {
  static final String DOC = "<html>\n<head>\n"
    + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">\n"
    + "<meta name=\"author\" content=\"me\">\n</head>\n<body>\n<document>\n<text>\n"
    + "<SENT pm=\".\"><plain>The <z:uniprot ids=\"P1\">Gene</z:uniprot> of "
    + "<z:species ids=\"9606\">man</z:species> takes <z:drug ids=\"d7\">aspirin</z:drug></plain></SENT>\n"
    + "<SENT pm=\"!\"><plain>Two <z:uniprot ids=\"P1\">genes</z:uniprot>, a weak "
    + "<z:uniprot ids=\"Q9\" fb=\"200\">foo</z:uniprot>, mice (<z:species ids=\"10090\">Mus</z:species>)"
    + " show (<z:go ids=\"GO:5\">binding</z:go>) and (a parenthesis longer than fifty characters, "
    + "<z:csa ids=\"c1\">site</z:csa>)</plain></SENT>\n</text>\n</document>\n</body>\n</html>\n";

  static String ofhtml(String enc, String input) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Service s = new Ofhtml(enc).createService(
      new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), out, null);
    s.run();
    return out.toString(enc);
  }

  static String link(String type, String href, String content) {
    return "<a class='term t_" + type + "' title='" + type + "'" + href + ">" + content + "</a>";
  }

  @Test
  public void summaryThenLinksAsTheReadmePipeShows() throws Exception {
    String[] sum = Programs.run(Programs.java("ie.NESummary"), DOC);
    assertEquals(sum[1], "0", sum[2]);
    String table = sum[0].substring(sum[0].indexOf("\n<div class='hitsummary'>"));
    assertEquals(DOC.substring(0, DOC.indexOf("</body>")), sum[0].substring(0, sum[0].indexOf(table)));
    assertTrue(table.endsWith("</div>\n</body>\n</html>\n"));
    assertTrue(table.contains("Jump to section: <a href='#section1'>Drug</a>, <a href='#section2'>GO</a>, "
                              + "<a href='#section3'>Protein/Gene</a>, <a href='#section4'>Species</a><div"));
    assertTrue(table.contains("<a name='section0'>CSA</a>"));
    assertTrue(table.contains("<tr class='odd'><td>1 <z:drug ids='d7'>&bull;</z:drug></td><td>aspirin</td></tr>"));
    assertTrue(table.contains("<tr class='odd'><td>2 <z:uniprot ids='P1'>&bull;</z:uniprot></td><td>Gene</td></tr>"));
    assertTrue(table.contains("<td>1 <z:species ids='9606'>&bull;</z:species></td><td>man</td></tr>\n"
                              + "<tr class='odd'><td>1 <z:species ids='10090'>"));
    assertFalse(table.contains("Q9"));

    String html = ofhtml("UTF-8", sum[0]);
    assertTrue(html.startsWith("<html>\n<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
                               + "\n\n<meta name=\"author\" content=\"me\">\n\n<link rel='stylesheet'"));
    assertTrue(html.contains("<body><div class='disclaimer'>"));
    assertTrue(html.contains("\n\n\nThe " + link("uniprot", " href='http://www.ebi.uniprot.org/uniprot-srv/"
      + "elSearch.do?querytext=P1'", "Gene") + " of " + link("species", " href='http://www.ncbi.nih.gov/"
      + "Taxonomy/Browser/wwwtax.cgi?lvl=0&id=9606'", "man") + " takes " + link("drug",
      " href='http://www.nlm.nih.gov/medlineplus/druginfo/uspdi/d7.html'", "aspirin") + ".\n"));
    assertTrue(html.contains(", a weak foo, mice (Mus) show (" + link("go",
      " href='http://www.ebi.ac.uk/ego/DisplayGoTerm?selected=GO:5'", "binding") + ") and (a parenthesis"
      + " longer than fifty characters, " + link("csa", "", "site") + ")!\n"));
    assertTrue(html.contains("<td>1 " + link("drug", " href='http://www.nlm.nih.gov/medlineplus/druginfo/"
                                              + "uspdi/d7.html'", "&bull;") + "</td>"));
    assertFalse(html.contains("<z:"));
    assertFalse(html.contains("SENT"));
    assertFalse(html.contains("plain>"));
  }

  @Test
  public void outputEncodingIsChosenAndAnUnknownOneRefused() throws Exception {
    String html = ofhtml("ISO-8859-1", "<html><head></head><body>Caf\u00e9</body></html>");
    assertTrue(html.contains("charset=ISO-8859-1'>"));
    assertTrue(html.endsWith("Caf\u00e9</body></html>"));
    try {
      ofhtml("NOPE", "");
      assertTrue("no exception", false);
    } catch (ServiceCreateException e) {
      assertEquals("encoding not supported", e.getMessage());
    }
  }

  static Map attrs(String... kv) {
    Map m = new HashMap();
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return m;
  }

  @Test
  public void abbreviationScoreDecidesBeforeTheFbThreshold() {
    assertTrue(NESummary.isTerm(attrs()));
    assertTrue(NESummary.isTerm(attrs("fb", "159")));
    assertFalse(NESummary.isTerm(attrs("fb", "160")));
    assertTrue(NESummary.isTerm(attrs("abbrscore", "0.5", "fb", "200")));
    assertFalse(NESummary.isTerm(attrs("abbrscore", "0", "fb", "1")));
  }

  @Test
  public void repTermNormalFormIsLowerCaseLettersWithoutPlural() {
    assertEquals(new RepTerm("body"), new RepTerm("Bodies"));
    assertEquals(new RepTerm("gene"), new RepTerm("Genes"));
    assertEquals(new RepTerm("rna"), new RepTerm("RNA-3"));
    assertEquals("Genes", new RepTerm("Genes").toString());
    assertTrue(new RepTerm("Alpha").compareTo(new RepTerm("beta")) < 0);
  }

  @Test
  public void summaryOrdersSectionsByTypeAndRowsByCountThenTerm() {
    SummaryHelper hp = new SummaryHelper();
    TableRenderHelper go = SimpleTermInfo.tableRenderHelper("GO", "go");
    TableRenderHelper gene = SimpleTermInfo.tableRenderHelper("Protein/Gene", "uniprot");
    hp.countTerm(go, "g1", new SimpleTermInfo("zinc binding", "g1"));
    hp.countTerm(go, "g2", new SimpleTermInfo("binding", "g2"));
    hp.countTerm(go, "g3", new SimpleTermInfo("transport", "g3"));
    hp.countTerm(go, "g3", new SimpleTermInfo("Transports", "g3"));
    hp.countTerm(gene, "p1", new SimpleTermInfo("kinases", "p1"));
    hp.countTerm(gene, "p1", new SimpleTermInfo("Kinase A", "p1"));
    StringBuffer out = new StringBuffer();
    hp.createTable(out);
    String s = out.toString();
    assertTrue(s.contains("<a name='section0'>GO</a>"));
    assertTrue(s.contains("<a name='section1'>Protein/Gene</a>"));
    assertTrue(s.contains("<td>2 <z:uniprot ids='p1'>&bull;</z:uniprot></td><td>kinases, Kinase A</td>"));
    int transport = s.indexOf("<td>transport</td>");
    assertTrue(transport > 0 && transport < s.indexOf("<td>binding</td>"));
    assertTrue(s.indexOf("<td>binding</td>") < s.indexOf("<td>zinc binding</td>"));
  }
}
