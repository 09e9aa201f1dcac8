package com.jalvono.eci.daemon;

import com.jalvono.share.trace.Trace;

/**
 * Standard mapping used if no other mapping is configured.
 *
 */
public class DefaultMapping implements UserMapping {

    /**
     * Standard method for reassigning a server.
     *
     * @param   oSp  ServerProperties object, which describes the
     *               current session properties.
     */
    public void map(ServerProperties oSp) {
        // The ServerProperties object is left unchanged, so the session keeps the settings it
        // already has. The only effect of the call is a trace message.
        trcMsg("map called with properties=" + oSp + "\n");
        // Do nothing!
    }

    /**
     * This is a static method used to keep track of RCS version info.
     * @return RCS information id.
     */
    public static String getClassRCSId() {
        return "$Id: DefaultMapping.java,v 34.4 2007/03/05 16:25:14 devuser Exp $";
    }

    /**
     * Returns the RCS version info for the UserMapping.
     *
     * @return id with the RCS version.
     */    
    public String getRCSId() {
        return getClassRCSId();
    }

    /**
     * Prints a message with FATAL status.
     * 
     * @param msg Message to be traced.
     */
    protected void fatalMsg(String msg) {
        // These wrappers pass this to Trace, so output and trace masks apply to DefaultMapping as
        // a class.
        Trace.fatalMsg(this, msg);
    }

    /**
     * Prints a error message.
     * 
     * @param msg Sets a error message to be traced.
     */
    protected void errMsg(String msg) {
        Trace.errMsg(this, msg);
    }

    /**
     * Prints a warning message.
     * 
     * @param msg Sets a warning message to be traced.
     */
    protected void warnMsg(String msg) {
        Trace.warnMsg(this, msg);
    }

    /**
     * Prints an info message.
     * 
     * @param msg Sets an info message to be traced.
     */
    protected void infoMsg(String msg) {
        Trace.infoMsg(this, msg);
    }

    /**
     * Prints a trace message.
     * 
     * @param msg Sets a trace message to be traced.
     */
    protected void trcMsg(String msg) {
        Trace.trcMsg(this, msg);
    }

    /**
     * Prints a debug message.
     * 
     * @param msg Sets a debugger message to be traced.
     */
    protected void dbgMsg(String msg) {
        Trace.dbgMsg(this, msg);
    }

    /**
     * Prints an enter message.
     * 
     * @param methodName Sets the name of the entering method.
     * @param message trace message to be printed
     */
    protected void enter(String methodName, String message) {
        Trace.enter(this, methodName, message);
    }

    /**
     * Prints a leave message.
     * 
     * @param methodName Sets the name of the leaving method.
     * @param message trace message to be printed
     */
    protected void leave(String methodName, String message) {
        Trace.leave(this, methodName, message);
    }

    /**
     * Prints a leave message in case of an Exception.
     * 
     * @param methodName Sets the name of the leaving method.
     * @param e Exception object to be traced.
     */
    protected void leave(String methodName, Exception e) {
        Trace.leave(this, methodName, e);
    }

    /**
     * Returns true if traces are enable for this class.
     * 
     * @return true if traces are enable for this class.
     */
    protected boolean isTraced() {
        return Trace.isTraced(this);
    }

    /**
     * Returns true if debugger is enable for this class.
     * 
     * @return true if debugger is enable for this class.
     */
    protected boolean isDebugged() {
        return Trace.isDebugged(this);
    }
}
