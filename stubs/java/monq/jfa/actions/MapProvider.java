/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.jfa.actions;

import java.util.Map;

/** Client data that offers a map to actions. */
public interface MapProvider {
  Map getMap();
}
