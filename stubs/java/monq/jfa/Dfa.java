/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

import java.util.regex.Pattern;

/** The patterns and actions of an Nfa as they were when it was compiled. */
public class Dfa {
  final Pattern[] patterns;
  final FaAction[] actions;
  final DfaRun.FailedMatchBehaviour fmb;
  final FaAction eofAction;

  Dfa(Pattern[] patterns, FaAction[] actions,
      DfaRun.FailedMatchBehaviour fmb, FaAction eofAction) {
    this.patterns = patterns;
    this.actions = actions;
    this.fmb = fmb;
    this.eofAction = eofAction;
  }

  public DfaRun createRun() {
    return new DfaRun(this);
  }
}
