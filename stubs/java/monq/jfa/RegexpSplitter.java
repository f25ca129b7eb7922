/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

/** Splits text at the matches of re; ie only constructs it, which checks re. */
public class RegexpSplitter implements TextSplitter {
  public RegexpSplitter(String re, int what) throws ReSyntaxException {
    // This only checks re and ignores what; monq's splitter also splits text.
    Regex.compile(re);
  }
}
