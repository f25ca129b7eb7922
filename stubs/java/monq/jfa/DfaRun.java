/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Runs a Dfa over a CharSource. At each point of the input the longest match of all patterns
 * wins, on equal length the action with the higher priority; its text is appended to the output
 * and the action invoked on it. Unmatched characters are copied or dropped one by one. Input is
 * read ahead as far as a pattern needs to decide its match. A DfaRun is itself a CharSource of
 * its output.
 */
public class DfaRun implements CharSource {
  public static final class FailedMatchBehaviour {
    private FailedMatchBehaviour() {}
  }
  public static final FailedMatchBehaviour UNMATCHED_COPY = new FailedMatchBehaviour();
  public static final FailedMatchBehaviour UNMATCHED_DROP = new FailedMatchBehaviour();

  public Object clientData;
  /** While true, read() keeps all output in one buffer, so actions can edit earlier text. */
  public boolean collect = false;

  private Dfa dfa;
  private CharSource in;
  /** Input read ahead; text before pos is used up. */
  private StringBuilder text = new StringBuilder();
  private int pos;
  private boolean inputEnded, eofDone;
  /** Matchers of this run for each Dfa it used, since matchers are not shared between threads. */
  private Map matchers = new HashMap();
  /** Length of the last match and its reporting groups' bounds relative to its start. */
  private int matchLen;
  private int[] groups = new int[0];
  /** Output not yet handed out by read(). */
  private StringBuffer pending = new StringBuffer();
  private int pendingPos;

  public DfaRun(Dfa dfa) {
    this(dfa, null);
  }

  public DfaRun(Dfa dfa, CharSource in) {
    this.dfa = dfa;
    setIn(in);
  }

  public void setIn(CharSource in) {
    this.in = in;
    text.setLength(0);
    pos = 0;
    inputEnded = in == null;
    eofDone = false;
    pending.setLength(0);
    pendingPos = 0;
  }

  /** The next match uses dfa, with its unmatched behaviour and end of input action. */
  public void setDfa(Dfa dfa) {
    this.dfa = dfa;
  }

  /** Reads at least as much input again as is waiting; false once the input has ended. */
  private boolean readMore() throws IOException {
    if (inputEnded) return false;
    if (pos > 8192 && 2*pos > text.length()) {
      text.delete(0, pos);
      pos = 0;
    }
    for (int n = Math.max(4096, text.length() - pos); n > 0; n--) {
      int c = in.read();
      if (c < 0) {
        inputEnded = true;
        break;
      }
      text.append((char) c);
    }
    return true;
  }

  /** One match, one unmatched character, or the end of input action; false when all is done. */
  private boolean step(StringBuffer out) throws IOException {
    while (true) {
      if (pos >= text.length() && !readMore()) {
        if (eofDone) return false;
        eofDone = true;
        if (dfa.eofAction != null) dfa.eofAction.invoke(out, out.length(), this);
        return true;
      }
      Matcher[] ms = (Matcher[]) matchers.get(dfa);
      if (ms == null) {
        ms = new Matcher[dfa.patterns.length];
        for (int k = 0; k < ms.length; k++) ms[k] = dfa.patterns[k].matcher(text);
        matchers.put(dfa, ms);
      }
      int best = -1, bestEnd = pos;
      boolean hitEnd = false;
      // Each pattern is tried in turn with java.util.regex, which backtracks; monq's Dfa matches
      // all patterns in one pass of a finite automaton.
      for (int k = 0; k < ms.length; k++) {
        Matcher m = ms[k].region(pos, text.length());
        boolean found = m.lookingAt();
        hitEnd |= m.hitEnd();
        if (!found || m.end() == pos) continue;
        if (best < 0 || m.end() > bestEnd
            || m.end() == bestEnd && dfa.actions[k].getPriority() > dfa.actions[best].getPriority()) {
          best = k;
          bestEnd = m.end();
        }
      }
      if (hitEnd && readMore()) continue;
      if (best < 0) {
        if (dfa.fmb == UNMATCHED_COPY) out.append(text.charAt(pos));
        pos++;
        return true;
      }
      Matcher m = ms[best];
      groups = new int[2*m.groupCount()];
      for (int g = 1; g <= m.groupCount(); g++) {
        groups[2*g-2] = m.start(g) < 0 ? -1 : m.start(g) - pos;
        groups[2*g-1] = m.end(g) - pos;
      }
      matchLen = bestEnd - pos;
      int start = out.length();
      out.append(text, pos, bestEnd);
      pos = bestEnd;
      dfa.actions[best].invoke(out, start, this);
      return true;
    }
  }

  /**
   * Appends the next output to sb; false once the input is used up. While collect is true it
   * does not return, so that all output stays in sb.
   */
  public boolean read(StringBuffer sb) throws IOException {
    int l = sb.length();
    while (step(sb)) {
      if (!collect && sb.length() > l) return true;
    }
    return sb.length() > l;
  }

  public int read() throws IOException {
    while (pendingPos >= pending.length()) {
      pending.setLength(0);
      pendingPos = 0;
      if (!read(pending)) return -1;
    }
    return pending.charAt(pendingPos++);
  }

  /** Appends all output to out. */
  public void filter(StringBuffer out) throws IOException {
    while (read(out)) ;
  }

  public void filter(PrintStream out) throws IOException {
    StringBuffer sb = new StringBuffer();
    while (read(sb)) {
      if (sb.length() < 4096) continue;
      out.print(sb);
      sb.setLength(0);
    }
    out.print(sb);
    out.flush();
  }

  /** Cuts s at from and puts the cut text back in front of the input, to be matched again. */
  public void unskip(StringBuffer s, int from) {
    int n = s.length() - from;
    if (n <= pos) {
      pos -= n;
      text.replace(pos, pos + n, s.substring(from));
    } else {
      text.insert(pos, s.substring(from));
    }
    s.setLength(from);
  }

  /**
   * The last match, which starts at yytext[start]: part 0 the whole match with id -1, then each
   * reporting subexpression that matched, with its number as id.
   */
  public TextStore submatches(StringBuffer yytext, int start) {
    TextStore ts = new TextStore();
    ts.append(yytext.substring(start, start + matchLen));
    ts.addPart(0, matchLen);
    for (int g = 0; 2*g < groups.length; g++) {
      if (groups[2*g] >= 0) ts.addPart(groups[2*g], groups[2*g+1], (byte) g);
    }
    return ts;
  }
}
