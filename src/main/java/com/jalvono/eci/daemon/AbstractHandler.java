package com.jalvono.eci.daemon;

import com.jalvono.share.callable.Callable;
import com.jalvono.share.callable.CallableException;
import com.jalvono.share.callable.CallableTypeEnum;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringList;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Abstract class that provides basic functionality for handling requests in the
 * eci daemon.
 * 
 * @see com.jalvono.eci.daemon.EciDaemon
 * @see com.jalvono.eci.daemon.AssignExistingServerHandler
 * @see com.jalvono.eci.daemon.AssignNewServerHandler
 */
abstract class AbstractHandler implements Callable<StringList> {

	// Methods from the Callable interface:

	public String getName() {
		return "AbstractHandler";
	}

	public CallableTypeEnum getType() {
		return CallableTypeEnum.ANY;
	}

	public boolean needsGui() {
		return false;
	}

	public boolean isAsynchronous() {
		return false;
	}

	/**
	 * Every handler is entered through this final method. The context must be an EciDaemon and arg
	 * a HashMap of string arguments, or the cast throws ClassCastException. The method name is not
	 * used.
	 */
	public final StringList call(Object context, String method, Object arg)
			throws CallableException {
		return handleRequest((EciDaemon) context, (HashMap) arg);
	}

	public java.util.concurrent.Callable<StringList> convert(Object context,
			String method, Object arg) {
		// Handlers can only run through call, so this conversion always fails.
		throw new UnsupportedOperationException(
				"Conversion to java.util.concurrent.Callable not supported");
	}

	// End Methods from the Callable interface

	/**
	 * Constructor of AbstractHandler class.
	 */
	AbstractHandler() {
	}

	/**
	 * Main method that process the request.
	 * 
	 * @param parentDaemon
	 *            Reference to the parent EciDaemon.
	 * @param argHashMap
	 *            Hashtable that contains the arguments.
	 * @return StringList that contains the result of processing the request.
	 */

	public abstract StringList handleRequest(EciDaemon parentDaemon,
			HashMap<String, String> argHashMap);

	/**
	 * This method creates StringList that is accepted by the eci client.
	 * 
	 * @param port
	 *            Integer value that is the port number itself.
	 * @param sessionID
	 *            String value that is ID of the associated Axalant server in
	 *            eci daemon.
	 * @param errCode
	 *            Integer value that represents the error code.
	 * @param errMess
	 *            String value that represents the error message.
	 * @return StringList that contains the result of processing the request.
	 * @see com.jalvono.eci.daemon.AssignExistingServerHandler
	 */
	static StringList buildResult(int port, String sessionID, int errCode,
			String errMess) {
		// The result always holds four entries in this order: port, session ID, error code,
		// message. The busy reply in BusyReplyHandler sends the same layout.
		StringList result = new StringArray(4);

		// Add port number
		result.add(String.valueOf(port));
		// Add sessionID
		result.add(sessionID);
		// Add errcode
		result.add(String.valueOf(errCode));
		// errMess must not be null, or indexOf throws. A message containing a newline is
		// URL-encoded so it stays one entry, e.g. "bad\nuser name" becomes "bad%0Auser+name".
		// Messages without a newline are passed on unchanged.
		if (errMess.indexOf('\n') != -1) {
			errMess = URLEncoder.encode(errMess);
		}
		// Add error message
		result.add(errMess);
		return result;
	}

	static StringList buildErrorResult(int errCode, String errMess) {
		// Error results carry NO_PORT and the session ID "0", so no server can be taken from them.
		return buildResult(DaemonConstants.NO_PORT, "0", errCode, errMess);
	}

	static StringList buildErrorResult(String errMess) {
		// Used when there is no specific code; the result reports ERR_UNKNOWN.
		return buildResult(DaemonConstants.NO_PORT, "0", DaemonConstants.ERR_UNKNOWN, errMess);
	}

	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {
		return "$Id: AbstractHandler.java,v 34.8 2007/03/05 16:25:13 brg Exp $";
	}

	// Convenience methods to Trace
	protected void fatalMsg(String sMsg) {
		Trace.fatalMsg(this, sMsg);
	}

	protected void errMsg(String sMsg) {
		Trace.errMsg(this, sMsg);
	}

	protected void warnMsg(String sMsg) {
		Trace.warnMsg(this, sMsg);
	}

	protected void infoMsg(String sMsg) {
		Trace.infoMsg(this, sMsg);
	}

	protected void trcMsg(String sMsg) {
		Trace.trcMsg(this, sMsg);
	}

	protected void dbgMsg(String sMsg) {
		Trace.dbgMsg(this, sMsg);
	}

	protected void enter(String sMethodName, String sParams) {
		Trace.enter(this, sMethodName, sParams);
	}

	protected void leave(String sMethodName, String sValue) {
		Trace.leave(this, sMethodName, sValue);
	}

	protected void leave(String sMethodName, Exception exception) {
		Trace.leave(this, sMethodName, exception);
	}

	protected boolean isTraced() {
		return Trace.isTraced(this);
	}

	protected boolean isDebugged() {
		return Trace.isDebugged(this);
	}

}
