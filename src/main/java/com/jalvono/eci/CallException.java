package com.jalvono.eci;

import com.jalvono.share.callable.CallableException;
import com.jalvono.share.lang.AbstractDetailedRuntimeException;
import com.jalvono.share.trace.Trace;

/**
 * Signals an ECI call error. When an instance of this class or one of its subclasses is thrown, a
 * return value (<code>rc</code>) must be set. When a <code>CallException</code> or one of its
 * subclasses is transferred to the client, the return value and message are transferred.
 */
public class CallException extends AbstractDetailedRuntimeException {

    public static final char TYPE_INFORMATION = 'I';
    public static final char TYPE_WARNING = 'W';
    public static final char TYPE_ERROR = 'E';

    private char theType = TYPE_ERROR;

    public CallException(String sReason, String sDetails, int iRc, Throwable cause) {
        // Details are passed as null and set after the trace line, so the trace shows the caller's
        // details argument.
        super(sReason, (String) null, iRc, cause);
        Trace.trcMsg(this, "CallException(reason=" + sReason + ", details=" + sDetails + ", rc=" + iRc + ")\n");
        this.setDetails(sDetails);
    }

    // Convenience methods
    public CallException(String sReason, String sDetails, int iRc) {
        this(sReason, sDetails, iRc, null);
    }

    /**
     * Constructors that do not go through the four-argument form write no trace line.
     */
    public CallException(String sReason, int iRc) {
        super(sReason, iRc);
    }

    public CallException(String sReason, String sDetails) {
        // Overloads without a return code pass Integer.MIN_VALUE here and in the
        // details-with-cause form.
        this(sReason, sDetails, Integer.MIN_VALUE);
    }

    public CallException(String sReason) {
        super(sReason);
    }

    public CallException(String sReason, int iRc, Throwable cause) {
        super(sReason, (String) null, iRc, cause);
    }

    public CallException(String sReason, String sDetails, Throwable cause) {
        this(sReason, sDetails, Integer.MIN_VALUE, cause);
    }

    public CallException(String sReason, Throwable cause) {
        super(sReason, cause);
    }

    public CallException() {
        super("Call failed");
    }

    public CallException(CallableException e) {
        // Copies message, details and return code from the CallableException and keeps it as the
        // cause; this is the reverse of AbstractEciCallable.call.
        this(e.getLocalizedMessage(), e.getDetails(), e.getRC(), e);
    }

    @Deprecated
    public char getType() {
        return theType;
    }

    public String getRCSId() {
        return getClassRCSId();
    }

    public static String getClassRCSId() {
        return "$Id: CallException.java,v 34.10 2007/05/11 12:33:58 brg Exp $";
    }
}
