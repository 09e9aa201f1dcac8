// Stand-in for the maker's utility library com.jalvono.share (not available): CallableTypeEnum.
package com.jalvono.share.callable;

/**
 * The kind of a callable.
 */
public class CallableTypeEnum {

  public static final CallableTypeEnum ANY = new CallableTypeEnum( 0, "any" );

  private final int theValue;
  private final String theName;

  protected CallableTypeEnum( int value, String name ) {
    theValue = value;
    theName = name;
  }

  public int getInt() {
    return theValue;
  }

  public String toString() {
    return theName;
  }

} // CallableTypeEnum
