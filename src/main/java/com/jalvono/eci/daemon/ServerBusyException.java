/*
 * A checked exception that carries an int error code. The field initializer runs before each
 * constructor body, so the code stays DaemonConstants.ERR_UNKNOWN unless the three-argument
 * constructor sets one.
 */
package com.jalvono.eci.daemon;

class ServerBusyException extends Exception {
    ServerBusyException() {
    }
    ServerBusyException(String reason) {
	super(reason);
    }
    ServerBusyException(String reason, int err) {
	super(reason);
	theErrorcode = err;
    }
    public String getRCSId() {
	return getClassRCSId();
    }
    public static String getClassRCSId() {
	return "$Id: ServerBusyException.java,v 34.3 2007/03/05 16:25:14 brg Exp $";
    }

    int getErrorCode() {
		return theErrorcode;
	}
    
    private int theErrorcode = DaemonConstants.ERR_UNKNOWN;
}
