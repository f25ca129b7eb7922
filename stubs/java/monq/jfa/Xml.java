/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Regular expressions for XML markup, and splitting of a matched element. */
public class Xml {
  private static final String S = "[ \t\r\n]";
  private static final String NAME = "[A-Za-z_:][A-Za-z0-9_:.\\-]*";
  private static final String ATTS =
    "(" + S + "+" + NAME + S + "*=" + S + "*(\"[^\"]*\"|'[^']*'))*";
  private static final Pattern ATT =
    Pattern.compile("[ \t\r\n]+([^ \t\r\n=>]+)[ \t\r\n]*=[ \t\r\n]*(?:\"([^\"]*)\"|'([^']*)')");

  private Xml() {}

  /** A start tag whose name matches the regular expression name. */
  public static String STag(String name) {
    return "<(" + name + ")" + ATTS + S + "*>";
  }

  public static String STag() {
    return STag(NAME);
  }

  public static String ETag(String name) {
    return "</(" + name + ")" + S + "*>";
  }

  public static String ETag() {
    return ETag(NAME);
  }

  /** A start tag and everything up to the first end tag of that name. */
  public static String GoofedElement(String name) {
    return STag(name) + "(.*" + ETag(name) + ")!";
  }

  /**
   * Puts the tag name under "<", each attribute value without its quotes under its name and,
   * when the text from start holds a whole element, its content under ">".
   */
  public static void splitElement(Map m, StringBuffer sb, int start) {
    int i = start + 1, L = sb.length();
    while (i < L && " \t\r\n>/".indexOf(sb.charAt(i)) < 0) i++;
    m.put("<", sb.substring(start + 1, i));
    Matcher a = ATT.matcher(sb);
    for (a.region(i, L); a.lookingAt(); a.region(i, L)) {
      m.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3));
      i = a.end();
    }
    int gt = sb.indexOf(">", i);
    int end = sb.lastIndexOf("</");
    if (gt >= 0 && end > gt) m.put(">", sb.substring(gt + 1, end));
  }

  public static Map splitElement(StringBuffer sb, int start) {
    Map m = new HashMap();
    splitElement(m, sb, start);
    return m;
  }
}
