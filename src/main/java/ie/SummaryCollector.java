/*
 * Receives term hits per renderer and offers a scratch map.
 */
package ie;

import java.util.Map;

public interface SummaryCollector
{ void countTerm( TableRenderHelper trh,
		  Object id, Mergable count );
  Map getScratchMap();
}
