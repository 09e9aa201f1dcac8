// Stand-in for the maker's utility library com.jalvono.share (not available): CallableManager.
package com.jalvono.share.callable;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Finds callables by name and calls them synchronously or on an executor.
 */
public interface CallableManager<T> extends Callable<T> {

  CallableResult<T> execute( Object context, String name, Object arg );

  void register( String name, Class<?> cls );

  void setCallableLoader( CallableLoader<T> loader );

  void setExecutor( Executor executor );

  void shutdown( long timeout, TimeUnit unit ) throws InterruptedException;

} // CallableManager
