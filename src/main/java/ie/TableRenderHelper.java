/*
 * Supplies one summary section's name, column headings, row cells and element markup.
 */
package ie;

public interface TableRenderHelper
{ String[] getColumnHeadings();
  String getTypeName();
  String[] getRow( Mergable term );
  String getXMLtag( Mergable term, String content );
}
