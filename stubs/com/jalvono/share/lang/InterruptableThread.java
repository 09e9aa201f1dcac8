// Stand-in for the maker's utility library com.jalvono.share (not available): InterruptableThread.
package com.jalvono.share.lang;

/**
 * A thread whose interrupted state stays set once it was interrupted, even after an
 * InterruptedException cleared the flag of {@link Thread}.
 */
public class InterruptableThread extends Thread {

  private volatile boolean theInterrupted;

  public InterruptableThread() {
  }

  public InterruptableThread( Runnable r ) {
    super( r );
  }

  public void interrupt() {
    theInterrupted = true;
    super.interrupt();
  }

  public boolean isInterrupted() {
    return theInterrupted || super.isInterrupted();
  }

  /**
   * Interrupts this thread and, if <code>waitForEnd</code> is set and the caller is another
   * thread, waits until this thread has ended.
   */
  public void interrupt( boolean waitForEnd ) {
    interrupt();
    if ( waitForEnd && Thread.currentThread() != this ) {
      try {
        join();
      } catch ( InterruptedException e ) {
        Thread.currentThread().interrupt();
      }
    }
  }

} // InterruptableThread
