/*
 * Collects term hits grouped first by table renderer and then by id, and writes them as an HTML
 * summary with one table section per renderer. countTerm builds the nested maps lazily and merges
 * repeated hits on one id into a single counted entry. createTable reads the whole collection, so
 * all counting must finish before it is called.
 */
package ie;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class SummaryHelper
    implements SummaryCollector
{ boolean active = false;
  /**
   * Renderer to (id to TermWrapper). A renderer key appears only after countTerm has stored an id
   * under it, so no section is written empty.
   */
  Map hits = new HashMap();
  int parenStart;
  Map scratchMap = new HashMap();

  public Map getScratchMap()
  { return scratchMap; }

  private static class TermWrapper
    implements Comparable
  { public Mergable ti;
    public int count = 0;

    public TermWrapper( Mergable ti )
    { this.ti = ti; }

    /**
     * Orders by falling count, then by the term's own order. With counts 3 and 1 the entry with 3
     * sorts first, and equal counts fall back to Mergable.compareTo.
     */
    public int compareTo( Object o )
    { TermWrapper other = (TermWrapper) o;
      if( count < other.count )
        return 1;
      if( count > other.count )
        return -1;
      return ti.compareTo( other.ti );
    }
  }

  public void countTerm( TableRenderHelper trh,
			 Object id, Mergable term )
  { Map submap = (Map) hits.get( trh );
    if( submap == null )
        hits.put( trh, submap = new HashMap() );
    TermWrapper tw = (TermWrapper) submap.get( id );
    // A repeated id keeps whatever mergeWith returns. Both paths increment afterwards, so the
    // first hit yields count 1.
    if( tw != null )
        tw.ti = tw.ti.mergeWith( term );
    else
        submap.put( id, tw = new TermWrapper( term ) );
    tw.count++;
  }

  public void createTable( StringBuffer out )
  {
    out.append( "\n<div class='hitsummary'>\n" )
       .append( "<h2><a name='hitsummary'>Summary of Hits</a></h2>\n" );
    Set s = hits.keySet();
    TableRenderHelper[] types =
        (TableRenderHelper[]) s.toArray( new TableRenderHelper[ s.size() ] );
    Arrays.sort( types, new Comparator()
		 {
		     public int compare( Object o1, Object o2 )
		     { TableRenderHelper t1 = (TableRenderHelper) o1;
		       TableRenderHelper t2 = (TableRenderHelper) o2;
		       return t1.getTypeName().compareTo( t2.getTypeName() );
		     }
		     public boolean equals( Object other )
		     { return this == other; }
                 }
                 );
    // Links start at index 1 because section 0 follows the heading directly; with only one
    // renderer no link line is written.
    if( types.length > 1 )
    {
        out.append( "<p><a title='top of document' " )
           .append( "href=''>&uArr;</a> Jump to section: " );
        for( int i = 1; i < types.length; i++ )
        {
            if( i > 1 )
                out.append( ", " );
            out.append( "<a href='#section" ).append( i ).append( "'>" )
               .append( types[i].getTypeName() ).append( "</a>" );
        }
    }
    String[] rcl = {"class='even'", "class='odd'" };
    // Not reset per section, so stripes continue across tables: if section 0 has three rows,
    // section 1 starts with class 'odd'.
    int row = 0;
    for( int i = 0; i < types.length; i++ )
    { 
	String uplink = "";
	if( i > 0 )
	    uplink = "<a href='#hitsummary' style='font-size:medium' "+
		     "title='top of summary'>&uArr;</a> ";

	out.append( "<div class='tablesection'>\n" )
	   .append( "<h3>" ).append( uplink ).append( "Section " )
	   .append( "<a name='section" ).append( i ).append( "'>" )
	   .append( types[i].getTypeName() ).append( "</a></h3>\n" )
	   .append( "<table><thead>\n" )
	   .append( "<tr><th>Count</th>" );
	String[] colHeads = types[i].getColumnHeadings();
	int nCols = colHeads.length;
	for( int j = 0; j < nCols; j++ )
	{ out.append( "<th>" ).append( colHeads[j] ).append( "</th>" );
	}
        out.append( "\n</thead><tbody>\n" );

	Map m = (Map) hits.get( types[i] );
	int nTerms = m.size();
	TermWrapper[] wraps = new TermWrapper[ nTerms ];
	wraps = (TermWrapper[]) m.values().toArray( wraps );
	Arrays.sort( wraps );
	
	for( int j = 0; j < wraps.length; j++ )
	{ out.append( "<tr " ).append( rcl[row++%2] )
	     .append( "><td>" ).append( wraps[j].count ).append( " " )
             .append( types[i].getXMLtag( wraps[j].ti, "&bull;" ) )
	     .append( "</td>" );
	  String[] cols = types[i].getRow( wraps[j].ti );
	  for( int k = 0; k < cols.length; k++ )
	     out.append( "<td>" ).append( cols[k] ).append( "</td>" );
	  out.append( "</tr>\n" );
	}
	out.append( "</tbody></table>\n</div>\n" );
    }
    out.append( "</div>\n" );
  }

}
