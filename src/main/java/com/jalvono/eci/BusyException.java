package com.jalvono.eci;

/**
 * Thrown to indicate that a connection cannot be established because it is currently in used.
 *
 */
public class BusyException extends RuntimeException {
    public BusyException(String sReason) {
        super(sReason);
    }

    /**
     * Unchecked, so it needs no throws clause. This form uses the fixed message "Connection is
     * busy".
     */
    public BusyException() {
        super("Connection is busy");
    }

    public String getRCSId() {
        return getClassRCSId();
    }

    public static String getClassRCSId() {
        return "$Id: BusyException.java,v 34.3 2007/02/05 09:52:26 brg Exp $";
    }
}
