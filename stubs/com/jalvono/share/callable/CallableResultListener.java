// Stand-in for the maker's utility library com.jalvono.share (not available): CallableResultListener.
package com.jalvono.share.callable;

/**
 * Told once when a {@link CallableResult} is ready.
 */
public interface CallableResultListener<T> {

  void finished( CallableResult<T> result );

} // CallableResultListener
