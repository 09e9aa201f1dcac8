/*
 * Keeps one client session to a server that runs named functions. Arguments are packed into
 * EciParBuffer/EciPar objects and sent through a protocol handler built from EciConParams; the
 * reply is returned or turned into a CallException or ConnectionException. Opening runs init: it
 * clones the parameters, applies the encoding and timeouts, creates the handler, checks the
 * password, reads the user info and tells the server the client encoding. The call overloads,
 * execute and the message and default helpers all pass through the synchronized callServer.
 * callServer uses an optional result cache, notifies listeners before and after the call, and
 * closes the connection on connection-level failures. Server messages and defaults are cached per
 * connection, and a handler that is not thread safe ties calls and closing to the thread that ran
 * init.
 */
package com.jalvono.eci;

import com.jalvono.share.concurrent.QueuedExecutor;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringIterator;
import com.jalvono.share.util.StringList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The connection state lives in the fields at the end of the class; theValidFlag marks a usable
 * connection, is raised by init and is cleared only at the end of close(boolean).
 */
public class EciCon implements EciConnection {

	/**
	 * Private clone made in init; getParams hands out a further clone rather than this object,
	 * while setEncoding, setPassword and adoptAuth write into it.
	 */
	private EciConParams theParams;

	// constructors
	/**
	 * default constructor for synchronous messaging.
	 */
	public EciCon() {
	}
	/**
	 * Simple tcp/ip constructor.
	 *
	 * @param conType
	 *            the type of connection protocol
	 * @param node
	 *            the node to connect to
	 * @param resource
	 *            the tcp/ip port or system resource number etc., depending on
	 *            the protocol
	 * @param partner
	 *            the user name
	 * @param id
	 *            the password
	 *
	 */
	public EciCon(ConTypeEnum conType, String node, String resource,
			String partner, String id) throws ConnectionException {
		// Delegates to the timeout constructor with the TIMEOUT_CONN and TIMEOUT_CALL defaults, so
		// the connection is opened at once.
		this(new EciConParams(conType, node, resource, partner, id), EciConstants.TIMEOUT_CONN,
				EciConstants.TIMEOUT_CALL);
	}
	/**
	 * Create a connection with the given parameters.
	 *
	 * @param params
	 *            the parameters for the new connection
	 */
	public EciCon(EciConParams params) throws ConnectionException {
		// Connects with whatever timeouts params already carries; a new instance is not connected,
		// so connect's Already connected check cannot fire here.
		connect(params);
	}
	/**
	 * Create a connection with the given parameters and timeouts.
	 *
	 * @param params
	 *            the parameters for the new connection
	 * @param timeoutConn
	 *            timeout period [ms] until connection is established
	 * @param timeoutCall
	 *            timeout period [ms] for calls
	 */
	public EciCon(EciConParams params, int timeoutConn, int timeoutCall)
			throws ConnectionException {
		// The timeouts are written into the caller's params object before connect clones it, so
		// the caller sees the changed values afterwards.
		params.setConnTimeout(timeoutConn);
		params.setCallTimeout(timeoutCall);
		connect(params);
	}
	/**
	 * Create a new connection with the parameters of another connection.
	 *
	 * @param anotherCon
	 *            other (valid) connection
	 * @throws ConnectionException
	 *             if connection can not be established or other is not valid
	 */
	public EciCon(EciCon anotherCon) throws ConnectionException {
		// Goes through connect(EciConnection), which copies the other connection's parameters and
		// then notifies that connection's listeners of the clone.
		connect(anotherCon);
	}
	/**
	 * Creates a connection on an existing protocol handler.
	 *
	 * @param params
	 *            connection properties
	 * @param handler
	 *            protocol handler to use
	 */
	public EciCon(EciConParams params, EciProtocolHandler handler) {
		// Attaches an existing handler without opening anything: no password check, no user info
		// read and no server encoding, only the local settings from initOptions.
		this.init(params, handler);
	}
	/**
	 * Opens through init; on a live connection it throws instead of replacing the handler.
	 */
	public void connect(EciConParams params) throws ConnectionException {
		if (isConnected()) {
			throw new ConnectionException("Already connected");
		}
		init(params);
	}
	/**
	 * Checks run in this order: this connection must be closed, the source must be a different
	 * object, and the source must still be connected; all work is then done on the copy returned
	 * by getParams.
	 */
	public void connect(EciConnection anotherCon) throws ConnectionException {
		if (isConnected()) {
			throw new ConnectionException("Already connected");
		}
		if (anotherCon == this) {
			throw new ConnectionException("Source connection is the same instance");
		}
		if (!anotherCon.isConnected()) {
			throw new ConnectionException("Source connection no longer valid");
		}
		EciConParams params = anotherCon.getParams();
		// A connect timeout of 0 is passed on to init, and the call timeout is the source's
		// current value rather than the one in its parameters.
		params.setConnTimeout(0);
		params.setCallTimeout(anotherCon.getTimeout());
		init(params);
		// Reached only if init succeeded, so the source's listeners hear nothing about a failed
		// clone; fireCloned casts the source to EciCon, so the source must be one.
		fireCloned(anotherCon);
	}
	/**
	 * Returns a readable, printable connection tag for logging purposes. The
	 * format of the tag is
	 * <em>className@hash[node/user]</em>
	 */
	@Override
	public String toString() {
		// For node node1 and user user1 this gives something like EciCon@1b6d3586[node1/user1].
		return super.toString() + "[" + getUserTag() + "]";
	}
	/**
	 * Set the timeout period of the connection.
	 *
	 * @param timeout
	 *            timeout in milliseconds
	 */
	public void setTimeout(int timeout) {
		// The value is kept even while there is no handler and is forwarded once one exists; init
		// calls this again after creating the handler so the handler receives it.
		enter("setTimeout", "timeout=" + timeout);
		theTimeout = timeout;
		if (eciHandler != null) {
			eciHandler.setTimeout(timeout);
		}
		leave("setTimeout", "");
	}
	public int getTimeout() {
		return theTimeout;
	}
	/**
	 * Set the default encoding for new connections.
	 */
	public static void setDefaultEncoding(String enc)
			throws UnsupportedEncodingException {
		Trace.enter(EciCon.class, "setDefaultEncoding", "enc=" + enc);
		// null or the word Default in any case maps to the JVM file.encoding property. The test
		// encoding that follows makes an unknown charset fail before the static field is changed.
		if ((enc == null) || enc.equalsIgnoreCase(DEFAULT_ENCODING)) {
			enc = getDefaultSystemEncoding();
		}
		// throws UnsupportedEncodingException if encoding is invalid
		EciEncode.eci_uuencode("test", enc);
		// Static, so it applies to every connection whose own encoding is null (see getEncoding)
		// and to connections that pass null to setEncoding.
		theDefaultEncoding = enc;
		Trace.leave(EciCon.class, "setDefaultEncoding", "enc=" + theDefaultEncoding);
	}
	public static String getDefaultEncoding() {
		return theDefaultEncoding;
	}
	public static String getDefaultSystemEncoding() {
		return System.getProperty(PROP_DEFAULT_FILEENCODING);
	}
	/**
	 * Set the encoding for the connection. The server is changed to this
	 * encoding as well.
	 *
	 * @throws UnsupportedEncodingException
	 *             if the new encoding is not supported by the bytecode provider
	 */
	public void setEncoding(String enc) throws UnsupportedEncodingException {
		setEncoding(enc, true);
	}
	/**
	 * bServer false is used when the value came from the server itself, so it is not sent back by
	 * eci_set_enc.
	 */
	protected void setEncoding(String enc, boolean bServer)
			throws UnsupportedEncodingException {
		enter("setEncoding", "enc=" + enc);
		// The null substitution happens before the validity check, so an invalid static default is
		// rejected as well.
		if (enc == null) {
			enc = getDefaultEncoding();
		}
		if (!EciEncode.isValidEncoding(enc)) {
			throw new UnsupportedEncodingException("Unsupported encoding "
					+ enc);
		}
		theEncoding = enc;
		// While init runs, eciHandler is still null here, so only the field and the parameter copy
		// change and the server is told later by init.
		theParams.setEncoding(theEncoding);
		if (eciHandler != null) {
			if (bServer) {
				setServerEncoding(theEncoding);
			}
			// Reads the field again after setServerEncoding. If the server refused the encoding
			// and setServerEncoding fell back to the server's own encoding through
			// setEncoding(enc, false), the handler gets that fallback.
			eciHandler.setEncoding(theEncoding);
		}
		leave("setEncoding", "enc=" + theEncoding);
	}
	public String getEncoding() {
		// A connection whose encoding was never set follows later changes of the static default.
		return (theEncoding != null ? theEncoding : theDefaultEncoding);
	}
	/**
	 * Get a server side message.
	 *
	 * @param name
	 *            the message name, e.g. "X-eci-500"
	 * @return the message text. If the messages could not be accessed an empty
	 *         string will be returned
	 */
	public String getMessage(String name) throws ConnectionException {
		return getMessage(name, "");
	}
	/**
	 * Get a server side message with a single argument.
	 *
	 * @param name
	 *            the message name, e.g. "X-eci-500"
	 * @param arg
	 *            the message argument
	 * @return the message text. If the messages could not be accessed an empty
	 *         string will be returned
	 */
	public String getMessage(String name, String arg)
			throws ConnectionException {
		// A single argument replaces only the first %s of the message.
		return getMessage(name, new StringArray(arg));
	}
	/**
	 * Get a server side message with arguments. If there are less arguments
	 * than variables in the message the remaining variables are left
	 * unsubstituted (possibly causing problems on thrown exceptions), if there
	 * are more arguments than variables they will be ignored without warning
	 * (DANGER: potential source of serious problems).
	 *
	 * @param name
	 *            the message name, e.g. "error.modify.uniquqe"
	 * @param args
	 *            the n message arguments to plug in the message
	 * @return the message text. If the messages could not be accessed an empty
	 *         string will be returned
	 */
	public String getMessage(String name, StringList args)
			throws ConnectionException {
		// Texts are cached per name, failures included: a CallException caches an empty string, so
		// the server is asked once per name until clearMessageCache. Any other exception leaves
		// nothing cached.
		String sMsg = null;
		// The lookup and the store take the lock separately, so two threads may both fetch the
		// same name; the later put then replaces the earlier one.
		synchronized (theMessages) {
			sMsg = theMessages.get(name);
		}
		if (sMsg == null) {
			try {
				EciParBuffer par = new EciParBuffer();
				par.addNew("bat");
				par.addNew(name);
				par.addNew("");
				sMsg = call("eci_get_mes", new EciPar(par)).get(1);
			} catch (CallException e) {
				sMsg = "";
			}
			synchronized (theMessages) {
				theMessages.put(name, sMsg);
			}
		}

		// Each pass copies the text before the next %s, then the next argument, then cuts the
		// message after that %s. Example: 'File %s not in %s' with the single argument a.txt gives
		// 'File a.txt not in %s'. Text from an argument lands in buf and is never scanned for %s
		// again.
		StringBuffer buf = new StringBuffer(200);
		int iPos = 0;
		// hasNext is tested first, so once the arguments run out indexOf is not called again and
		// the remaining text is appended as is.
		for (StringIterator it = args.stringIterator();
			it.hasNext()
							&& (-1
									!= (iPos = sMsg.indexOf("%s")));
			sMsg = sMsg.substring(iPos + 2)) {
			buf.append(sMsg.substring(0, iPos));
			buf.append(it.nextString());
		}
		buf.append(sMsg);
		sMsg = buf.toString();
		return sMsg;
	}
	/**
	 * Get an ECI user message.
	 *
	 * @param eciErrCode
	 *            The error code
	 * @return The message text
	 */
	public String getMessage(int eciErrCode) {
		// Example: 7 becomes ECI-007, which is then looked up and cached like any other message
		// name.
		return getMessage(getErrorMessageName(eciErrCode));
	}
	/**
	 * Pads to three digits: 7 gives ECI-007, 42 gives ECI-042, 123 gives ECI-123. Longer numbers
	 * are kept whole.
	 */
	public static String getErrorMessageName(int errorNumber) {
		String number = null;
		if (errorNumber < 10) {
			number = "00" + errorNumber;
		} else if (errorNumber < 100) {
			number = "0" + errorNumber;
		} else {
			number = String.valueOf(errorNumber);
		}
		return "ECI-" + number;
	}
	/**
	 * Get an ECI user message from the server.
	 *
	 * @param errorNumber
	 *            The error code
	 * @return The result of the message call
	 */
	public EciPar getErrorMessage(String errorNumber) {
		// Unlike getMessage this is not cached. It sends the prefix and the number as separate
		// fields and returns the raw reply parameters.
		EciParBuffer par = new EciParBuffer();
		par.addNew("bat");
		par.addNew("ECI-");
		par.addNew(errorNumber);
		return call("eci_get_mes", new EciPar(par));
	}
	/**
	 * Same three-digit padding as getErrorMessageName, without the prefix.
	 */
	public EciPar getErrorMessage(int errorNumber) {
		if (errorNumber < 10) {
			return getErrorMessage("00" + errorNumber);
		}
		if (errorNumber < 100) {
			return getErrorMessage("0" + errorNumber);
		}
		return getErrorMessage("" + errorNumber);
	}
	/**
	 * Clear the message cache.
	 */
	public void clearMessageCache() {
		if (theMessages != null) {
			theMessages.clear();
		}
	}
	/**
	 * Clear the defaults cache.
	 */
	public void clearDefaultsCache() {
		// theDefaults is created lazily by getCachedDefault, so it can still be null here.
		if (theDefaults != null) {
			theDefaults.clear();
		}
	}
	/**
	 * Get a copy of the current connection parameters.
	 */
	public EciConParams getParams() {
		// Callers work on a clone, so changes they make to the returned object do not reach this
		// connection through that reference.
		return (EciConParams) theParams.clone();
	}
	public String getUser() {
		return theUser;
	}
	public String getUserId() {
		return theUserId;
	}
	public String getGroup() {
		return theGroup;
	}
	public String getGroupId() {
		return theGroupId;
	}
	public boolean isManagerUser() {
		return theManagerFlag;
	}
	/**
	 * Check the connection.
	 */
	public void check() throws ConnectionException {
		// Probes the connection with a user info round trip; only a ConnectionException passes
		// through unchanged, and every other failure is logged and wrapped as Connection died
		// without closing here.
		enter("check", "");
		try {
			getUserInfo();
		} catch (ConnectionException e) {
			throw e; // already logged and closed
		} catch (Exception e) {
			errMsg("Connection check failed: " + e + "\n");
			Trace.printStackTrace(this, e);
			throw new ConnectionException("Connection died", e);
		}
		leave("check", "");
	}
	/**
	 * Closes the connection permanently.
	 *
	 * @throws ConnectionException
	 *             if the shutdown is not permitted
	 */
	public void close() throws ConnectionException {
		// A non-final close: listeners get closing first and can stop it by throwing
		// ConnectionException, and a failed server shutdown is reported as an exception while the
		// connection stays valid.
		close(false);
	}
	/**
	 * Get the last window command issued.
	 */
	public int getLastWinCmd() {
		return theLastWinCmd;
	}
	/**
	 * Set a data cache for repeated calls.
	 */
	public void setCache(EciCache cache) {
		// The old cache is cleared when it is replaced, also when it is replaced by null; setting
		// the same cache again keeps its contents.
		if ((theCache != cache) && (theCache != null)) {
			theCache.clear();
		}
		theCache = cache;
	}
	/**
	 * Get the current cache object.
	 */
	public EciCache getCache() {
		return theCache;
	}
	/**
	 * Return a meaningful, readable tag for the connection.
	 *
	 * @return the node name
	 */
	public String getTag() {
		return theParams.getNode();
	}
	/**
	 * Return a meaningful, readable tag for the connection.
	 *
	 * @return the node name/user name
	 */
	public String getUserTag() {
		return (theParams.getNode() + '/' + theParams.getUser());
	}
	/**
	 * Send a window command to the server window.
	 *
	 * @param iCmd
	 *            command identifier (0 to 5)
	 */
	public int winCmd(int iCmd) throws IllegalArgumentException {
		// Maps the six EciConstants window codes to the three-letter commands; any other value
		// throws before anything is sent. The command goes straight to the handler rather than
		// through callServer, so there is no cache lookup, listener event, thread check or
		// validity check.
		String sCommand = null;
		int iRc = 0;
		switch (iCmd) {
		case EciConstants.WIN_POP:
			sCommand = "POP"; // pop to top
			break;
		case EciConstants.WIN_ICO:
			sCommand = "ICO";
			break;
		case EciConstants.WIN_RST:
			sCommand = "RST";
			break;
		case EciConstants.WIN_MAX:
			sCommand = "MAX";
			break;
		case EciConstants.WIN_MIN:
			sCommand = "MIN";
			break;
		case EciConstants.WIN_LOW:
			sCommand = "LOW";
			break;
		default:
			throw new IllegalArgumentException("Unknown window command");
		}
		dbgMsg("Sending window command '" + sCommand + "'\n");
		iRc = eciHandler.eciWin(sCommand);
		// Recorded only when eciWin returned normally, whatever code it returned.
		theLastWinCmd = iCmd;
		return iRc;
	}
	/**
	 * Calls a server function without parameters.
	 *
	 * @param sFuncName
	 *            server function name
	 * @return the result of the call
	 */
	public EciPar call(String sFuncName) throws CallException,
			InterruptedCallException, ConnectionException {
		// An empty EciPar has zero parameters, which makes callServer trace only the function
		// name.
		return call(sFuncName, new EciPar());
	}
	/**
	 * Calls a server function.
	 *
	 * @param sFuncName
	 *            server function name
	 * @param sArg
	 *            input parameter
	 * @return the result of the call
	 */
	public EciPar call(String sFuncName, String sArg) throws CallException,
			InterruptedCallException, ConnectionException {
		// Builds a one-argument buffer with the same add/end pattern used by the other requests in
		// this class.
		EciParBuffer oInPar = new EciParBuffer();
		oInPar.add(sArg);
		oInPar.end();
		return call(sFuncName, new EciPar(oInPar));
	}
	/**
	 * Calls a server function.
	 *
	 * @param sFuncName
	 *            server function name
	 * @param oInParBuffer
	 *            input parameter buffer
	 * @return the result of the call
	 */
	public EciPar call(String sFuncName, EciParBuffer oInParBuffer)
			throws CallException, InterruptedCallException,
			ConnectionException {
		return call(sFuncName, new EciPar(oInParBuffer));
	}
	/**
	 * Calls a server function.
	 *
	 * @param sFuncName
	 *            server function name
	 * @param oInPar
	 *            input parameters
	 * @return the result of the call
	 */
	public EciPar call(String sFuncName, EciPar oInPar) throws CallException,
			InterruptedCallException, ConnectionException {
		// Every call overload ends here, so caching, listener events and error mapping apply to
		// each of them.
		return callServer(sFuncName, oInPar);
	}
	/**
	 * Call a named function on the server.
	 *
	 * @param sFuncName
	 *            the name of the server function to call
	 * @param oInPar
	 *            a par buffer with the function parameters
	 * @throws ConnectionException
	 */
	protected synchronized EciPar callServer(String sFuncName, EciPar oInPar)
			throws CallException, InterruptedCallException,
			ConnectionException {

		// synchronized on the connection, so one call runs at a time per instance; close, disable
		// and enable use the same monitor. With tracing on, the input is logged in full unless it
		// has no parameters.
		if (isTraced()) {
			if (oInPar.getParNum() == 0) {
				enter("call", sFuncName); // quick log
			} else {
				enter("call", (sFuncName + "\n" + oInPar));
			}
		} else {
			infoMsg("Entering " + sFuncName);
		}
		// Listeners hear about the call before the thread and validity checks, so a rejected call
		// still produces beginCall followed by an endCall that carries the exception.
		fireBeginCall(sFuncName, oInPar);

		EciPar oRetPar = null;
		EciPacket oPacket = null;
		// With a handler that is not thread safe, only the thread that ran init may call; any
		// other thread gets Illegal thread without the connection being closed.
		checkCallThread(sFuncName);
		// This throwException overload also calls close(true), which finds the connection already
		// invalid and only traces.
		if (!theValidFlag) {
			throwException(sFuncName, new ConnectionException("Connection died"));
		}
		if (oInPar == null) {
			throwException(sFuncName, new CallException("Input parameter is null"));
		}
		String sRet = null;
		// A cache hit skips the server; sRet is set to the function name so the code below treats
		// the hit like a normal reply.
		if (theCache != null
				&& null != (oRetPar = theCache.get(sFuncName, oInPar))) {
			sRet = sFuncName;
		} else {
			boolean bAgainFlag = false;
			boolean reconnecting = false;
			// The loop repeats only when bAgainFlag is set: after a reply that belonged to an
			// earlier timed-out call, or after a successful reconnect.
			do {
				try {
					oPacket = eciHandler.call(sFuncName, oInPar);

					if (isDebugged()) {
						dbgMsg("Socket call returned with " + oPacket);
					}
					sRet = oPacket.getFunction();
					oRetPar = oPacket.getPar();
					// While theInterruptedCalls is positive, a packet is taken as the late reply
					// of a timed-out call: the counter drops by one and the handler call is
					// repeated. Example: with two pending timeouts, the first two packets are
					// discarded and the third is kept.
					if (bAgainFlag = theInterruptedCalls > 0) {
						trcMsg("Ignoring result from interrupted call\n");
						--theInterruptedCalls;
					}
				} catch (InterruptedIOException ioe) {
					++theInterruptedCalls;
					trcMsg("Call interrupted, pending calls are now "
							+ theInterruptedCalls + "\n");
					Trace.printStackTrace(this, ioe);
					throwException(sFuncName, new InterruptedCallException("Call timed out"));
				} catch (UTFDataFormatException oUdfe) {
					warnMsg("Caught " + oUdfe + " while waiting for answer\n");
					throwException(sFuncName, new ConnectionException("Call failed", oUdfe));
				} catch (UnsupportedEncodingException oUee) {
					warnMsg("Caught " + oUee + " while waiting for answer\n");
					throwException(sFuncName, new ConnectionException("Call failed", oUee));
				} catch (IOException iox) {
					warnMsg("Caught " + iox + " while waiting for answer\n");
					Trace.printStackTrace(this, iox);
					// theReconnectingFlag silences the listener events and blocks a nested
					// reconnect while reconnect runs.
					if (!isClosing() && !isReconnecting()) {
						theReconnectingFlag = reconnecting = true;
						if (bAgainFlag = reconnect(iox)) {
							theInterruptedCalls = 0;
							fireReconnected();
						}
						theReconnectingFlag = reconnecting = false;
					} else {
						bAgainFlag = false;
					}
					if (!bAgainFlag) {
						throwException(sFuncName, new ConnectionException("Call failed", iox));
					}
				} catch (CallException ce) {
					throwException(sFuncName, ce);
				} catch (Exception ex) {
					Trace.printStackTrace(this, ex);
					throwException(sFuncName, new ConnectionException("Call failed", ex));
				}
			} while (bAgainFlag);
			if (reconnecting) theReconnectingFlag = false;
			// Only replies named like the called function are cached, so an eci_error reply is
			// never stored.
			if (theCache != null && sRet.equals(sFuncName)) {
				theCache.put(sFuncName, oInPar, oRetPar);
			}
		}
		// Failures come back as a reply named eci_error. After the value returned by get(1), the
		// next two values are the message and the return code; a non-empty parameter 2 replaces
		// the message as the details.
		if (sRet.equals("eci_error")) {
			oRetPar.get(1);
			String sMessage = oRetPar.get(); // general message EDB-100 etc.
			String sWinRc = oRetPar.get();
			String sDetails = sMessage;
			if (oRetPar.getParNum() >= 2) {
				String sAnswMsg = oRetPar.get(2);
				if (sAnswMsg != null && sAnswMsg.length() > 0) {
					sDetails = sAnswMsg;
				}
			}

			// A return code that is not a number is reported as Integer.MIN_VALUE; both paths
			// throw without closing the connection.
			try {
				throwException(sFuncName, new CallException(sMessage, sDetails, Integer
						.parseInt(sWinRc)));
			} catch (NumberFormatException nfe) {
				throwException(sFuncName, new CallException(sMessage, sDetails, Integer.MIN_VALUE));
			}
		}
		// Cache hits also reach this point, so listeners see them like server replies.
		fireEndCall(sRet, oRetPar);
		if (isTraced()) {
			leave(("call to " + sFuncName), ("with\n" + oRetPar));
		} else {
			infoMsg("Leaving call to " + sFuncName);
		}
		// Positions the reply at parameter 1 for the caller, after the trace output and the error
		// check above have read from it.
		oRetPar.set(1);
		return oRetPar;
	}
	/**
	 * Runs the call asynchronously through ServerEciCallable, which forwards to call and so still
	 * takes the callServer monitor.
	 */
	public EciCallableResult execute(String funcName, EciPar inPar) {
		return execute(funcName, inPar, new ServerEciCallable());
	}
	public EciCallableResult execute(String funcName, EciPar inPar,
			EciCallable call) {
		boolean isTraced = Trace.isTraced(this);
		if (isTraced)
			enter("execute", "function=" + funcName + ", par=\n" + inPar);
		// One QueuedExecutor per connection, created on first use; close interrupts its thread and
		// drops it. If the executor rejects the task, null is returned instead of a result.
		if (theExecutor == null) {
			theExecutor = new QueuedExecutor();
		}
		EciCallableResult result = new EciCallableResult();
		Runnable command = result.setter(call, this, funcName,
				inPar);
		trcMsg("Executing " + command + "\n");
		try {
			theExecutor.execute(command);
		} catch (Throwable t) {
			errMsg("Caught " + t + " while executing " + command
					+ "\n");
			Trace.printStackTrace(this, t);
			result = null;
		}
		if (isTraced)
			leave("execute", "result=" + result);
		return result;
	}
	/**
	 * Listeners can be added only while the list exists: initOptions creates it and dispose drops
	 * it; otherwise IllegalStateException.
	 */
	public void addListener(EciServerConListener listener)
			throws IllegalArgumentException, IllegalStateException {
		if (theListeners != null) {
			theListeners.add(listener);
		} else {
			throw new IllegalStateException("Connection invalid\n");
		}
	}
	/**
	 * Without a list the call silently does nothing.
	 */
	public void removeListener(EciServerConListener listener)
			throws IllegalArgumentException {
		if (theListeners != null) {
			theListeners.remove(listener);
		}
	}
	/**
	 * On a live connection that is not closing, dispose delegates to close(true). close calls
	 * dispose again with theClosingFlag set, so that second pass takes the cleanup branch and
	 * drops the cache, the message and default caches and the listener list. Errors from close are
	 * only traced.
	 */
	public void dispose() {
		try {
			if (isConnected() && !(isClosing())) {
				close(true);
			} else {
				setCache(null);
				clearMessageCache();
				clearDefaultsCache();
				if (theListeners != null) {
					theListeners.clear();
					theListeners = null;
				}
			}
		} catch (ConnectionException cex) {
			trcMsg(cex.toString());
		}
	}
	// Thread-related
	/**
	 * Get the controlling thread of the connection. If <code>null</code> then
	 * any thread may be calling this connection.
	 */
	public Thread getThread() {
		// Set by init(EciConParams): null for a thread-safe handler, otherwise the thread that
		// connected.
		return ourThread;
	}
	public String getDefaultAsString(String name, boolean cacheIt)
			throws CallException {
		return getDefault(name, cacheIt).getValue();
	}
	/**
	 * Returns the given fallback when the read fails with a CallException, which is traced.
	 */
	public String getDefaultAsString(String name, String value, boolean cacheIt) {
		String result = value;
		try {
			result = getDefaultAsString(name, cacheIt);
		} catch (CallException ce) {
			trcMsg("Default " + name + " not found, defaulting to '" + value
					+ "'\n");
		}
		return result;
	}
	/**
	 * Creates the synchronized cache map on first use. A stored CallException is rethrown, so a
	 * missing default is asked from the server only once until clearDefaultsCache.
	 */
	private synchronized EciDefault getCachedDefault(String name) {
		if (theDefaults == null) {
			theDefaults = Collections.synchronizedMap(new HashMap<String, Object>());
		}
		Object cachedValue = theDefaults.get(name);
		// Attention: when cached value is null we'll not detect this!
		if (cachedValue instanceof CallException) {
			CallException e = (CallException) cachedValue;
			trcMsg("Could not read default " + name + ": " + e + "\n");
			// The same exception object is thrown each time, so its stack trace stays that of the
			// first failure.
			throw e;
		}
		return (EciDefault) cachedValue;
	}
	public Object getDefault(String name, String type, boolean cacheIt)
			throws CallException, IllegalArgumentException {
		EciDefault aDefault = null;
		if (cacheIt) {
			aDefault = getCachedDefault(name);
		}
		if (aDefault == null) {
			EciParBuffer inPar = new EciParBuffer();
			inPar.add(name);
			inPar.addNew(type);
			inPar.end();
			try {
				EciPar par = call("eci_rea_dfv", inPar);
				String strValue = par.get(1);
				aDefault = new EciDefault(name, strValue, type.charAt(0));
				if (cacheIt) {
					// The key is the name alone, so this method and getDefault(String, boolean)
					// share entries whatever type was requested.
					theDefaults.put(name, aDefault);
				}
			} catch (CallException e) {
				trcMsg("Could not read default " + name + '/' + type + ": "
						+ e + "\n");
				if (cacheIt) {
					theDefaults.put(name, e);
				}
				throw e;
			}
		}
		String strValue = aDefault.getValue();
		Object value = null;
		try {
			// The requested type is used here, not the type stored in a cached EciDefault.
			switch (type.charAt(0)) {
			case ('F'):
				value = Double.valueOf(strValue);
				break;
			case ('I'):
				value = Integer.valueOf(strValue);
				break;
			case ('S'):
				value = strValue;
				break;
			default:
				throw new IllegalArgumentException("Unknown default type "
						+ type);
			}
		} catch (NumberFormatException e) {
			errMsg("Unable to parse default value " + strValue + " as type "
					+ type + "\n");
			value = null;
		}
		return value;
	}
	/**
	 * Sends name, type letter and value to eci_add_dfv; the local defaults cache is not touched,
	 * so a value cached earlier is still returned until clearDefaultsCache.
	 */
	public void setDefault(EciDefault eciDef) throws ConnectionException,
			CallException {
		enter("setDefault", "default=" + eciDef.toString());

		try {
			EciParBuffer inPar = new EciParBuffer();
			inPar.addNew(eciDef.getName());
			inPar.addNew(String.valueOf(eciDef.getType()));
			inPar.addNew(eciDef.getValue());
			call("eci_add_dfv",inPar);
		} catch (CallException ce) {
			errMsg("Could not add default " + eciDef + ": " + ce);
			leave("setDefault", ce);
			throw ce;
		}
		leave("setDefault", "");
	}
	public EciDefault getDefault(String name, boolean cacheIt)
			throws ConnectionException, CallException {
		EciDefault aDefault = null;
		if (cacheIt) {
			aDefault = getCachedDefault(name);
		}
		if (aDefault == null) {
			EciParBuffer inPar = new EciParBuffer();
			inPar.add(name);
			inPar.end();
			try {
                // Untyped read: the next two values of the reply are the value and its type, and
                // the first character of the type string becomes the EciDefault type.
                EciPar par = call("eci_get_dfv", inPar);
				String strValue = par.get();
				char cType = par.get().charAt(0);
				aDefault = new EciDefault(name, strValue, cType);
				if (cacheIt) {
					theDefaults.put(name, aDefault);
				}
			} catch (CallException e) {
				trcMsg("Could not read default " + name + ": " + e);
				if (cacheIt) {
					theDefaults.put(name, e);
				}
				throw e;
			}
		}
		return aDefault;
	}
	/**
	 * Keeps only the text before the first comma, trimmed: GER, ENG gives GER. A missing default
	 * gives null.
	 */
	protected String getLanguageDefault(String name) {
		String language = null;
		try {
			language = (String) getDefault(name, "S", true);
			int pos = language.indexOf(',');
			if (pos != -1) {
				language = language.substring(0, pos).trim();
			}
		} catch (CallException en) {
			trcMsg("Language default " + name + " not found\n");
		}
		return language;
	}
	/**
	 * Falls back from LANGUAGE to LANGUAGE_SYSTEM, which can also give null.
	 */
	public String getLanguage() {
		String sLanguage = getLanguageDefault("LANGUAGE");
		if (sLanguage == null)
			sLanguage = getSystemLanguage();
		return sLanguage;
	}
	public String getUserLanguage() {
		// The chain is LANGUAGE_USERDATA, then LANGUAGE, then LANGUAGE_SYSTEM.
		String language = getLanguageDefault("LANGUAGE_USERDATA");
		if (language == null) {
			language = getLanguage();
		}
		return language;
	}
	public String getSystemLanguage() {
		return getLanguageDefault("LANGUAGE_SYSTEM");
	}
	public String getDefaultLanguage() {
		return getLanguageDefault("LANGUAGE_DEFAULT");
	}
	/**
	 * Reads DATEFORMAT_ plus the language, for example DATEFORMAT_ENG. ENG is used when no
	 * language is known, and the fixed pattern D.M.Y H:M:S when the default is missing.
	 */
	public String getDateFormat() {
		String sLng = getUserLanguage();
		if (sLng == null) {
			sLng = "ENG";
		}
		String format = getDateFormat(sLng);
		if (format == null) {
			format = "D.M.Y H:M:S";
		}
		return format;
	}
	public String getDateFormat(String lng) {
		String result = null;
		String defaultName = "DATEFORMAT_" + lng;
		try {
			result = (String) getDefault(defaultName, "S", true);
		} catch (CallException ce) {
			trcMsg("DateFormat default " + defaultName + " not found\n");
		}
		return result;
	}
	public boolean isEncodedLanguage(String lngShortcut)
			throws IllegalArgumentException {
		return (getLanguageEncoding(lngShortcut) != null);
	}
	/**
	 * Language descriptions come from the lazily built DtvLanguageManager; an unknown shortcut
	 * throws instead of yielding null, so isEncodedLanguage throws as well.
	 */
	protected String getLanguageEncoding(String lngShortcut)
			throws IllegalArgumentException {
		DtvLanguageManager.LanguageDesc ld = getLanguageMan().getLanguageDesc(lngShortcut);
		if (ld == null) {
			throw new IllegalArgumentException("Unknown language "
					+ lngShortcut);
		}
		return ld.getEncoding();
	}
	protected boolean isEncodedField(String field) {
		return (getFieldEncoding(field) != null);
	}
	/**
	 * A multilingual field ends in an underscore and a three-letter language code. For NAME_GER
	 * the character four from the end is '_', so GER is looked up. Names of four characters or
	 * fewer, or without the underscore there, give null; a matching name with an unknown code
	 * throws.
	 */
	protected String getFieldEncoding(String field)
			throws IllegalArgumentException {
		String enc = null;
		if ((field.length() > 4)
				&& (field.charAt(field.length() - 4) == '_')) {
			enc = getLanguageEncoding(field.substring(field.length() - 3));
		}
		return enc;
	}
	/**
	 * Only languages whose encoding is spelled UTF8 or UTF-8 are converted, with the connection
	 * encoding as the other side. Any other language encoding throws
	 * UnsupportedOperationException, and fields that are not multilingual pass through unchanged.
	 */
	public String decodeValue(String multiLanguageField, String fieldValue) {
		String result = fieldValue;
		String lngEnc = getFieldEncoding(multiLanguageField);
		if (lngEnc != null) {
			if (lngEnc.equals(LNG_ENC_UTF8) || lngEnc.equals(LNG_ENC_UTF_8)) {
				result = EciEncode.decodeUTF(fieldValue, getEncoding());
			} else {
				throw new UnsupportedOperationException(lngEnc
						+ " not yet supported");
			}
		}
		return result;
	}
	public final StringList decodeValues(String[] names, String[] values) {
		return decodeValues(new StringArray(names), new StringArray(values));
	}
	/**
	 * Names and values are paired by index and the loop runs over names, so values needs at least
	 * as many entries.
	 */
	public StringList decodeValues(StringList names, StringList values) {
		StringArray result = new StringArray(values.size());
		for (int i = 0; i < names.size(); i++) {
			result.add(decodeValue(names.getString(i), values.getString(i)));
		}
		return result;
	}
	/**
	 * Inverse of decodeValue, with the same field and encoding rules.
	 */
	public String encodeValue(String multiLanguageField, String fieldValue) {
		String result = fieldValue;
		String lngEnc = getFieldEncoding(multiLanguageField);
		if (lngEnc != null) {
			if (lngEnc.equals(LNG_ENC_UTF8) || lngEnc.equals(LNG_ENC_UTF_8)) {
				result = EciEncode.encodeUTF(fieldValue, getEncoding());
			} else {
				throw new UnsupportedOperationException(lngEnc
						+ " not yet supported");
			}
		}
		return result;
	}
	public final StringList encodeValues(String[] names, String[] values) {
		return encodeValues(new StringArray(names), new StringArray(values));
	}
	public StringList encodeValues(StringList names, StringList values) {
		StringArray result = new StringArray(values.size());
		for (int i = 0; i < names.size(); i++) {
			result.add(encodeValue(names.getString(i), values.getString(i)));
		}
		return result;
	}
	public String getConfigParam(String name) throws ConnectionException {
		return getConfigParam(name, "");
	}
	/**
	 * Looks up EDB-CONFIG by the pair (EDB_ID, EDB_ID2) = (name, language) and returns EDB_VALUE
	 * from the first row. It gives null when there is no row or the read fails with a
	 * CallException.
	 */
	public String getConfigParam(String name, String language)
			throws ConnectionException {
		enter("getConfigParam", "name=" + name + ", lng=" + language);
		String result = null;
		String[] names = { A_CFG_EDB_ID, A_CFG_EDB_ID2 };
		String[] values = { name, language };
		String[] retNames = { A_CFG_EDB_VALUE };
		try {
			EciResultSet rs = readEntity(C_EDB_CONFIG, names, values, retNames);
			if (rs.size() > 0) {
				result = rs.getString(0, A_CFG_EDB_VALUE);
			}
		} catch (CallException ce) {
			trcMsg("Unable to read config parameter: " + ce);
		}
		leave("getConfigParam", "value=" + result);
		return result;
	}
	public final StringList readEntityData(String entity, String[] names,
			String[] values, String[] retNames) throws ConnectionException,
			CallException {
		return readEntityData(entity, new StringArray(names),
				new StringArray(values), new StringArray(retNames));
	}
	/**
	 * Sends eci_rea_ent with the entity, fixed option fields and the query lists, and returns
	 * parameter 1 of the reply as one flat list.
	 */
	public StringList readEntityData(String entity, StringList names,
			StringList values, StringList retNames) throws ConnectionException,
			CallException {
		boolean isTraced = isTraced();
		if (isTraced) {
			enter("readEntityData", ("names=" + names + ", values=" + values + ", retNames=" + retNames));
		}
		StringList result = null;
		EciParBuffer par = new EciParBuffer();
		par.add(entity);
		par.addNew(""); // subclass
		par.addNew("off"); // append top class
		par.addNew("list"); // format
		par.addNew("bat");
		// query
		par.addNew(names);
		par.addNew(values);
		// return values
		par.addNew(retNames);
		EciPar retPar = call("eci_rea_ent", par);
		result = retPar.getList(1);
		if (isTraced) {
			leave("readEntityData", ("values=" + result));
		}
		return result;
	}
	public final EciResultSet readEntity(String entity, String[] names,
			String[] values, String[] retNames) throws ConnectionException,
			CallException {
		return readEntity(entity, new StringArray(names), new StringArray(
				values), new StringArray(retNames));
	}
	/**
	 * Uses eci_mul_sel, whose field order is fixed by the server function, so inserting or moving
	 * an addNew call changes what every later field means.
	 */
	public EciResultSet readEntity(String entity, StringList names,
			StringList values, StringList retNames) throws ConnectionException,
			CallException {
		boolean isTraced = isTraced();
		if (isTraced) {
			enter("readEntityData", ("names=" + names + ", values=" + values + ", retNames=" + retNames));
		}
		EciResultSet result = null;
		EciParBuffer par = new EciParBuffer();
		par.add(entity);
		par.addNew(""); // subclass
		par.addNew("");
		par.addNew("off"); // append top class
		par.addNew("list"); // format
		par.addNew("bat");
		par.addNew("on"); // count without select
		par.addNew("off"); // complete, all levels
		// query
		par.addNew(names);
		par.addNew(values);
		par.addNew("");
		par.addNew("");
		par.addNew("off"); // include new
		par.addNew("off"); // ignore unknown
		// return values
		par.addNew(retNames);
		// The integer in parameter 1 of the reply is passed to the result set together with the
		// return column names.
		EciPar retPar = call("eci_mul_sel", par);
		// let results start at row 0, so the parameter buffer must be shifted
		// two columns ...
		result = new EciResultSetImpl(retPar, retNames, 2, retPar.getInt(1));
		if (isTraced) {
			leave("readEntity", ("result=" + result));
		}
		return result;
	}
	public String getRemoteHost() {
		return theParams.getNode();
	}
	public String getConnectionId() {
		return theParams.getId();
	}
	public boolean isConnected() {
		return theValidFlag;
	}
	public boolean isClosing() {
		return theClosingFlag;
	}
	public boolean isReconnecting() {
		return theReconnectingFlag;
	}
	public String getRemoteId() {
		return theParams.getPartnerId();
	}
	/**
	 * Fixed answers in this class: always authenticated; setAuthenticated has no effect and
	 * getContext gives null.
	 */
	public boolean isAuthenticated() {
		return (true);
	}
	public boolean isInCall() {
		return (theInCallFlag);
	}
	public void setAuthenticated(boolean bAuthenticated) {
		return;
	}
	public Object getContext() {
		return null;
	}
	/**
	 * false here means shutdownServer never contacts the server and close proceeds; a subclass
	 * returning true makes close stop the server first.
	 */
	public boolean getShutdownFlag() {
		return false;
	}
	public String getRCSId() {
		return getClassRCSId();
	}
	public static String getClassRCSId() {
		return "$Id: EciCon.java,v 34.36 2007/10/02 09:43:27 devuser Exp $";
	}
	/**
	 * Ends a failed call for listeners and the trace but leaves the connection open.
	 */
	private void throwException(String function, CallException e) throws CallException, InterruptedCallException {
		fireEndCall(function, e);
		leave(("call to " + function), e);
		throw e;
	}
	/**
	 * Connection-level failure: listeners get endCall with the exception, then close(true) runs
	 * with any error swallowed, so the original exception reaches the caller.
	 */
	private void throwException(String function, ConnectionException e) throws ConnectionException {
		fireEndCall(function, e);
		try {
			close(true);
		} catch (Throwable t) {
		}
		leave(("call to " + function), e);
		throw e;
	}
	/**
	 * Used during setup when a call times out: the connection is closed and the timeout becomes
	 * the cause of a ConnectionException.
	 */
	private void throwException(InterruptedCallException ice) throws ConnectionException {
		close(true);
		ConnectionException ce = new ConnectionException(ice.getMessage(), ice);
		leave(null, ce);
		throw ce;
	}
	/**
	 * The timeouts are written into the caller's params object before init clones it.
	 */
	protected void init(EciConParams params, int connTimeout, int callTimeout)
			throws ConnectionException {
		params.setConnTimeout(connTimeout);
		params.setCallTimeout(callTimeout);
		init(params);
	}
	/**
	 * Runs in this order: clone the parameters, apply the local options, create the handler, pin
	 * the thread if needed, log in and read the user, align the server encoding, then set the call
	 * timeout. theValidFlag is raised before the handler exists because checkPassword and
	 * setServerEncoding go through callServer, which rejects an invalid connection.
	 */
	protected void init(EciConParams params) throws ConnectionException {
		enter(null, "Params[" + params + "]");

		theParams = (EciConParams) params.clone();
		// While it is null, initOptions cannot send the encoding or timeout to a previous handler.
		eciHandler = null; // a handler of an earlier connection is closed
		initOptions(params);

		// During handler creation and login the field holds the connect timeout; setTimeout at the
		// end replaces it with the call timeout.
		theTimeout = theParams.getConnTimeout();
		theValidFlag = true;

		try {
			eciHandler = EciProtocolHandlerFactory.getInstance()
					.createHandler(theParams);
			dbgMsg(eciHandler + "\n");
			// A handler that is not thread safe binds the connection to the current thread, which
			// checkCallThread and checkCloseThread then require.
			if (eciHandler.isThreadSafe()) {
				ourThread = null;
			} else {
				ourThread = Thread.currentThread();
			}
		} catch (ConnectionException e) {
			leave(null, e);
			throw e;
		} catch (SecurityException e) {
			ConnectionException ce = new ConnectionException("Proxy connection failed", e);
			leave(null, ce);
			throw ce;
		} catch (Exception e) {
			ConnectionException ce = new ConnectionException("Connection failed", e);
			leave(null, ce);
			Trace.printStackTrace(this, e);
			throw ce;
		} catch (Throwable t) {
			// Errors and other throwables keep only their message and get Integer.MIN_VALUE as
			// return code.
			ConnectionException ce = new ConnectionException("Connection failed", t.getMessage(), Integer.MIN_VALUE);
			leave(null, ce);
			Trace.printStackTrace(this, t);
			throw ce;
		}

		// A failed password check closes the connection before throwing.
		checkPassword();

		// If the server refuses this encoding, setServerEncoding switches this side to the
		// encoding the server reports.
		setServerEncoding(getEncoding());
		setTimeout(params.getCallTimeout());
		leave(null, "");
	}
	/**
	 * Does not set ourThread, so it keeps its current value.
	 */
	protected void init(EciConParams params, EciProtocolHandler handler) {
		enter("init", "params[" + params + "], handler=" + handler);
		theParams = (EciConParams) params.clone();
		initOptions(params);

		eciHandler = handler;
		theValidFlag = true;
		leave("init", "");
	}
	/**
	 * An unsupported encoding is only logged and the previous one stays. The list is created only
	 * when missing, and the call timeout goes to the handler when one is attached.
	 */
	protected void initOptions(EciConParams params) {
		try {
			setEncoding(params.getEncoding());
		} catch (UnsupportedEncodingException uee) {
			errMsg(uee + "\n");
		}

		// For EDB234 and EDB235 servers, checkPassword sends user and password unencoded.
		if (ServerVersionEnum.EDB234.equals(params.getServerVersionEnum())
				|| ServerVersionEnum.EDB235.equals(params.getServerVersionEnum()))
			theEncodePasswordFlag = false;
		if (theListeners == null) {
			theListeners = new Vector<EciServerConListener>();
		}
		setTimeout(params.getCallTimeout());
	}
	/**
	 * Checks the user.
	 */
	protected void checkPassword() throws ConnectionException {
		// Without a user the password check is skipped, but user info is still read. Otherwise
		// user and password are sent base64-encoded in the password charset, with the charset name
		// added from PLM604 on. A rejected check closes the connection and turns the server
		// details into a ConnectionException. A failed user info read is only traced, except a
		// timeout, which closes the connection.
		String user = theParams.getUser();
		String pwd = theParams.getPwd();
		try {
			if (user != null) {
				EciParBuffer par = new EciParBuffer();
				if (theEncodePasswordFlag) {
					String pwdEnc = getPasswordEncoding();
					try {
						par.add(EciEncode.eci_uuencode(user, pwdEnc,
								"begin-base64"));
						par.end();
						par
								.add(EciEncode.eci_uuencode(pwd == null ? ""
										: pwd, pwdEnc, "begin-base64"));
						if (isServerVersion(ServerVersionEnum.PLM604)) {
							par.addNew(pwdEnc);
						}
					} catch (UnsupportedEncodingException uee) {
						errMsg("Unknown encoding " + pwdEnc);
					}
				} else {
					par.add(user);
					par.addNew(pwd == null ? "" : pwd);
				}
				par.end();
				call("eci_chk_pwd", par);
			}
			try {
				getUserInfo();
			} catch (InterruptedCallException ice) {
				throwException(ice);
			} catch (CallException ce) {
				trcMsg("Could not read user information: " + ce);
				Trace.printStackTrace(this, ce);
			}
		} catch (CallException e) {
			close(true);
			ConnectionException ce = new ConnectionException(e.getDetails(), e);
			leave(null, ce);
			throw ce;
		}
	}
	/**
	 * True when the configured version is UNKNOWN or its getInt value is at least that of the
	 * given version, so an unknown server counts as supporting every feature.
	 */
	public boolean isServerVersion( ServerVersionEnum version) {
		ServerVersionEnum srvVersion = theParams.getServerVersionEnum();
		return (srvVersion == ServerVersionEnum.UNKNOWN || version
				.getInt() <= srvVersion.getInt());
	}
	/**
	 * windows-1252 for servers older than PLM604, UTF-8 from PLM604 on or when the version is
	 * unknown.
	 */
	protected String getPasswordEncoding() {
		String pwdEnc = PASSWORD_ENCODING_OLD;
		if (isServerVersion(ServerVersionEnum.PLM604)) {
			pwdEnc = PASSWORD_ENCODING;
		}
		return pwdEnc;
	}
	/**
	 * Default is replaced by the JVM file.encoding value before sending. ECI_ERR_INTERNAL means
	 * eci_set_enc is missing, and the client keeps its encoding. Any other error is logged as a
	 * warning and the client switches to the encoding the server reports.
	 */
	protected void setServerEncoding(String encoding)
			throws ConnectionException {
		if (encoding.equalsIgnoreCase(DEFAULT_ENCODING)) {
			encoding = System.getProperty(PROP_DEFAULT_FILEENCODING);
		}
		try {
			EciParBuffer par = new EciParBuffer();
			par.add(encoding);
			par.add(ENCODING_STDNAME_JAVA);
			call("eci_set_enc", par);
		} catch (InterruptedCallException ice) {
			throwException(ice);
		} catch (CallException e) {
			String err = null;
			switch (e.getRC()) {
			case EciConstants.ECI_ERR_INTERNAL:
				warnMsg("Unable to set server encoding, function eci_set_enc not supported");
				return;
			case EciConstants.ECI_ERR_ILLEGAL_ARGUMENT:
				err = "Encoding '" + encoding + "' not supported by the server";
				break;
			default:
				break;
			}
			if (err == null) {
				err = "Could not set server side encoding to '" + encoding
						+ '\'';
			}
			warnMsg(err);

			// fall back to the encoding the server uses
			try {
				encoding = getServerEncoding();
				// false keeps setEncoding from sending the server's own encoding back to it.
				setEncoding(encoding, false);
			} catch (InterruptedCallException ice) {
				throwException(ice);
			} catch (CallException e2) {
				warnMsg("Could not get encoding from server: " + e2);
			} catch (UnsupportedEncodingException uee) {
				warnMsg("Server encoding " + encoding + " not supported");
			}
		}
	}
	/**
	 * A one-parameter reply is the encoding itself. Otherwise each parameter holds an encoding
	 * name followed by a naming standard, and the first whose standard is Java wins. No match
	 * throws CallException.
	 */
	protected String getServerEncoding() throws CallException {
		String encoding = null;
		EciPar par = call("eci_get_enc");
		if (par.getParNum() == 1) {
			encoding = par.get();
		} else {
			for (int i = 1; ((encoding == null) && (i < par.getParNum())); i++) {
				String enc = par.get(i);
				String stdName = par.get();
				if (ENCODING_STDNAME_JAVA.equalsIgnoreCase(stdName)) {
					encoding = enc;
				}
			}
		}
		if (encoding == null) {
			throw new CallException(
					"Server did not return Java encoding name");
		}
		return encoding;
	}
	/**
	 * Asked once per connection. Any failure falls back to ? and %, and haveWildcards is set
	 * either way so the server is not asked again.
	 */
	protected synchronized void getWildcards() {
		if (haveWildcards) {
			return;
		}
		try {
			EciPar retPar = call("eci_get_wcd");
			singleWildcard = retPar.get(1).charAt(0);
			multiWildcard = retPar.get(2).charAt(0);
		} catch (Throwable t) {
			warnMsg("Unable to get wildcard characters: " + t + '\n');
			Trace.printStackTrace(this, t);
			singleWildcard = '?';
			multiWildcard = '%';
		}
		haveWildcards = true;
		trcMsg("Query wildcards are '" + singleWildcard + "' and '" + multiWildcard + "'\n");
	}
	/**
	 * The check outside the lock is a shortcut; getWildcards checks again under the monitor.
	 */
	public char getSingleWildcard() {
		if (!haveWildcards) {
			getWildcards();
		}
		return singleWildcard;
	}
	public char getMultiWildcard() {
		if (!haveWildcards) {
			getWildcards();
		}
		return multiWildcard;
	}
	public IpcConParams getHandlerProtocolParameters() {
		return eciHandler.getProtocolParameters();
	}
	/**
	 * Always sends base64-encoded values, regardless of the EDB234/EDB235 setting used by
	 * checkPassword, and adds the charset name from PLM604 on. An encoding error is logged before
	 * anything is sent, and the stored password stays unchanged.
	 */
	public final void setPassword(String currentPwd, String newPwd)
			throws CallException {
		enter("setPassword", "");
		try {
			String user = theParams.getUser();

			String enc = getPasswordEncoding();

			EciParBuffer par = new EciParBuffer();
			par.add(EciEncode.eci_uuencode(user, enc, "begin-base64"));
			par.addNew(EciEncode
					.eci_uuencode(currentPwd, enc, "begin-base64"));
			par.addNew(EciEncode.eci_uuencode(newPwd, enc, "begin-base64"));
			if (isServerVersion(ServerVersionEnum.PLM604)) {
				par.addNew(enc);
			}
			par.end();
			call("eci_set_pwd", par);
			trcMsg("Password updated\n");
			// Replaced only after the server accepted it, so connections cloned later through
			// getParams log in with the new password.
			theParams.thePwd = newPwd;
		} catch (UnsupportedEncodingException uee) {
			errMsg("Could not encode password: " + uee + '\n');
		}
		leave("setPassword", "");
	}
	/**
	 * Copies the stored password from another live connection of the same user; a different user
	 * throws CallException. Nothing happens if either side is not connected or both are the same
	 * object.
	 */
	final void adoptAuth(EciConnection otherCon) throws CallException {
		enter("adoptAuth", "otherCon=" + otherCon);
		if ((this != otherCon) && isConnected() && otherCon.isConnected()) {
			EciConParams p = otherCon.getParams();
			if (!theParams.theUser.equals(p.theUser)) {
				throw new CallException("Wrong user");
			} else {
				theParams.thePwd = p.thePwd;
			}
		}
		leave("adoptAuth", "");
	}
	/**
	 * Reply parameters 1 to 4 are user, group, user id and group id. A fifth parameter equal to y
	 * marks a manager; without it the flag keeps its previous value.
	 */
	public void getUserInfo() throws CallException {
		EciPar oPar = call("eci_rea_edb_usr");
		theUser = oPar.get(1);
		theGroup = oPar.get(2);
		theUserId = oPar.get(3);
		theGroupId = oPar.get(4);
		if (oPar.getParNum() > 4) {
			theManagerFlag = "y".equals(oPar.get(5));
		}
		trcMsg("Connected as " + theUser + '/' + theGroup + " (" + theUserId
				+ '/' + theGroupId + ")\n");
	}
	/**
	 * Final closes come from dispose and from the error paths: they skip the closing event and
	 * ignore a failed server shutdown. theClosingFlag blocks re-entry from listeners, dispose or
	 * failing shutdown calls, and the finally block clears it even when a listener stops the
	 * close.
	 */
	protected void close(boolean bFinal) throws ConnectionException {
		enter("close", bFinal ? "final" : "");
		if (!theValidFlag) {
			trcMsg("Not connected\n");
		} else if (isClosing()) {
			trcMsg("Connection is already closing\n");
		} else {
			try {
				theClosingFlag = true;
				checkCloseThread();
				// close the connection
				if (!bFinal) {
					// A listener throwing ConnectionException here aborts the close, and the
					// connection stays valid.
					fireClosing();
				}
				// A wrong thread has already been rejected by checkCloseThread above, before any
				// listener event.
				if (!shutdownServer() && !bFinal) {
					throw new ConnectionException("Unable to shutdown server");
				}
				// Fired before the handler is actually closed.
				fireClosed();
				// Taking the connection monitor makes a call running in callServer finish before
				// the handler is closed and the executor thread is interrupted.
				synchronized (this) {
					try {
						eciHandler.close();
					} catch (IOException ie) {
						trcMsg("Caught " + ie + " while closing socket\n");
					}
					if (theExecutor != null) {
						Thread t = theExecutor.getThread();
						if (t != null) {
							t.interrupt();
						}
						theExecutor = null;
					}
					// Runs while theClosingFlag is still set, so dispose only clears the caches
					// and listeners.
					dispose();
					theValidFlag = false;
				}
			} finally {
				theClosingFlag = false;
			}
		}
		leave("close", "");
	}
	/**
	 * Returns true without contacting the server unless getShutdownFlag is true. Then eci_shutdown
	 * must answer 0; a server without it gets eci_stp_edb, whose result is not checked. A
	 * ConnectionException counts as the server already being down.
	 */
	protected boolean shutdownServer() {
		enter("shutdownServer", "");
		boolean isDown = true;
		if (!theValidFlag) {
			trcMsg("Not connected\n");
		} else if (!getShutdownFlag()) {
			trcMsg("Shutdown flag not set\n");
		} else {
			try {
				try {
					trcMsg("Trying to shutdown the server\n");
					int iRc = callServer("eci_shutdown", new EciPar()).getInt(1);
					trcMsg("eci_shutdown returned " + iRc + '\n');
					isDown = (iRc == 0);
				} catch (CallException e) {
					trcMsg("Server does not support eci_shutdown, trying eci_stp_edb instead\n");
					callServer("eci_stp_edb", new EciPar());
				}
			} catch (ConnectionException e) {
				trcMsg("Server is already down: " + e.getMessage() + '\n');
			} catch (Throwable t) {
				errMsg("Unable to shutdown the server: " + t + '\n');
				Trace.printStackTrace(this, t);
			}
		}
		leave("shutdownServer", ("isDown=" + isDown));
		return (isDown);
	}
	/**
	 * Subclass hook: true makes callServer reset the pending count and repeat the failed call;
	 * this class always gives up.
	 */
	protected boolean reconnect(IOException e) {
		return false;
	}
	/**
	 * Hands the TCP/IP socket out of the IpcClient handler; other connection types cannot hand
	 * over. The monitor makes it wait for a running call.
	 */
	protected synchronized Socket disable()
			throws IllegalStateException {
		if (!isConnected()) {
			throw new IllegalStateException("Not connected");
		}
		if (eciHandler.getConnType() != ConTypeEnum.TCPIP) {
			throw new IllegalStateException(
					"Unable to hand over, no socket available");
		}
		return ((IpcClient) eciHandler).disable();
	}
	/**
	 * Gives a socket back to the IpcClient handler, with the same checks as disable.
	 */
	protected synchronized void enable(Socket oSocket)
			throws IllegalArgumentException, IllegalStateException {
		if (!isConnected()) {
			throw new IllegalStateException("Not connected");
		}
		if (eciHandler.getConnType() != ConTypeEnum.TCPIP) {
			throw new IllegalStateException(
					"Unable to hand over, no socket available");
		}
		((IpcClient) eciHandler).enable(oSocket);
	}
	/**
	 * Listeners are notified from a copy, so they can add or remove listeners while being
	 * notified.
	 */
	private Vector<EciServerConListener> cloneListeners() {
		return ((Vector<EciServerConListener>) theListeners.clone());
	}
	/**
	 * theInCallFlag is raised even without listeners; listeners are not told during a reconnect.
	 */
	private void fireBeginCall(String sFuncName, EciPar oInPar) {
		theInCallFlag = true;
		if (theListeners != null) {
			if (!isReconnecting()) {
				for (EciServerConListener l : cloneListeners()) {
					try {
						l.beginCall(this, sFuncName, oInPar);
					} catch (Throwable t) {
						errMsg("fireBeginCall caught " + t + '\n');
						Trace.printStackTrace(this, t);
					}
				}
			}
		}
	}
	/**
	 * theInCallFlag is cleared after the listeners ran, on success as well as on error.
	 */
	private void fireEndCall(String sReturnCode, EciPar oRetPar) {
		if (theListeners != null) {
			if (!isReconnecting()) {
				for (EciServerConListener l : cloneListeners()) {
					try {
						l.endCall(this, sReturnCode, oRetPar);
					} catch (Throwable t) {
						errMsg("fireEndCall caught " + t + '\n');
						Trace.printStackTrace(this, t);
					}
				}
			}
		}
		theInCallFlag = false;
	}
	private void fireEndCall(String function, Exception e) {
		if (theListeners != null) {
			if (!isReconnecting()) {
				for (EciServerConListener l : cloneListeners()) {
					try {
						l.endCall(this, function, e);
					} catch (Throwable t) {
						errMsg("fireEndCall caught " + t + '\n');
						Trace.printStackTrace(this, t);
					}
				}
			}
		}
		theInCallFlag = false;
	}
	/**
	 * A ConnectionException from a listener stops both the notification and the close; other
	 * throwables are logged and the loop goes on.
	 */
	private void fireClosing() throws ConnectionException {
		if (theListeners != null) {
			for (EciServerConListener l : cloneListeners()) {
				try {
					l.closing(this);
				} 				
				catch (ConnectionException e) {
					throw e;
				} 
				catch (Throwable t) {
					errMsg("fireClosing caught " + t + '\n');
					Trace.printStackTrace(this, t);
				}
			}
		}
	}
	private void fireClosed() {
		if (theListeners != null) {
			for (EciServerConListener l : cloneListeners()) {
				try {
					l.closed(this);
				} catch (Throwable t) {
					errMsg("fireClosed caught " + t + '\n');
					Trace.printStackTrace(this, t);
				}
			}
		}
	}
	private void fireReconnected() throws ConnectionException {
		if (theListeners != null) {
			for (EciServerConListener l : cloneListeners()) {
				try {
					l.reconnected(this);
				} catch (Throwable t) {
					errMsg("fireReconnected caught " + t + '\n');
					Trace.printStackTrace(this, t);
				}
			}
		}
	}
	/**
	 * Notifies the source connection's listeners, not this one's, passing both connections; the
	 * vector is copied first.
	 */
	protected void fireCloned(EciServerConnection parentCon) {
		Vector<EciServerConListener> vLstn = ((EciCon) parentCon).theListeners;
		if (vLstn != null) {
			// notify the listeners of the source connection
			for (EciServerConListener l : new Vector<EciServerConListener>(vLstn)) {
				try {
					l.cloned(parentCon, this);
				} catch (Throwable t) {
					errMsg("fireCloned caught " + t + '\n');
					Trace.printStackTrace(this, t);
				}
			}
		}
	}
	/**
	 * Goes through throwException, so the call's listeners still get endCall.
	 */
	private void checkCallThread(String function) throws CallException {
		if (!eciHandler.isThreadSafe()
				&& ourThread != Thread.currentThread()) {
			throwException(function, new CallException("Illegal thread"));
		}
	}
	/**
	 * The caller's close clears theClosingFlag again in its finally block.
	 */
	private void checkCloseThread() throws ConnectionException {
		if (!eciHandler.isThreadSafe()
				&& ourThread != Thread.currentThread()) {
			ConnectionException ce = new ConnectionException("Illegal thread");
			leave("close", ce);
			throw ce;
		}
	}

