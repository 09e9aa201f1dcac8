// Stand-in for the maker's utility library com.jalvono.share (not available): Logger.
package com.jalvono.share.trace;

/**
 * Trace facade bound to one class, obtained through {@link Trace#getLogger(Class)}.
 */
public class Logger {

  private final Class<?> theClass;

  Logger( Class<?> cls ) {
    theClass = cls;
  }

  public void enter( String method, String params ) {
    Trace.enter( theClass, method, params );
  }

  public void leave( String method, String msg ) {
    Trace.leave( theClass, method, msg );
  }

  public void error( String msg ) {
    Trace.errMsg( theClass, msg );
  }

  public void warn( String msg ) {
    Trace.warnMsg( theClass, msg );
  }

  public void printStackTrace( Throwable t ) {
    Trace.printStackTrace( theClass, t );
  }

} // Logger
