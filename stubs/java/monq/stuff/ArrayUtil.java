/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.stuff;

import java.lang.reflect.Array;

public class ArrayUtil {
  private ArrayUtil() {}

  /** A copy of array with newLength elements of the same component type. */
  public static Object resize(Object array, int newLength) {
    Object a = Array.newInstance(array.getClass().getComponentType(), newLength);
    System.arraycopy(array, 0, a, 0, Math.min(newLength, Array.getLength(array)));
    return a;
  }
}