	/**
	 * Default callable for execute: a plain synchronous call on the given connection.
	 */
	public static class ServerEciCallable extends AbstractEciCallable {
		public EciPar callEci(EciServerConnection c,
				String function, EciPar inPar) throws CallException {
			return c.call(function, inPar);
		}
		public String getName() {
			return "ServerEciCallable";
		}
	}

	/**
	 * Created and initialised once, under the connection monitor.
	 */
	public synchronized DtvLanguageManager getLanguageMan() {
		if (theLanguageMan == null) {
			theLanguageMan = new DtvLanguageManager((EciConnection) this);
			theLanguageMan.init();
		}
		return theLanguageMan;
	}
	/**
	 * Logging helpers pass this connection to Trace, so each line is attributed to the instance,
	 * whose toString shows node and user.
	 */
	protected void fatalMsg(String msg) {
		Trace.fatalMsg(this, msg);
	}
	protected void errMsg(String msg) {
		Trace.errMsg(this, msg);
	}
	protected void warnMsg(String msg) {
		Trace.warnMsg(this, msg);
	}
	protected void infoMsg(String msg) {
		Trace.infoMsg(this, msg);
	}
	protected void trcMsg(String msg) {
		Trace.trcMsg(this, msg);
	}
	protected void dbgMsg(String msg) {
		Trace.dbgMsg(this, msg);
	}
	protected void enter(String method, String params) {
		Trace.enter(this, method, params);
	}
	protected void leave(String method, String msg) {
		Trace.leave(this, method, msg);
	}
	protected void leave(String method, Exception e) {
		Trace.leave(this, method, e);
	}
	protected boolean isTraced() {
		return Trace.isTraced(this);
	}
	protected boolean isDebugged() {
		return Trace.isDebugged(this);
	}
	protected EciProtocolHandler getProtocolHandler() {
		return eciHandler;
	}

