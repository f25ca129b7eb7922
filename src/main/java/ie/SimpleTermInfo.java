/*
 * Keeps one recognised term as a set of surface-form names with one primary name and an id string.
 * Instances order by primary name. mergeWith folds another instance's names into the receiver, so
 * repeated hits on one id collapse into one object. The nested renderer lists every name in sorted
 * order and wraps content in an element carrying the ids.
 */
package ie;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SimpleTermInfo
    implements Mergable
{
    /**
     * Never empty, because the constructor adds the primary name; getRow relies on this when it
     * reads terms[0].
     */
    private Set/*<RepTerm>*/ names = new HashSet();
    private RepTerm primaryName;
    private String ids;

    public SimpleTermInfo( String surfaceForm, String ids )
    { primaryName = new RepTerm( surfaceForm );
      this.ids = ids;
      names.add( primaryName );
    }

    /**
     *  Compare on the basis of surface forms.
     */
    public int compareTo( Object obj )
    { SimpleTermInfo other = (SimpleTermInfo) obj;
      return primaryName.compareTo( other.primaryName );
    }

    /**
     * Mutates and returns the receiver, and the other object's ids are not taken over. The new
     * primary name is the greatest name by RepTerm.compareTo, since it is replaced whenever it
     * compares below the next element.
     */
    public Mergable mergeWith( Mergable obj )
    { SimpleTermInfo other = (SimpleTermInfo) obj;
      names.addAll( other.names );
      Iterator i = names.iterator();
      primaryName = (RepTerm) i.next();
      while( i.hasNext() )
        { Object o = i.next();
          if( primaryName.compareTo( o ) < 0 )
             primaryName = (RepTerm) o;
        }
      return this;
    }

    public static TableRenderHelper tableRenderHelper( String typeName, String tag )
    { return new Renderer( typeName, tag ); }

    private final static class Renderer
	implements TableRenderHelper
    { private String typeName;
      private String tag;

      public Renderer( String typeName, String tag )
      { this.typeName = typeName;
        this.tag = tag;
      }

      private final static String[] COLUMN_HEADINGS = 
      { "Term(s)" };

      public String[] getColumnHeadings()
      { return COLUMN_HEADINGS; }

      public String getTypeName()
      { return typeName; }

      public String[] getRow( Mergable term )
      { SimpleTermInfo sti = (SimpleTermInfo) term;
        StringBuffer sb = new StringBuffer();
        Object[] terms = new Object[ sti.names.size() ];
        terms = sti.names.toArray( terms );
        Arrays.sort( terms );
        sb.append( terms[0] );
        for( int i = 1; i < terms.length; i++ )
	  sb.append( ", " ).append( terms[i] );
	String[] result = new String[1];
	result[0] = sb.toString();
	return result;
      }

      public String getXMLtag( Mergable term, String content )
      { SimpleTermInfo sti = (SimpleTermInfo) term;
	StringBuffer sb = new StringBuffer();
	sb.append( "<z:" ).append( tag )
	  .append( " ids='" ).append( sti.ids )
	  .append( "'>" ).append( content )
	  .append( "</z:" ).append( tag ).append( ">" );
	return sb.toString();
      }
    }
}
