package com.jalvono.eci;

/**
 * Holds name, value and type of a default variable.
 */
public class EciDefault {

  /**
   * Fields are set only by the constructor and there are no setters, so an instance does not
   * change after construction. Nulls are kept and print as "null".
   */
  private String theName;
  private String theValue;
  private char   theType;

  public EciDefault( String aName, String aValue, char aType ) {
    theName = aName;
    theValue = aValue;
    theType = aType;
  }

  public String getName() {
    return theName;
  }

  public char getType() {
    return theType;
  }

  public String getValue() {
    return theValue;
  }

  public String toString() {
    return "Default[" + "name=" + theName + "," + "value=" + theValue + "," + "type=" + theType + "]";
  }

  /**
   * Returns the RCS Id of this class.
   * 
   * @return RCS Id.
   */
  public String getRCSId() {
    return getClassRCSId();
  } // getRCSId

  /**
   * Returns the RCS Id of this class.
   * 
   * @return RCS Id.
   */
  public static String getClassRCSId() {
    return "$Id: EciDefault.java,v 34.6 2007/03/27 17:09:17 bhm Exp $";
  }


} // EciDefault
