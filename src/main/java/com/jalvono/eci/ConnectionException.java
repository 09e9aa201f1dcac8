/*
 * Reports a failed or unusable connection with a reason, optional details and an error code. Most
 * constructors also write a trace line through Trace.trcMsg. When built from a cause, it takes
 * over the cause's details if the cause is a DetailedException.
 */
package com.jalvono.eci;

import com.jalvono.share.lang.AbstractDetailedRuntimeException;
import com.jalvono.share.lang.DetailedException;
import com.jalvono.share.trace.Trace;

/**
 * Thrown when a connection fails or cannot be established because it is in error state. The setting
 * of the error state and its cause are available as well.
 *
 */
public class ConnectionException extends AbstractDetailedRuntimeException {

    public ConnectionException(String reason, String details, int errCode) {
        super(reason, details, errCode);
        Trace.trcMsg(this, "ConnectionException(reason=" + reason + ", errCode=" + errCode + ")");
    }

    public ConnectionException(String reason, int errCode) {
        super(reason, errCode);
        Trace.trcMsg(this, "ConnectionException(reason=" + reason + ", errCode=" + errCode + ")");
    }

    /**
     * The cast selects the Throwable constructor, so both overloads share the same details
     * handling.
     */
    public ConnectionException(String reason, Exception e) {
        this(reason, (Throwable) e);
    }

    public ConnectionException(String reason, Throwable e) {
        super(reason, e);
        // Copies the details so they are not lost when another detailed exception is wrapped.
        if (e instanceof DetailedException) {
            this.setDetails(((DetailedException) e).getDetails());
        }
        Trace.trcMsg(this, "ConnectionException(reason=" + reason + ", orgException=" + e + ")");
    }

    public ConnectionException(String reason) {
        super(reason);
        Trace.trcMsg(this, "ConnectionException(reason=" + reason + ")");
    }

    /**
     * This is the only constructor that writes no trace line.
     */
    public ConnectionException() {
        super("Connection failed");
    }

    /**
     * Appends the cause in brackets. For example, it might end with "[java.io.IOException:
     * reset]".
     */
    public String toString() {
        return getCause() == null ? super.toString() : super.toString() + "[" + getCause() + "]";
    }

    /**
     * The error code is the return code kept by the base class.
     */
    public int getErrCode() {
        return getRC();
    }

    /**
     * Returns null when there is no cause or when the cause is an Error rather than an Exception.
     */
    public Exception getOriginalException() {
        return getCause() instanceof Exception ? (Exception) getCause() : null;
    }

    public String getRCSId() {
        return getClassRCSId();
    }

    public static String getClassRCSId() {
        return "$Id: ConnectionException.java,v 34.7 2007/04/17 15:06:53 wendta01 Exp $";
    }
}
