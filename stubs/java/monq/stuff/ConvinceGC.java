/* Stand-in replacement for the monq library, written from its callers in package ie. */
package monq.stuff;

/** For a daemon thread: asks the garbage collector to run every given number of seconds. */
public class ConvinceGC implements Runnable {
  private int seconds;

  public ConvinceGC(int seconds) {
    this.seconds = seconds;
  }

  public void run() {
    try {
      while (true) {
        Thread.sleep(1000L * seconds);
        System.gc();
      }
    } catch (InterruptedException e) {
    }
  }
}
