/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Translates a monq regular expression into java.util.regex. (re) only groups, (!re) reports
 * (a capturing group), re! matches the shortest string re matches and never backs off, '.'
 * matches any character, \c makes c literal. Every piece is translated twice, greedy and lazy;
 * the lazy form, wrapped in an atomic group, serves the ! operator.
 */
final class Regex {
  private final String s;
  private int i = 0;

  private Regex(String s) {
    this.s = s;
  }

  static Pattern compile(String re) throws ReSyntaxException {
    Regex r = new Regex(re);
    String[] j = r.alternatives();
    if (r.i < re.length()) throw r.error("unmatched `)'");
    try {
      // java.util.regex tries alternatives from left to right, so in this stub the pattern a|ab
      // matches only "a" at the start of "ab". Monq instead matches with a Dfa, which takes the
      // longest string that any alternative matches, here "ab".
      return Pattern.compile(j[0], Pattern.DOTALL);
    } catch (PatternSyntaxException e) {
      throw new ReSyntaxException(e.getMessage());
    }
  }

  private ReSyntaxException error(String msg) {
    return new ReSyntaxException(msg + " at position " + i + " of `" + s + "'");
  }

  private String[] alternatives() throws ReSyntaxException {
    String g = "", l = "";
    while (i < s.length() && s.charAt(i) != ')') {
      if (s.charAt(i) == '|') {
        i++;
        g += "|";
        l += "|";
      } else {
        String[] p = piece();
        g += p[0];
        l += p[1];
      }
    }
    return new String[] { g, l };
  }

  private String[] piece() throws ReSyntaxException {
    String[] a = atom();
    String g = a[0], l = a[1];
    boolean wrap = false;
    while (i < s.length()) {
      char c = s.charAt(i);
      String q;
      if (c == '*' || c == '+' || c == '?') {
        q = String.valueOf(c);
        i++;
      } else if (c == '{') {
        q = repeat();
      } else if (c == '!') {
        i++;
        g = l = "(?>" + l + ")";
        continue;
      } else break;
      // a quantified piece is grouped before it is quantified again
      if (wrap) {
        g = "(?:" + g + ")";
        l = "(?:" + l + ")";
      }
      g += q;
      l += q + "?";
      wrap = true;
    }
    return new String[] { g, l };
  }

  private String[] atom() throws ReSyntaxException {
    char c = s.charAt(i++);
    String a;
    switch (c) {
    case '(':
      String open = "(?:";
      if (i < s.length() && s.charAt(i) == '!') {
        open = "(";
        i++;
      }
      String[] in = alternatives();
      if (i >= s.length()) throw error("missing `)'");
      i++;
      return new String[] { open + in[0] + ")", open + in[1] + ")" };
    case '[':
      a = set();
      break;
    case '.':
      a = ".";
      break;
    case '\\':
      if (i >= s.length()) throw error("trailing `\\'");
      a = literal(s.charAt(i++));
      break;
    case '*': case '+': case '?': case '{': case '!':
      i--;
      throw error("operator `" + c + "' without operand");
    default:
      a = literal(c);
    }
    return new String[] { a, a };
  }

  private String set() throws ReSyntaxException {
    StringBuffer out = new StringBuffer("[");
    if (i < s.length() && s.charAt(i) == '^') {
      out.append('^');
      i++;
    }
    while (true) {
      if (i < s.length() && s.charAt(i) == ']') {
        i++;
        break;
      }
      char c = setChar();
      out.append(literal(c));
      if (i+1 < s.length() && s.charAt(i) == '-' && s.charAt(i+1) != ']') {
        i++;
        char d = setChar();
        if (d < c) throw error("bad range");
        out.append('-').append(literal(d));
      }
    }
    return out.append(']').toString();
  }

  private char setChar() throws ReSyntaxException {
    if (i >= s.length()) throw error("missing `]'");
    char c = s.charAt(i++);
    if (c != '\\') return c;
    if (i >= s.length()) throw error("missing `]'");
    return s.charAt(i++);
  }

  private String repeat() throws ReSyntaxException {
    int from = i++;
    while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == ',')) i++;
    if (i >= s.length() || s.charAt(i) != '}'
        || !s.substring(from, ++i).matches("\\{[0-9]+(,[0-9]*)?\\}"))
      throw error("bad repetition");
    return s.substring(from, i);
  }

  private static String literal(char c) {
    if (c < 128 && !Character.isLetterOrDigit(c)) return "\\" + c;
    return String.valueOf(c);
  }
}
