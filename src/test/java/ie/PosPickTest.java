package ie;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PosPickTest {
  static String tok(String sur, String cat, String bf) {
    return "<tok><sur>" + sur + "</sur><lem cat=\"" + cat + "\" mor=\"pl\">" + bf + "</lem></tok>";
  }

  static final String TAGGED = "<abs id='1'>\n<SENT pm=\".\"><tagged>\n" + tok("", "bos", "")
    + "\n" + tok("Dogs", "NN", "dog") + "  \n" + tok("bark", "VB", "bark") + "\n"
    + tok("", "eos", "") + "\n</tagged>\n</SENT>\n</abs>\n";

  static String main(String input, String... args) throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
    System.setOut(new PrintStream(b, true, "UTF-8"));
    try {
      PosPick.main(args);
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    return b.toString("UTF-8");
  }

  @Test
  public void printsEachTokenThroughTheFormatAndKeepsTheRest() throws Exception {
    assertEquals("<abs id='1'>\n<SENT pm=\".\"><t c=\"NN\">dog</t> <t c=\"VB\">bark</t></SENT>\n</abs>\n",
                 main(TAGGED));
    assertEquals("<abs id='1'>\n<SENT pm=\".\">Dogs/NN/pl|bark/VB/pl</SENT>\n</abs>\n",
                 main(TAGGED, "-f", "%0/%1/%2", "-sep", "|"));
  }
}
