package ie;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs a program's main in a JVM of its own, as a user starts it, and talks to its services. */
class Programs {
  /** A java command with this build's classpath, followed by words (-D..., class, arguments). */
  static ProcessBuilder java(String... words) {
    List cmd = new ArrayList(Arrays.asList(new String[] {
      System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path") }));
    cmd.addAll(Arrays.asList(words));
    return new ProcessBuilder(cmd);
  }

  /** Feeds stdin to the program; returns { stdout, stderr, exit code }. */
  static String[] run(ProcessBuilder pb, String stdin) throws Exception {
    File err = File.createTempFile("stderr", ".txt");
    err.deleteOnExit();
    Process p = pb.redirectError(err).start();
    OutputStream in = p.getOutputStream();
    in.write(stdin.getBytes(StandardCharsets.UTF_8));
    in.close();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int code = p.waitFor();
    return new String[] { out, Files.readString(err.toPath()), String.valueOf(code) };
  }

  static int freePort() throws Exception {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  /** Sends input on a new connection to the port, closes the sending side, returns the answer. */
  static String talk(int port, String input) throws Exception {
    Socket s = null;
    for (int i = 0; s == null; i++) {
      try {
        s = new Socket("127.0.0.1", port);
      } catch (ConnectException e) {
        if (i > 200) throw e;
        Thread.sleep(50);
      }
    }
    s.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    s.shutdownOutput();
    String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    s.close();
    return answer;
  }

  static File write(File f, String text) throws Exception {
    Files.writeString(f.toPath(), text);
    return f;
  }

  /** Runs the jobs at the same time, as a server runs its connections; returns their results. */
  static String[] parallel(Callable[] jobs) throws Exception {
    ExecutorService ex = Executors.newFixedThreadPool(jobs.length);
    List futures = ex.invokeAll((List) Arrays.asList(jobs));
    ex.shutdown();
    String[] results = new String[jobs.length];
    for (int i = 0; i < jobs.length; i++) results[i] = (String) ((Future) futures.get(i)).get();
    return results;
  }

  static int count(String s, String part) {
    int n = 0;
    for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
    return n;
  }
}
