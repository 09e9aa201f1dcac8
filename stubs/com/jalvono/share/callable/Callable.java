// Stand-in for the maker's utility library com.jalvono.share (not available): Callable.
package com.jalvono.share.callable;

/**
 * A named function that is called with a context and an argument.
 */
public interface Callable<T> {

  T call( Object context, String name, Object arg ) throws CallableException;

  String getName();

  CallableTypeEnum getType();

  boolean needsGui();

  boolean isAsynchronous();

  java.util.concurrent.Callable<T> convert( Object context, String name, Object arg );

} // Callable
