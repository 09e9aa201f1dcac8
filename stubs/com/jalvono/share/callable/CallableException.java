// Stand-in for the maker's utility library com.jalvono.share (not available): CallableException.
package com.jalvono.share.callable;

import com.jalvono.share.lang.AbstractDetailedRuntimeException;

/**
 * Failure of a callable, with its return code and details.
 */
public class CallableException extends AbstractDetailedRuntimeException {

  public CallableException( Object source, String message, String details, int rc ) {
    super( message, details, rc );
  }

  public CallableException( String message, Throwable cause ) {
    super( message, cause );
  }

} // CallableException
