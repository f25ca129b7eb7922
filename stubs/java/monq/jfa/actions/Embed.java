/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.actions;

import monq.jfa.AbstractFaAction;
import monq.jfa.DfaRun;

/** Puts pre in front of the match and post behind it. */
public class Embed extends AbstractFaAction {
  private String pre, post;

  public Embed(String pre, String post) {
    this.pre = pre;
    this.post = post;
  }

  public void invoke(StringBuffer yytext, int start, DfaRun r) {
    yytext.insert(start, pre).append(post);
  }
}
