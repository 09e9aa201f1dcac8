package com.jalvono.eci.daemon;

/**
 * Exception class for server property errors
 */

class ServerPropertiesException extends Exception {
	/**
	 * RCS method to return the RCS ID of this class.
	 * This is used to store version source info in 
	 * any generated .jar file.
	 */
	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {
		return "$Id: ServerPropertiesException.java,v 34.3 2007/03/05 16:25:14 dev Exp $";
	}

ServerPropertiesException() {
		super();
}

ServerPropertiesException(String reason) {
		super(reason);
}

ServerPropertiesException(String reason, int err) {
		super(reason);
		theErrorcode = err;
}
    
int getErrorCode() {
	return theErrorcode;
}

  /**
   * Stays DaemonConstants.ERR_UNKNOWN unless the code is passed in; ServerProperties passes 51, 52
   * and 53.
   */
  private int theErrorcode = DaemonConstants.ERR_UNKNOWN;

}
