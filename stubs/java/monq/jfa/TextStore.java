/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

/** A text with numbered parts, each a slice of the text with a byte id (-1 unless reported). */
public class TextStore {
  private StringBuffer text = new StringBuffer();
  private int[] bounds = new int[16];
  private byte[] ids = new byte[8];
  private int n = 0;

  public void append(String s) {
    text.append(s);
  }

  public int length() {
    return text.length();
  }

  public void addPart(int start, int end) {
    addPart(start, end, (byte) -1);
  }

  void addPart(int start, int end, byte id) {
    if (n == ids.length) {
      bounds = (int[]) monq.stuff.ArrayUtil.resize(bounds, 4*n);
      ids = (byte[]) monq.stuff.ArrayUtil.resize(ids, 2*n);
    }
    bounds[2*n] = start;
    bounds[2*n+1] = end;
    ids[n++] = id;
  }

  public int getNumParts() {
    return n;
  }

  /** Appends part i to sb. */
  public void getPart(StringBuffer sb, int i) {
    sb.append(text, bounds[2*i], bounds[2*i+1]);
  }

  public byte getId(int i) {
    return ids[i];
  }

  public void clear() {
    text.setLength(0);
    n = 0;
  }
}
