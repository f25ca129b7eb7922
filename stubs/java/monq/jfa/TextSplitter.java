/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa;

/** Splits text into parts of a TextStore; nothing in ie calls more than the constructor. */
public interface TextSplitter {
}
