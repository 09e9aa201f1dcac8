package com.jalvono.eci;

import com.jalvono.eci.daemon.AxalantPropTypeEnum;

/** This class stores the profile of a simple TCP-IP based service. */
public class EciClientParams extends EciConParams  {
  /** Constructs an object that represents the parameters of a
   * Ecic connection.
   * @param sNode The server
   * @param sService Name of the service or port number.
   * @param sUser Username
   * @param sPwd Password
   * @param sApplication Application name for traces/information output.
   */
  public EciClientParams(String sNode, String sService, String sUser,
                         String sPwd, String sApplication) {
    // Defaults: partner id "axalant", callback id "JavaECI", no options.
    this(sNode, sService, "axalant", "JavaECI", sUser, sPwd, sApplication);
  } /* EciClientParams() */
  /** Constructs an object that represents the parameters of a
   * Ecic connection.
   * @param sNode The server
   * @param sService Name of the service or port number.
   * @param sPartId Communication partner (server) Id. The default value
   *        is "axalant"
   * @param sCallbackId ID that can identify this client if the ECI
   *        service wants to send a callback message (or if it wants to tell the
   *        client something). The default value is "JavaECI".
   * @param sUser Username
   * @param sPwd Password
   * @param sApplication Application name for traces/information output.
   */
  public EciClientParams(String sNode, String sService, String sPartId,
                         String sCallbackId, String sUser,
                         String sPwd, String sApplication) {
    this(sNode, sService, sPartId, sCallbackId, sUser, sPwd, sApplication,
         "");
  }
  /**
   * Same defaults as above, with protocol options.
   */
  public EciClientParams(String sNode, String sService, String sUser,
                         String sPwd, String sApplication, String sOptions) {
    this(sNode, sService, "axalant", "JavaECI", sUser, sPwd, sApplication,
             sOptions);
  } /* EciClientParams() */
  /** Constructs an object that represents the parameters of a
   * Ecic connection.
   * @param sNode The server
   * @param sService Name of the service or port number.
   * @param sPartId Communication partner (server) Id. The default value
   *        is "axalant"
   * @param sCallbackId ID that can identify this client if the ECI
   *        service wants to send a callback message (or if it wants to tell the
   *        client something). The default value is "JavaECI".
   * @param sUser Username
   * @param sPwd Password
   * @param sApplication Application name for traces/information output.
   * @param sOptions Advanced protocol options.
   */
  public EciClientParams(String sNode, String sService, String sPartId,
                         String sCallbackId,
                         String sUser, String sPwd,
                         String sApplication, String sOptions) {
    super(ConTypeEnum.TCPIP, sNode, sService, sPartId,
          sCallbackId, sUser, sPwd);
    theApplication = sApplication;
    // Null or empty options are skipped.
    if (sOptions != null && sOptions.length() > 0) {
      addOptions(sOptions);
    }
  } /* EciClientParams() */

  // +++++++++++++++++++++++ public methods +++++++++++++++++++++++++

  /** Returns true if o is a client connection parameter object with
   * the same values as this client connection parameter object. */
  public boolean equals(Object o)  {
    // A null argument fails instanceof and gives false. theApplication must not be null here, or
    // equals throws a NullPointerException.
    boolean isEqual = o instanceof EciClientParams;
    if (isEqual) {
    	EciClientParams par = (EciClientParams) o;
      isEqual = super.equals(par)
                && theApplication.equals(par.theApplication);
    }
    return isEqual;
  } /* equals() */

  /** Returns a hashcode for the values stored in this parameter object. */
  public int hashCode() {
    // Combines the same fields that equals compares. Throws a NullPointerException when the
    // application is null.
    return super.hashCode() + theApplication.hashCode();
  } /* hashcode() */

  /** Retrieves the current session id from the options */
  public String getSessionId() {
    return getOption(AxalantPropTypeEnum.SESSION_ID);
  } /* getSessionId() */
  /** Sets the session id to the options and sets the scope to public. */
  public void setSessionId(String sessionId) {
    // A null id removes the session id but leaves the scope unchanged. A non-null id always sets
    // the scope to PUBLIC.
    getOptionParam().setOption(AxalantPropTypeEnum.SESSION_ID, sessionId);
    if (sessionId != null) {
    getOptionParam().setOption(AxalantPropTypeEnum.SCOPE, "PUBLIC");
    }
  } /* setSessionId() */

  /** Returns a textual representation of the internal client parameters.
   * @return The parameters of this object as comma-separated string. */
  public String toString() {
    return(super.toString() + ", application=" + theApplication);
  } /* toString() */

  /**
   * Requires a non-empty user and application. The password must not be null but may be empty.
   */
  public boolean check() {
    return (super.check()
              && getUser() != null && getUser().length() > 0
              && theApplication != null && theApplication.length() > 0
              && getPwd() != null);
  } /* check() */

  public String getApplication() {
    return(theApplication);
  } /* getApplication() */

  /** Returns the RCS ID of this class. */
  public String getRCSId() {
    return getClassRCSId();
  } /* getRCSId() */

  /** Returns the RCS ID of this class. */
  public static String getClassRCSId() {
    return("$Id: EciClientParams.java,v 34.8 2007/08/14 13:48:24 jdev Exp $");
  } /* getClassRCSId() */

    // ++++++++++++++++++++++ internal member fields +++++++++++++++
  /** Part of the profile of this service. */
  private String theApplication;
} /* class EciClientParams */
