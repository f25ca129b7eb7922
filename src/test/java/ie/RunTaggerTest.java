package ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import monq.net.Service;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunTaggerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static String serve(monq.net.ServiceFactory f, String input) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Service s = f.createService(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                                out, null);
    s.run();
    assertNull(s.getException());
    return out.toString("UTF-8");
  }

  /** The tests run with stubs/ on PATH, so the tagger stand-in answers. */
  @Test
  public void pipesTheConnectionThroughTheTaggerAndPosPickSimplifiesIt() throws Exception {
    String tagged = serve(new RunTagger(), "<SENT pm=\".\"><plain>Dogs bark loudly</plain></SENT>\n");
    assertTrue(tagged, tagged.startsWith("<SENT pm=\".\"><tagged>"));
    assertTrue(tagged.contains("<tok><sur>Dogs</sur><lem cat=\"NN\" mor=\"\">dogs</lem></tok>"));
    PosPick pp = new PosPick("<t c=\"%1\">%3</t>", " ");
    assertEquals("<SENT pm=\".\"><t c=\"NN\">dogs</t> <t c=\"NN\">bark</t> <t c=\"NN\">loudly</t></SENT>\n",
                 serve(pp, tagged));
  }

  String logOfFailingTagger(String script) throws Exception {
    File dir = tmp.newFolder();
    File tagger = Programs.write(new File(dir, "tagger"), "#!/bin/sh\ncat >/dev/null\n" + script);
    tagger.setExecutable(true);
    int port = Programs.freePort();
    ProcessBuilder pb = Programs.java("ie.RunTagger", "-p", "" + port).redirectErrorStream(true);
    pb.environment().put("PATH", dir + ":/usr/bin:/bin");
    Process server = pb.start();
    try {
      assertEquals("", Programs.talk(port, "<plain>x</plain>"));
      BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
      for (String line; (line = log.readLine()) != null; )
        if (line.contains("failed")) return line;
      return null;
    } finally {
      server.destroy();
    }
  }

  @Test
  public void aFailingTaggerIsReportedWithItsErrorTextOrExitCode() throws Exception {
    assertTrue(logOfFailingTagger("echo no model >&2\nexit 2\n").endsWith("java.io.IOException: no model"));
    assertTrue(logOfFailingTagger("exit 3\n")
               .endsWith("tagger exited with code 3, but without any message"));
  }

  @Test
  public void portIsRequiredAndAboveTheReservedRange() throws Exception {
    String[] none = Programs.run(Programs.java("ie.RunTagger"), "");
    assertEquals("1", none[2]);
    assertTrue(none[1].contains("option `-p' is required"));
    String[] low = Programs.run(Programs.java("ie.RunTagger", "-p", "80"), "");
    assertEquals("1", low[2]);
    assertTrue(low[1].contains("usage: RunTagger -p port"));
  }
}