	/**
	 * Call timeout in ms forwarded to the handler; it holds the connect timeout while init runs.
	 */
	private int theTimeout = EciConstants.TIMEOUT_CONN;
	/**
	 * Timed-out calls whose late replies are still expected; callServer discards that many
	 * replies, and a successful reconnect resets it to 0.
	 */
	private int theInterruptedCalls = 0;
	private EciProtocolHandler eciHandler = null;
	private Vector<EciServerConListener> theListeners = null;
	private Thread ourThread = null;
	private int theLastWinCmd = 0;
	private boolean theValidFlag = false;
	private boolean theClosingFlag = false;
	private boolean theReconnectingFlag = false;
	/**
	 * Read from file.encoding when the class is loaded.
	 */
	private static String theDefaultEncoding = getDefaultSystemEncoding();
	private String theEncoding;
	private EciCache theCache;
	private boolean theInCallFlag;
	/**
	 * Message name to text, with an empty string for names the server could not supply.
	 */
	private HashMap<String, String> theMessages = new HashMap<String, String>(MESSAGE_MAPSIZE);
	/**
	 * Values are either an EciDefault or the CallException from a failed read.
	 */
	private Map<String, Object> theDefaults;
	private String theUser;
	private String theGroup;
	private String theUserId;
	private String theGroupId;
	private boolean theManagerFlag = false;
	private QueuedExecutor theExecutor;
	/**
	 * Cleared by initOptions for EDB234 and EDB235 servers.
	 */
	private boolean theEncodePasswordFlag = true;
	private char singleWildcard = '?';
	private char multiWildcard = '%';
	/**
	 * Set once by getWildcards, after a server answer or after the fallback.
	 */
	private boolean haveWildcards = false;
	private DtvLanguageManager theLanguageMan;
	private final static String C_EDB_CONFIG = "EDB-CONFIG";
	private final static String A_CFG_EDB_ID = "T_CFG_DAT.EDB_ID";
	private final static String A_CFG_EDB_ID2 = "T_CFG_DAT.EDB_ID2";
	private final static String A_CFG_EDB_VALUE = "T_CFG_DAT.EDB_VALUE";
	private final static String LNG_ENC_UTF_8 = "UTF-8";
	private final static String LNG_ENC_UTF8 = "UTF8";
	private final static String PROP_DEFAULT_FILEENCODING = "file.encoding";
	private final static String DEFAULT_ENCODING = "Default";
	private final static String ENCODING_STDNAME_JAVA = "Java";
	/**
	 * Password charset for servers older than PLM604; the next constant applies from PLM604 on.
	 */
	private final static String PASSWORD_ENCODING_OLD = "windows-1252";
	private final static String PASSWORD_ENCODING = "UTF-8";
	/**
	 * Initial capacity of the message cache.
	 */
	private final static int MESSAGE_MAPSIZE = 101;
}
