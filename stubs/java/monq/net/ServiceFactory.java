/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.net;

import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceFactory {
  Service createService(InputStream in, OutputStream out, Object param)
    throws ServiceCreateException;
}
