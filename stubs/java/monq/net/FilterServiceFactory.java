/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.net;

import java.io.InputStream;
import java.io.OutputStream;

/** Hands each connection's input and output to the wrapped factory's service. */
public class FilterServiceFactory implements ServiceFactory {
  private ServiceFactory factory;

  public FilterServiceFactory(ServiceFactory factory) {
    this.factory = factory;
  }

  public Service createService(InputStream in, OutputStream out, Object param)
    throws ServiceCreateException
  {
    return factory.createService(in, out, param);
  }
}
