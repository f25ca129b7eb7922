/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

public class Misc {
  private Misc() {}

  public static void append(StringBuffer dst, CharSequence src, int start, int end) {
    dst.append(src, start, end);
  }
}
