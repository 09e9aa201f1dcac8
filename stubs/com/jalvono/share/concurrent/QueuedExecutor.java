// Stand-in for the maker's utility library com.jalvono.share (not available): QueuedExecutor.
package com.jalvono.share.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs tasks one after another, in order, on one background daemon thread that is started
 * on the first task and ends when it is interrupted.
 */
public class QueuedExecutor implements Executor {

  private final LinkedBlockingQueue<Runnable> theQueue = new LinkedBlockingQueue<>();
  private Thread theThread;

  public synchronized void execute( Runnable task ) {
    theQueue.add( task );
    if ( theThread == null || !theThread.isAlive() ) {
      theThread = new Thread( this::work, "QueuedExecutor" );
      theThread.setDaemon( true );
      theThread.start();
    }
  }

  public synchronized Thread getThread() {
    return theThread != null && theThread.isAlive() ? theThread : null;
  }

  private void work() {
    try {
      while ( !Thread.currentThread().isInterrupted() ) {
        Runnable task = theQueue.take();
        try {
          task.run();
        } catch ( RuntimeException e ) {
          e.printStackTrace();
        }
      }
    } catch ( InterruptedException e ) {
      // ends the worker
    }
  }

} // QueuedExecutor
