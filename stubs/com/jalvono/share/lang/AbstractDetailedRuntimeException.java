// Stand-in for the maker's utility library com.jalvono.share (not available): AbstractDetailedRuntimeException.
package com.jalvono.share.lang;

/**
 * Unchecked exception with details and a return code ({@link Integer#MIN_VALUE} when not set).
 */
public abstract class AbstractDetailedRuntimeException extends RuntimeException implements DetailedException {

  private String theDetails;
  private final int theRC;

  protected AbstractDetailedRuntimeException( String reason ) {
    this( reason, null, Integer.MIN_VALUE, null );
  }

  protected AbstractDetailedRuntimeException( String reason, int rc ) {
    this( reason, null, rc, null );
  }

  protected AbstractDetailedRuntimeException( String reason, Throwable cause ) {
    this( reason, null, Integer.MIN_VALUE, cause );
  }

  protected AbstractDetailedRuntimeException( String reason, String details, int rc ) {
    this( reason, details, rc, null );
  }

  protected AbstractDetailedRuntimeException( String reason, String details, int rc, Throwable cause ) {
    super( reason, cause );
    theDetails = details;
    theRC = rc;
  }

  public int getRC() {
    return theRC;
  }

  public String getDetails() {
    return theDetails;
  }

  public boolean hasDetails() {
    return theDetails != null && theDetails.length() > 0;
  }

  protected void setDetails( String details ) {
    theDetails = details;
  }

} // AbstractDetailedRuntimeException
