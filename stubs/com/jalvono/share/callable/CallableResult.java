// Stand-in for the maker's utility library com.jalvono.share (not available): CallableResult.
package com.jalvono.share.callable;

/**
 * The result of a callable run on an executor: a value or the exception it threw.
 */
public class CallableResult<T> {

  private T theValue;
  private Throwable theError;
  private boolean theReady;
  private CallableResultListener<T> theListener;

  public synchronized boolean isReady() {
    return theReady;
  }

  /**
   * Waits until the callable has finished; returns its value or throws its exception.
   */
  public T getResult() throws Throwable {
    synchronized ( this ) {
      while ( !theReady ) {
        wait();
      }
    }
    if ( theError != null ) {
      throw theError;
    }
    return theValue;
  }

  /**
   * Sets the listener, which is told at once if the result is ready already.
   */
  public void setListener( CallableResultListener<T> l ) {
    synchronized ( this ) {
      if ( !theReady ) {
        theListener = l;
        return;
      }
    }
    l.finished( this );
  }

  /**
   * Completes this result with a value or an error.
   */
  protected void set( T value, Throwable error ) {
    CallableResultListener<T> l;
    synchronized ( this ) {
      theValue = value;
      theError = error;
      theReady = true;
      notifyAll();
      l = theListener;
      theListener = null;
    }
    if ( l != null ) {
      l.finished( this );
    }
  }

  /**
   * Returns a Runnable that calls <code>c</code> and completes this result.
   */
  protected Runnable setter( final Callable<T> c, final Object ctx, final String name, final Object arg ) {
    return new Runnable() {
      public void run() {
        T value = null;
        Throwable error = null;
        try {
          value = c.call( ctx, name, arg );
        } catch ( Throwable t ) {
          error = t;
        }
        set( value, error );
      }

      public String toString() {
        return "call of " + name;
      }
    };
  }

} // CallableResult
