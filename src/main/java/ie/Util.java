/*
 * Static helpers for building token patterns, finding files and running Jython scripts. sfFilter
 * is built once at class load. tok and its four shortcuts assemble regular expressions for one
 * token element. findFile searches a separator-delimited path, and the Python helpers use it with
 * the python.path system property to run scripts that extend an Nfa or define a pattern string.
 * initializeUserPrefs merges a properties file into the system properties, so calling it first can
 * change that lookup.
 */
package ie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import monq.jfa.CompileDfaException;
import monq.jfa.DfaRun;
import monq.jfa.Nfa;
import monq.jfa.ReSyntaxException;
import monq.jfa.Xml;
import monq.jfa.actions.Drop;
import monq.jfa.actions.Printf;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

public class Util
{   
    // reduces tokenized text to its surface forms, each followed by a blank
    public static final DfaRun sfFilter;
    static
    {
	Nfa nfa;
	try
	{
            // Printf %0(5,-6) prints the match without the five characters of <sur> and the six of
            // </sur>, so <sur>dog</sur> becomes "dog ".
            nfa =               new Nfa( Xml.STag( "tok" ), Drop.DROP )
        	  .or( Xml.ETag( "tok" ), Drop.DROP )
        	  .or( Xml.GoofedElement( "lem" ), Drop.DROP )
		  .or( "<sur>(.*</sur>)!", new Printf( "%0(5,-6) " ) )
        	  .or( "([ \t\r\n]+)", Drop.DROP );
	} catch( ReSyntaxException e )
	{ throw new Error( "this cannot happen", e ); }
	try
	{ sfFilter = nfa.compile( DfaRun.UNMATCHED_COPY ).createRun(); }
	catch( CompileDfaException e )
	{ throw new Error( "this cannot happen", e ); }
    }

    private Util()
    { }

    /**
     * Each argument is inserted verbatim as regex syntax in its own group, and null falls back to
     * a class matching text without < or ". For sf("dog") the sur group is (dog), the other three
     * groups take the defaults, and a whitespace run after </tok> is included in the outer group.
     */
    public static String tok( CharSequence sf, CharSequence cat, 
			      CharSequence mor, CharSequence bf )
    { if( sf == null )
           sf = "[^<]*";
      if( cat == null )
           cat = "[^\"]*";
      if( mor == null )
           mor = "[^\"]*";
      if( bf == null )
           bf = "[^<]*";
      return new StringBuffer()
	.append( "(<tok><sur>(" ).append( sf ).append( ")</sur>" )
	  .append( "<lem cat=\"(" ).append( cat ).append( ")\" " )
	     .append( "mor=\"(" ).append( mor ).append( ")\"" )
	  .append( ">(" ).append( bf ).append( ")</lem>" )
	.append( "</tok>[ \t\n\r]*)" )
        .toString();
    }

    public static String sf( CharSequence sf )
    { return tok( sf, null, null, null ); }

    public static String cat( CharSequence cat )
    { return tok( null, cat, null, null ); }

    public static String mor( CharSequence mor )
    { return tok( null, null, mor, null ); }

    public static String bf( CharSequence bf )
    { return tok( null, null, null, bf ); }

    /**
     * A missing file returns silently and changes nothing; loaded keys override existing system
     * properties.
     */
    public static void initializeUserPrefs( File fname ) throws IOException
    { Properties p = System.getProperties();
      InputStream in;
      try
      { in = new FileInputStream( fname ); }
      catch( FileNotFoundException e )
      { return; }
      try
      { p.load( in ); }
      finally
      { in.close(); }
      System.setProperties( p );
    }

    public static void initializeUserPrefs() throws IOException
    { String home = System.getProperty( "user.home", "" );
      File f = new File( home, ".ie" );
      initializeUserPrefs( f );
    }

    /**
     * An absolute filename is returned only if it exists, and path is ignored. Otherwise the first
     * path entry holding filename wins, and null means no match.
     */
    public static File findFile( String path, String filename )
    { File f = new File( filename );
      if( f.isAbsolute() )
      { if( f.exists() )
	     return f;
        else return null;
      }

      if( path == null )
        path = ".";
      // to starts at -1 so the first entry begins at index 0. An empty entry resolves relative to
      // the working directory.
      int from;
      int to = -1;
      int L = path.length();
      // For path "a:b" with ':' as separator, the first pass checks a (to=1). The second finds no
      // separator, sets to=3 and checks b, and the loop stops because to equals L.
      while( to < L )
      { from = to+1;
        to = path.indexOf( File.pathSeparator, from );
	if( to < 0 )
	  to = L;
	f = new File( path.substring( from, to ), filename );
	if( f.exists() )
	  return f;
      }
      return null;
    }

    public static void addPatternByPy( Nfa nfa, String nfaName,
			  Object[] args, String argsName,
			  String moduleName )
      throws IOException
    { String path = System.getProperty( "python.path" );
      if( !moduleName.endsWith(".py") )
        moduleName = moduleName + ".py";
      File f = findFile( path, moduleName );
      if( f == null )
        throw new FileNotFoundException( "no `"+moduleName+"' along `"
	                                 +path+"'" );
      addPatternByPy( nfa, nfaName, args, argsName, f );
    }

    public static void addPatternByPy( Nfa nfa, String nfaName, 
				       String moduleName )
      throws IOException
    { addPatternByPy( nfa, nfaName, null, null, moduleName ); }

    /**
     * Each call uses a fresh interpreter, so scripts share no Python state. args is bound only
     * when argsName is non-null, and the stream is closed even if the script throws.
     */
    public static void addPatternByPy( Nfa nfa, String nfaName,
				       Object[] args, String argsName, 
				       File f )
      throws IOException
    { 
	PythonInterpreter ip = new PythonInterpreter();
    ip.set( nfaName, Py.java2py( nfa ) );

	if( argsName != null )
	{ ip.set( argsName, Py.java2py( args ) );
	}

	InputStream in = new FileInputStream( f );
	try
	{ ip.execfile( in, f.getPath() ); }
	finally
	{ in.close(); }
    }

    public static void addPatternByPy( Nfa nfa, String nfaName, File f )
      throws IOException
    { addPatternByPy( nfa, nfaName, null, null, f ); }

    /**
     * Returns the script's global Pattern after it runs, with the file located along python.path.
     */
    public static String readPattern( String filename )
	throws FileNotFoundException
    { String path = System.getProperty( "python.path", null );
      File f = findFile( path, filename );
      if( f == null )
          throw new FileNotFoundException( "`"+filename+"' not found "+
                                   "along path `"+path+"'" );
      PythonInterpreter interp = new PythonInterpreter();
      interp.execfile( f.getPath() );
      PyObject po = interp.get( "Pattern" );
      return (String) po.__tojava__( String.class );
    }
}
