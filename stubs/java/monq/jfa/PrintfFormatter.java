/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Formats the parts of a TextStore: %N is part N, %N(from,to) a slice of it where a negative
 * offset counts from the part's end, %% is a percent sign; everything else is copied.
 */
public class PrintfFormatter {
  /** Strings to copy, and int[] {part, from, to} for the part references. */
  private List pieces = new ArrayList();

  public PrintfFormatter(String format) throws ReSyntaxException {
    StringBuffer lit = new StringBuffer();
    int i = 0, L = format.length();
    while (i < L) {
      char c = format.charAt(i++);
      if (c != '%') {
        lit.append(c);
        continue;
      }
      if (i < L && format.charAt(i) == '%') {
        lit.append(format.charAt(i++));
        continue;
      }
      int from = i;
      while (i < L && Character.isDigit(format.charAt(i))) i++;
      if (from == i)
        throw new ReSyntaxException("`%' without part number at " + i + " of `" + format + "'");
      int[] ref = { Integer.parseInt(format.substring(from, i)), 0, Integer.MAX_VALUE };
      if (i < L && format.charAt(i) == '(') {
        int close = format.indexOf(')', i);
        String[] fromTo = format.substring(i + 1, Math.max(i + 1, close)).split(",", -1);
        try {
          if (close < 0 || fromTo.length != 2) throw new NumberFormatException();
          ref[1] = Integer.parseInt(fromTo[0].trim());
          ref[2] = Integer.parseInt(fromTo[1].trim());
        } catch (NumberFormatException e) {
          throw new ReSyntaxException("bad slice at " + i + " of `" + format + "'");
        }
        i = close + 1;
      }
      pieces.add(lit.toString());
      lit.setLength(0);
      pieces.add(ref);
    }
    pieces.add(lit.toString());
  }

  public void format(StringBuffer out, TextStore ts, Map m) {
    StringBuffer part = new StringBuffer();
    for (int k = 0; k < pieces.size(); k++) {
      Object p = pieces.get(k);
      if (p instanceof String) {
        out.append((String) p);
        continue;
      }
      int[] ref = (int[]) p;
      if (ref[0] >= ts.getNumParts()) continue;
      part.setLength(0);
      ts.getPart(part, ref[0]);
      int L = part.length();
      int from = Math.max(0, Math.min(L, ref[1] < 0 ? L + ref[1] : ref[1]));
      int to = Math.max(from, Math.min(L, ref[2] < 0 ? L + ref[2] : ref[2]));
      out.append(part, from, to);
    }
  }
}
