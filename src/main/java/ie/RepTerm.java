/*
 * Lets spelling variants that differ only in case, non-letters or a plural ending compare and hash
 * as equal, while toString still returns the text as given; equals, hashCode and compareTo all use
 * only the normalized form.
 */
package ie;

/** Holds a string together with a normalized form used for ordering and
 * equality: letters only, lower case, plural endings removed.
 */
public class RepTerm implements Comparable {
  private String rep;
  private String normalized;

  public RepTerm(String s) {
    rep = s;
    StringBuffer sb = new StringBuffer(s);
    int l = sb.length();
    int dst = 0;
    for (int i=0; i<l; i++) {
      char ch = sb.charAt(i);
      if (Character.isLetter(ch)) {
	ch = Character.toLowerCase(ch);
	sb.setCharAt(dst++, ch);
      }
    }
    sb.setLength(dst);
    // A final "ies" becomes "y", e.g. "Protein-Families" gives "proteinfamilies" and then
    // "proteinfamily"; otherwise one trailing 's' is dropped, so "Genes" gives "gene".
    if (dst > 2 && -1 != sb.lastIndexOf("ies",dst-3) && dst-3 == sb.lastIndexOf("ies",dst-3)) {
      sb.setLength(dst -= 3);
      sb.append('y');
    } else if (dst > 0 && sb.charAt(dst-1) == 's') {
      sb.setLength(--dst);
    }
    normalized = sb.toString();
  }

  public boolean equals(Object _o) {
    if (!(_o instanceof RepTerm)) return false;
    RepTerm other = (RepTerm)_o;
    return normalized.equals(other.normalized);
  }

  public int hashCode() {
    return normalized.hashCode();
  }

  public String toString() {
    return rep;
  }

  public int compareTo(Object _o) {
    RepTerm other = (RepTerm)_o;
    return normalized.compareTo(other.normalized);
  }
}
