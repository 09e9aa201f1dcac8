package com.jalvono.eci;

/**
 * Thrown when the decoding format is undefined or false.
 *
 */
public class DecodingFailedException extends Exception {

    /**
     * Constructor without any parameters
     */
    DecodingFailedException() {
    }

    /**
     * Constructor for the exception.
     *
     * @param sReason exception's reason
     */
    DecodingFailedException(String sReason) {
        // Checked exception with package-private constructors, so only this package creates it;
        // without an explicit code, getErrorCode returns 1.
        super(sReason);
    }

    /**
     * Constructor for the exception. The errorcode is used to determine headerdecoding failures <ul> <li> 1 : decoding
     * failed </li> <li> -1: protocol format encoding invalid (header) </li> <li> -2: finally no decoding format
     * available - connection broken </li> </ul>
     *
     * @param sReason exception's reason
     * @param iErr    error code
     */
    DecodingFailedException(String sReason, int iErr) {
        super(sReason);
        theErrorcode = iErr;
    }

    public String getRCSId() {
        return getClassRCSId();
    }

    public static String getClassRCSId() {
        return "$Id: DecodingFailedException.java,v 34.3 2007/02/05 09:52:26 brg Exp $";
    }

    int getErrorCode() {
        return theErrorcode;
    }

    /**
     * Default 1 is the "decoding failed" code from the constructor docs; -1 and -2 are set only
     * through the two-argument constructor.
     */
    private int theErrorcode = 1;
}
