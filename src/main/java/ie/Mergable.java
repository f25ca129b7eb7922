package ie;

/**
 * this interface is implemented by classes that may be merged. The implementing
 * class should make sure that the interface is also provided for comparison.
 * (e.g. for different entries in the table).
 * <br>This difference between merging and comparison is that the latter may be
 * used to decide if things that otherwise are merged together should be
 * double entries.
 */
public interface Mergable extends Comparable
{
  /**
   * @return a Mergable combining the informations in this and other.
   */
  public abstract Mergable mergeWith(Mergable other);
}
