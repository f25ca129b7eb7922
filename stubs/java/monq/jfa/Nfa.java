/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Collects (regular expression, action) pairs; compile takes a snapshot of them as a Dfa.
 */
public class Nfa {
  public static final class Empty {
    private Empty() {}
  }
  /** Passed to the constructor for an Nfa that matches nothing yet. */
  public static final Empty NOTHING = new Empty();

  private List patterns = new ArrayList();
  private List actions = new ArrayList();

  public Nfa(Empty nothing) {}

  public Nfa(String re, FaAction a) throws ReSyntaxException {
    or(re, a);
  }

  public Nfa or(String re, FaAction a) throws ReSyntaxException {
    patterns.add(Regex.compile(re));
    actions.add(a);
    return this;
  }

  public Dfa compile(DfaRun.FailedMatchBehaviour fmb) throws CompileDfaException {
    return compile(fmb, null);
  }

  public Dfa compile(DfaRun.FailedMatchBehaviour fmb, FaAction eofAction)
    throws CompileDfaException
  {
    // This builds no automaton, unlike monq's compile.
    return new Dfa((Pattern[]) patterns.toArray(new Pattern[0]),
                   (FaAction[]) actions.toArray(new FaAction[0]), fmb, eofAction);
  }
}
