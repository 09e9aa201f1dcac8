// Stand-in for the maker's utility library com.jalvono.share (not available): PooledExecutor.
package com.jalvono.share.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An unbounded pool of daemon threads created on demand; a worker's interrupt status is
 * cleared before each task.
 */
public class PooledExecutor implements Executor {

  private final ThreadPoolExecutor thePool = new ThreadPoolExecutor( 0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
      new SynchronousQueue<>(), r -> {
        Thread t = new Thread( r );
        t.setDaemon( true );
        return t;
      } ) {
    protected void beforeExecute( Thread t, Runnable r ) {
      Thread.interrupted();
    }
  };

  public void execute( Runnable task ) {
    thePool.execute( task );
  }

  /**
   * Drops the tasks that have not started yet.
   */
  public List<Runnable> drain() {
    List<Runnable> tasks = new ArrayList<>();
    thePool.getQueue().drainTo( tasks );
    return tasks;
  }

} // PooledExecutor
