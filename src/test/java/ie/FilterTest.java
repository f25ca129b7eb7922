package ie;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.Callable;

import monq.jfa.CharSequenceCharSource;
import monq.jfa.DfaRun;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void modules() throws Exception {
    File dir = tmp.getRoot();
    System.setProperty("python.path", dir.getPath());
    Programs.write(new File(dir, "groups.py"), "def show(groups, data):\n"
                   + "    return data + '|'.join(['%s:%d' % (t, i) for (t, i) in groups]) + ']'\n"
                   + "nfa.or('(![a-z]+)=(!-)?(![0-9]+)', show, '[')\n");
    Programs.write(new File(dir, "bold.py"), "from monq.jfa.actions import Drop, Replace\n"
                   + "nfa.setROI('<b>', Drop.DROP, args[0] == 'roiDrops', '</b>', Drop.DROP,"
                   + " args[1] == 'envelopeDrops')\n"
                   + "nfa.or('[0-9]+', Replace('N'))\n");
    Programs.write(new File(dir, "upper.py"), "def up(groups, data):\n"
                   + "    return groups[0][0].upper()\n"
                   + "nfa.or('[a-z]+', up)\n");
  }

  static String filter(String input, String[] args, String... modules) throws Exception {
    Filter f = new Filter();
    for (int i = 0; i < modules.length; i++) f.loadNfa(modules[i], "nfa", args, false);
    return run(f, input);
  }

  static String run(Filter f, String input) throws Exception {
    DfaRun r = f.createRun(new CharSequenceCharSource(input, 0));
    StringBuffer out = new StringBuffer();
    r.filter(out);
    return out.toString();
  }

  @Test
  public void callbackGetsTheWholeMatchAndEachReportingSubexpressionWithItsData() throws Exception {
    assertEquals("set [x=-12:-1|x:0|-:1|12:2] and [y=7:-1|y:0|7:2].",
                 filter("set x=-12 and y=7.", null, "groups"));
  }

  @Test
  public void filtersApplyInTheOrderGiven() throws Exception {
    assertEquals("[A=1:-1|A:0|1:2] [B=2:-1|B:0|2:2]", filter("a=1 b=2", null, "groups", "upper"));
    assertEquals("A=1 B=2", filter("a=1 b=2", null, "upper", "groups"));
  }

  @Test
  public void regionOfInterestSwitchesBetweenEnvelopeAndUserPatterns() throws Exception {
    String in = "1 <b>x 2</b> 3 <b>4</b>";
    assertEquals("1 x N 3 N", filter(in, new String[] { "", "" }, "bold"));
    assertEquals("x NN", filter(in, new String[] { "", "envelopeDrops" }, "bold"));
    assertEquals("1 N 3 N", filter(in, new String[] { "roiDrops", "" }, "bold"));
  }

  @Test
  public void connectionsServedAtOnceKeepTheirOwnCallbackArguments() throws Exception {
    Filter f = new Filter();
    f.loadNfa("groups", "nfa", null, false);
    String[] in = new String[8];
    Callable[] jobs = new Callable[in.length];
    for (int k = 0; k < in.length; k++) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < 2000; i++) sb.append("abcdefgh".charAt(k)).append('=').append(i).append(' ');
      String text = in[k] = sb.toString();
      jobs[k] = () -> run(f, text);
    }
    String[] out = Programs.parallel(jobs);
    for (int k = 0; k < in.length; k++) assertEquals(run(f, in[k]), out[k]);
  }
}
