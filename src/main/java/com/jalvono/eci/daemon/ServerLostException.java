package com.jalvono.eci.daemon;

class ServerLostException extends Exception {
	/**
	 * RCS method to return the RCS ID of this class.  This is used to
	 * store version source info in any generated .jar file.
	 */
	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {
		return "$Id: ServerLostException.java,v 34.3 2007/03/05 16:25:14 dev Exp $";
	}

ServerLostException() {
		super();
}

ServerLostException(String reason) {
		super(reason);
}

ServerLostException(String reason, int err) {
		super(reason);
		theErrorcode = err;
}
    
int getErrorCode() {
	return theErrorcode;
}

  /**
   * Stays DaemonConstants.ERR_UNKNOWN unless the constructor taking an error code is used.
   */
  private int theErrorcode = DaemonConstants.ERR_UNKNOWN;

}
