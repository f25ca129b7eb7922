/*
 * Builds the fixed text pieces of a textmine XML document: a header with two stylesheet
 * instructions and the opening root element declaring the xlink and z namespaces, the closing
 * strings, and helpers writing source, text and abs markup into a StringBuffer.
 */
package ie;

public class DocFormat {
  private DocFormat() {}

  public static String docHeader(String cssUrl) {
    return new StringBuffer()
      .append("<?xml version='1.0'?>\n")
      .append("<!-- URL of style sheet configurable via environment variable MONQIECSS -->\n")
      .append("<?xml-stylesheet\n")
      .append("  href='").append(cssUrl).append("'\n")
      .append("  type='text/css'\n"
    	).append("?>\n").append("<?xml-stylesheet href='user.css' type='text/css'?>\n")
      .append("<textmine xmlns:xlink='http://www.w3.org/1999/xlink'")
      .append("          xmlns:z='http://www.textmine.example/z'>\n")
      .toString();
  }

  public static String docHeader() {
    // Reads the stylesheet URL from the MONQIECSS system property, falling back to a fixed
    // default.
    String css = System.getProperty("MONQIECSS",
                                    "http://www.textmine.example/css/monqie.css");
    return docHeader(css);
  }

  public static final String docClosing = "</textmine>\n";

  public static void insertSource(StringBuffer s, int pos,
				  CharSequence url, CharSequence urlText) {
    // Every piece is inserted at the same pos, so pieces land in reverse order of the calls; the
    // result reads "  <source>", the optional link around urlText, then "</source>\n".
    s.insert(pos, "</source>\n");
    if (url != null)
      s.insert(pos, "</a>\n");
    s.insert(pos, urlText);
    if (url != null)
      s.insert(pos, "' xlink:type='simple'>")
        .insert(pos, url)
        .insert(pos, "\n  <a xlink:href='");
    s.insert(pos, "  <source>");
  }

  public static void openContent(StringBuffer s, int pos) {
    s.insert(pos, "  <text>"); 
  }
  public static final String contentClosing = "\n  </text>";
  
  public static void absHeader(StringBuffer s, int id, String dbName) {
    s.append("<abs id='").append(id).append("' db='").append(dbName).append("'>\n");
  }
  public static final String absClosing = "\n</abs>\n";
}
