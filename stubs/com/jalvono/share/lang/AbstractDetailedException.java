// Stand-in for the maker's utility library com.jalvono.share (not available): AbstractDetailedException.
package com.jalvono.share.lang;

/**
 * Checked exception with details and a return code ({@link Integer#MIN_VALUE} when not set).
 */
public abstract class AbstractDetailedException extends Exception implements DetailedException {

  private final String theDetails;
  private final int theRC;

  protected AbstractDetailedException() {
    this( null, null, Integer.MIN_VALUE );
  }

  protected AbstractDetailedException( String reason ) {
    this( reason, null, Integer.MIN_VALUE );
  }

  protected AbstractDetailedException( String reason, int rc ) {
    this( reason, null, rc );
  }

  protected AbstractDetailedException( String reason, String details, int rc ) {
    super( reason );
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

} // AbstractDetailedException
