package ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import monq.jfa.CharSequenceCharSource;
import monq.jfa.DfaRun;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IeFilterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void modules() throws Exception {
    File dir = tmp.getRoot();
    System.setProperty("python.path", dir.getPath());
    Programs.write(new File(dir, "animal.py"), "from ie import Util, IeFilter\n"
                   + "ieFilter.or(Util.sf(\"[Dd]ogs?\"), IeFilter.TagAction(\"animal\"))\n");
    Programs.write(new File(dir, "verbs.py"), "from ie import Util\n"
                   + "from monq.jfa import AbstractFaAction\n"
                   + "class Hit(AbstractFaAction):\n"
                   + "    def invoke(self, yytext, start, r):\n"
                   + "        r.clientData.addMatch('verb', r.submatches(yytext, start))\n"
                   + "ieFilter.or(Util.sf('[A-Za-z]+') + '(!' + Util.sf('bark|sleep') + ')', Hit())\n");
    Programs.write(new File(dir, "mannerPattern.py"), "Pattern = '[Ll]oudly'\n");
    Programs.write(new File(dir, "manner.py"), "from ie import Util, IeFilter\n"
                   + "ieFilter.or(Util.sf(Util.readPattern('mannerPattern.py')), IeFilter.TagAction('manner'))\n");
    Programs.write(new File(dir, "plain.py"), "from ie import IeFilter\n"
                   + "ieFilter.or('[Dd]ogs?', IeFilter.TagAction('animal'))\n");
  }

  static String tagged(String words) {
    StringBuffer sb = new StringBuffer("<tagged>\n");
    String[] w = words.split(" ");
    for (int i = 0; i < w.length; i++)
      sb.append(PosPickTest.tok(w[i], "NN", w[i].toLowerCase())).append('\n');
    return sb.append("</tagged>").toString();
  }

  static String doc(boolean tagged, String[][] abstracts) {
    StringBuffer sb = new StringBuffer("<textmine>\n");
    for (int a = 0; a < abstracts.length; a++) {
      sb.append("<abs id='").append(a).append("'>\n<text>");
      for (int s = 0; s < abstracts[a].length; s++)
        sb.append("<SENT pm=\".\">")
          .append(tagged ? tagged(abstracts[a][s]) : "<plain>" + abstracts[a][s] + "</plain>")
          .append("</SENT>\n");
      sb.append("</text>\n</abs>\n");
    }
    return sb.append("</textmine>\n").toString();
  }

  static final String[][] TEXT = { { "Dogs bark loudly", "Birds fly" }, { "Fish swim" } };

  /** Loads the modules as main does: only the last one gets shipAll. */
  static String filter(String input, boolean tagged, boolean shipAll, String... modules) throws Exception {
    IeFilter ief = new IeFilter();
    for (int i = 0; i < modules.length; i++)
      ief.load(modules[i], tagged, i + 1 == modules.length ? shipAll : true, false);
    return run(ief, input);
  }

  static String run(IeFilter ief, String input) throws Exception {
    DfaRun r = ief.createRun(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
    StringBuffer out = new StringBuffer();
    r.filter(out);
    return out.toString();
  }

  @Test
  public void shipsOnlyTheMatchingSentencesOfAbstracts() throws Exception {
    String out = filter(doc(true, TEXT), true, false, "animal");
    assertEquals("<textmine>\n<abs id='0'>\n<text><SENT pm=\".\"><tagged>\n<animal>"
                 + PosPickTest.tok("Dogs", "NN", "dogs") + "\n</animal>"
                 + PosPickTest.tok("bark", "NN", "bark") + "\n"
                 + PosPickTest.tok("loudly", "NN", "loudly") + "\n</tagged></SENT>\n"
                 + "</text>\n</abs>\n</textmine>\n", out);
  }

  @Test
  public void shipAllKeepsEverySentenceAndAbstract() throws Exception {
    String out = filter(doc(true, TEXT), true, true, "animal");
    assertEquals(doc(true, TEXT).replace("<tok><sur>Dogs", "<animal><tok><sur>Dogs")
                 .replace("dogs</lem></tok>\n", "dogs</lem></tok>\n</animal>"), out);
  }

  @Test
  public void chainedModulesEachApplyAndAMissingOneIsNamed() throws Exception {
    String out = filter(doc(true, TEXT), true, false, "animal", "manner");
    assertTrue(out.contains("<animal><tok><sur>Dogs"));
    assertTrue(out.contains("<manner><tok><sur>loudly"));
    assertFalse(out.contains("Birds"));
    try {
      filter("", true, false, "nosuch");
      assertTrue("no exception", false);
    } catch (FileNotFoundException e) {
      assertEquals("no `nosuch.py' along `" + tmp.getRoot() + "'", e.getMessage());
    }
  }

  @Test
  public void addMatchGivesTheSentenceAMatchesBlockOfSurfaceForms() throws Exception {
    String out = filter(doc(true, TEXT), true, false, "verbs");
    assertEquals("<textmine>\n<abs id='0'>\n<text><SENT pm=\".\">\n  <MATCHES>\n"
                 + "    <MATCH type=\"verb\"><C n=\"0\">bark</C></MATCH>\n"
                 + "  </MATCHES>\n</SENT>\n</text>\n</abs>\n</textmine>\n", out);
  }

  @Test
  public void connectionsServedAtOnceKeepTheirOwnMatches() throws Exception {
    IeFilter ief = new IeFilter();
    ief.load("verbs", true, false, false);
    String[] in = new String[8];
    Callable[] jobs = new Callable[in.length];
    for (int k = 0; k < in.length; k++) {
      String[][] text = new String[300][];
      for (int a = 0; a < text.length; a++) text[a] = new String[] { (a + k) % 3 == 0 ? "Dogs bark" : "Cats sleep" };
      String doc = in[k] = doc(true, text);
      jobs[k] = () -> run(ief, doc);
    }
    String[] out = Programs.parallel(jobs);
    for (int k = 0; k < in.length; k++) assertEquals(run(ief, in[k]), out[k]);
  }

  @Test
  public void sentenciserOutputIsFilteredInThePlainElement() throws Exception {
    assertEquals("<textmine>\n<abs id='0'>\n<text><SENT pm=\".\"><plain><animal>Dogs</animal> bark loudly"
                 + "</plain></SENT>\n</text>\n</abs>\n</textmine>\n",
                 filter(doc(false, TEXT), false, false, "plain"));
  }

  @Test
  public void tokPatternsMatchOneTokenWithItsTrailingBlanks() {
    Pattern p = Pattern.compile(Util.tok("Dogs?", "NN", null, "dog").replaceAll("[()]", ""));
    assertTrue(p.matcher(PosPickTest.tok("Dogs", "NN", "dog") + "\n ").matches());
    assertFalse(p.matcher(PosPickTest.tok("Dogs", "VB", "dog")).matches());
    assertFalse(p.matcher(PosPickTest.tok("Cats", "NN", "dog")).matches());
    assertTrue(Pattern.matches(Util.mor("pl").replaceAll("[()]", ""), PosPickTest.tok("x", "y", "z")));
    assertFalse(Pattern.matches(Util.bf("[^<]*").replaceAll("[()]", ""),
                                PosPickTest.tok("a", "b", "c") + PosPickTest.tok("d", "e", "f")));
  }

  @Test
  public void sfFilterReducesTokensToTheirSurfaceForms() throws Exception {
    StringBuffer out = new StringBuffer();
    Util.sfFilter.setIn(new CharSequenceCharSource(tagged("Dogs do bark"), 0));
    Util.sfFilter.filter(out);
    assertEquals("<tagged>Dogs do bark </tagged>", out.toString());
  }

  @Test
  public void findFileTriesEachPathEntryInOrder() throws Exception {
    File a = tmp.newFolder("a"), b = tmp.newFolder("b");
    Programs.write(new File(b, "x.py"), "");
    String path = a + File.pathSeparator + b;
    assertEquals(new File(b, "x.py"), Util.findFile(path, "x.py"));
    Programs.write(new File(a, "x.py"), "");
    assertEquals(new File(a, "x.py"), Util.findFile(path, "x.py"));
    assertNull(Util.findFile(path, "y.py"));
    assertNull(Util.findFile(path, new File(a, "y.py").getAbsolutePath()));
  }
}
