/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

public class CharSequenceCharSource implements CharSource {
  private CharSequence s;
  private int pos;

  public CharSequenceCharSource(CharSequence s, int start) {
    this.s = s;
    this.pos = start;
  }

  public int read() {
    if (pos >= s.length()) return -1;
    return s.charAt(pos++);
  }
}
