/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.net;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

/**
 * Accepts connections on a port and runs each connection's service in a thread of its own, at
 * most maxClients at a time (no limit unless given); the socket is closed when the service
 * ends.
 */
public class TcpServer {
  private int port;
  private ServiceFactory factory;
  private Semaphore clients;
  private PrintStream log;

  public TcpServer(int port, ServiceFactory factory, int maxClients) {
    this.port = port;
    this.factory = factory;
    this.clients = new Semaphore(maxClients);
  }

  public TcpServer(int port, ServiceFactory factory) {
    this(port, factory, Integer.MAX_VALUE);
  }

  public TcpServer setLogging(PrintStream log) {
    this.log = log;
    return this;
  }

  private void log(String msg) {
    if (log != null) log.println(msg);
  }

  public void serve() throws IOException {
    ServerSocket server = new ServerSocket(port);
    log("listening on port " + server.getLocalPort());
    while (true) {
      clients.acquireUninterruptibly();
      final Socket s = server.accept();
      log("connection from " + s.getRemoteSocketAddress());
      new Thread() {
        public void run() {
          try {
            Service service = factory.createService(s.getInputStream(), s.getOutputStream(), null);
            service.run();
            if (service.getException() != null)
              log("service for " + s.getRemoteSocketAddress() + " failed: " + service.getException());
          } catch (Exception e) {
            log("service for " + s.getRemoteSocketAddress() + " failed: " + e);
          } finally {
            try { s.close(); } catch (IOException e) {}
            clients.release();
          }
        }
      }.start();
    }
  }
}
