package com.jalvono.eci;

import com.jalvono.eci.daemon.AxalantPropTypeEnum;
import com.jalvono.eci.daemon.DaemonConstants;
import com.jalvono.eci.daemon.DaemonVerEnum;
import com.jalvono.share.net.ProxySocket;
import com.jalvono.share.trace.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

/** This class implements an Ecic TCP-IP client. It first opens a socket
 * connection to the daemon, sending the userId and password over this
 * connection. It gets an answer back that contains either an error message,
 * or a port number where it can contact the EciService. It then opens another
 * connection to this port.
 * If {@link #setAutoReconnect(boolean)} has been set to true, it attempts
 * to reconnect when the connection breaks down. */
public class EciClient extends EciCon {
  /** Constructor has to be called at beginning of derived classes. */
  public EciClient() { super(); }
  /** Explicitly contacts the daemon with the passed parameter object.
   * If the connection fails, this constructor may block up to 1 minute.
   * No timeout is specified for method invocations.
   * @exception ConnectionException On network errors.
   */
  public EciClient(EciClientParams params)
  	                  throws ConnectionException {
    // Uses the default connect and call timeouts from EciConstants.
    this(params,
           EciConstants.TIMEOUT_CONN,
           EciConstants.TIMEOUT_CALL);
  } /* EciClient() */

  /** Extended version of {@link #EciClient(EciClientParams)}.
   * @param params The parameters of the ECI connection.
   * @param conTimeout Timeout for the connect() calls (in milliseconds). If
   *        no timeout shall be specified, use 0.
   * @param callTimeout Timeout of method invocations (in milliseconds). If
   *        no timeout shall be specified, use 0.
   * @exception ConnectionException On network errors.
   */
  public EciClient(EciClientParams params, int conTimeout, int callTimeout)
           throws ConnectionException {
    super();
    enter(null, "params=" + params + ", conTimeout=" + conTimeout
                  + ", callTimeout=" + callTimeout);
    // The timeouts are written into the caller's params object itself, before contactDaemon takes
    // its copies.
    params.setConnTimeout(conTimeout);
    params.setCallTimeout(callTimeout);
    contactDaemon(params);
    leave(null, "");
  } /* EciClient() */

  /** Connects to the ECI server. 
   * @param params The parameter object of this TCP/IP connection. Must be
   *        an {@link EciClientParams} object.
   * @exception ConnectionException On network errors, on a wrong parameter
   *        class or if already connected.
   */
  public void connect(EciConParams params)
                  throws ConnectionException {
    // A null params object fails this test, and params.getClass() then throws a
    // NullPointerException.
    if (params instanceof EciClientParams == false) {
      throw new ConnectionException("Wrong parameter class for EciClient: "
                                    + params.getClass());
    }
    if (isConnected()) {
      throw new ConnectionException("Already connected");
    }
    contactDaemon((EciClientParams) params);
  } /* connect() */

  /** Tries to restart a client connection that has been closed
   * because of network/system trouble (e.g. the server was shut down). If
   * this connection is currently connected, this method does nothing.
   * @exception ConnectionException On network errors during reconnect.
   */
  public void reconnect() throws ConnectionException {
    // Needs theDaemonParams, so contactDaemon must have run before; otherwise openDaemonSocket
    // fails with a NullPointerException.
    if (isConnected() == false) {
      Socket sock = null;
      BufferedReader inStream = null;
      PrintStream outStream = null;
      String sMessage = "";

      // Outside the try block, so a ConnectionException from here passes through unchanged and
      // there is nothing to close yet.
      sock = openDaemonSocket(theDaemonParams);
      try {
        inStream = new BufferedReader(new InputStreamReader(sock.getInputStream()));
        outStream = new PrintStream(sock.getOutputStream());

        // Resumes by session id with command 2, where contactDaemon10 and contactDaemon11 log in
        // with command 1 and full user data.
        sMessage = DaemonVerEnum.JDP1_0.getString() + " 2 "
          + getSessionId();
        trcMsg("Sending message '" + sMessage + "'\n");
        outStream.println(sMessage);
        outStream.flush();

        // The reply overwrites port and partner id in theClientParams, which init() then receives.
        getPortFromDaemon(inStream, theClientParams);
        init(new EciConParams(theClientParams));
      } catch (Exception exc) {
        errMsg("Error while communicating with daemon: " + exc + "\n");
        Trace.printStackTrace(this, exc);
        throw new ConnectionException("Communication with daemon failed!", exc);
      } finally {
        if (inStream != null) {
          try { inStream.close(); } catch (Throwable e) { /* ignore */ }
        }
        if (outStream != null) {
          try { outStream.close(); } catch (Throwable e) { /* ignore */ }
        }
        if (sock != null) {
          try { sock.close(); } catch (Throwable e) { /* ignore */ }
        }
      }
    } // if (!isConnected())
  } /* reconnect() */

  /** Returns true if the scope option of the daemon parameters is
   * "PRIVATE".
   * @return true if the daemon process is to be shut down on close.
   */
  public boolean getShutdownFlag() {
    // Before contactDaemon has run, theDaemonParams is null and this throws a
    // NullPointerException.
    String sScope = theDaemonParams.getOption(
    		AxalantPropTypeEnum.SCOPE.getString());
    trcMsg("Scope is " + sScope + "\n");
    // A missing scope option gives false. A non-null session id set through
    // EciClientParams.setSessionId forces PUBLIC, so the result is then false.
    return "PRIVATE".equals(sScope);
  }

  /** Returns a short identifying text for debugging purposes, extended by
   * the application name.
   */
  public String getTag() {
    // theClientParams is still null for an object built with the no-arg constructor that has not
    // connected yet.
    return super.getTag() + "/" + (theClientParams == null ?
                                   "null" : theClientParams.getApplication());
  }

  /** Returns a short identifying text for debugging purposes, extended by
   * the application name.
   */
  public String getUserTag() {
    return super.getUserTag() + "/" + (theClientParams == null ?
                                   "null" : theClientParams.getApplication());
  }

  /** If this method is called with a true parameter value, the client
   * tries to contact the daemon again when a method invocation fails.
   * @param reconnect Should EciCon try to re-connect automatically in
   *        case of broken socket connections? */
  public void setAutoReconnect(boolean reconnect) {
    enter("setAutoReconnect", "reconnect=" + reconnect);
    theAutoReconnectFlag = reconnect;
    leave("setAutoReconnect", "");
  } /* setAutoReconnect() */

  /** Returns true if this EciClient should automatically try to reconnect
            * to the server once the connection breaks down. */
  public boolean isAutoReconnecting() {
      return theAutoReconnectFlag;
  } /* isReconnecting() */

  /** Returns a copy of the client parameter object that was used to
         * set up this ECI connection. */
  public EciClientParams getClientParams() {
      // Throws a NullPointerException before contactDaemon has set the parameters.
      return (EciClientParams) theClientParams.clone();
  } /* getClientParams() */

  /** Returns the client parameters that describe the contact to the daemon. */
  public EciClientParams getDaemonParams() {
      return (EciClientParams) theDaemonParams.clone();
  }
  /** Returns the session id associated with this client connection. */
  public String getSessionId() {
    return theSessionId;
  } /* getSessionId() */

  /** Stores the session id associated with this client connection.
   * @param sessionId New session ID. */
  protected void setSessionId(String sessionId) {
    enter("sessionId", "sessionId=" + sessionId);
    theSessionId = sessionId;
    leave("sessionId", "");
  } /* setSessionId() */

  /** Returns the RCS ID of this class. */
  public String getRCSId() {
    return getClassRCSId();
  } /* getRCSId() */

  /** Returns the RCS ID of this class. */
  public static String getClassRCSId() {
    return("$Id: EciClient.java,v 34.9 2007/08/14 13:48:24 jdev Exp $");
  } /* getClassRCSId() */

  /** Opens a socket connection to a daemon by using the
   * connection parameter set that was passed as input argument.
   * @param params The parameter set that allows to contact a daemon.
   * @return A socket connection to the daemon.
   */
  protected Socket openDaemonSocket(EciClientParams params)
                                      throws ConnectionException {
    Socket sock = null;
    String daemonHost = params.getNode();
    int daemonPort = 0;
    try {
      // The resource field holds the daemon port as text; surrounding blanks are allowed, so "
      // 8000 " gives 8000, and anything non-numeric ends in a ConnectionException.
      daemonPort = Integer.parseInt(params.getResource().trim());
    } catch (NumberFormatException exc) {
        throw new ConnectionException("Illegal daemon port number '"
                                      + params.getResource() + "'", exc);
    }
    try {
      sock = new ProxySocket(daemonHost, daemonPort);
      // The connect timeout also bounds every read of the daemon handshake; 0 means reads block
      // without limit.
      sock.setSoTimeout(params.getConnTimeout());
    } catch (IOException exc) {
      Trace.printStackTrace(this, exc);
      throw new ConnectionException("Could not create a socket!",
                                      exc);
    } catch (SecurityException exc) {
      Trace.printStackTrace(this, exc);
      throw new ConnectionException("Proxy connection failed",
                                      exc);
    }
    return sock;
  } /* openDaemonSocket() */

  /**
   * Protocol 1.0 login: one ISO-8859-1 line "<JDP1_0> 1
   * application=...&username=...[&account=...]<options>&password=...", answered by the reply read
   * in getPortFromDaemon.
   */
  protected void contactDaemon10() throws ConnectionException {
    enter("contactDaemon10", "");
    Socket sock = openDaemonSocket(theClientParams);
    BufferedReader inStream = null;
    PrintWriter outStream = null;
    try {
      StringBuffer message = new StringBuffer(512);
      String account = getAccount();
 
      inStream = new BufferedReader(
          new InputStreamReader(sock.getInputStream(), "8859_1"));
      outStream = new PrintWriter(
                        new OutputStreamWriter(sock.getOutputStream(), "8859_1"), true);

      //--- First Protocolls version 1 (JDP1_0)
      message.append(DaemonVerEnum.JDP1_0.getString() + " 1 ");
      message.append(AxalantPropTypeEnum.APPLICATION.getString() + "=" +
        URLEncoder.encode(theClientParams.getApplication(), "8859_1"));
      message.append("&" + AxalantPropTypeEnum.USERNAME.getString() + "=" +
        URLEncoder.encode(theClientParams.getUser(), "8859_1"));
      // The account is left out when the user name cannot be read.
      if (account != null) {
          message.append("&" + AxalantPropTypeEnum.ACCOUNT.getString() + "=" +
                URLEncoder.encode(account, "8859_1"));
      }
      // Appended with no separator of its own.
      message.append(theClientParams.getOptionsAsURL());
      // The password is appended only after the trace below, so the trace shows "*****" in its
      // place; keep this order.
      message.append("&" + AxalantPropTypeEnum.PASSWORD.getString() + "=");
      
      if (Trace.isTraced(this)) {
        trcMsg("Sending message '" + message + "*****" + "'\n");
      }
      message.append(URLEncoder.encode(theClientParams.getPwd(), "8859_1"));
      // The writer flushes automatically only on println, not on write, so the explicit flush is
      // needed.
      outStream.write(message + "\n");
      outStream.flush();

      getPortFromDaemon(inStream, theClientParams);
      init(new EciConParams(theClientParams));
    } catch (ConnectionException exc) { // exceptions from getPortFromDaemon
      throw exc;
    } catch (Exception exc) {
      Trace.printStackTrace(this, exc);
      throw new ConnectionException("Communication with daemon failed!", exc);
    } finally {
      if (inStream != null) {
        try { inStream.close(); } catch (Throwable e) { /* ignore */ }
      }
      if (outStream != null) {
        try { outStream.close(); } catch (Throwable e) { /* ignore */ }
      }
      if (sock != null) {
        try { sock.close(); } catch (Throwable e) { /* ignore */ }
      }
    }
    leave("contactDaemon10", "");
  } /* contactDaemon10() */

  protected void contactDaemon11() throws ConnectionException {
    enter("contactDaemon11", "");
    // Protocol 1.1 sends the daemon parameters, while 1.0 sends theClientParams; both store the
    // reply in theClientParams.
    final EciClientParams params = theDaemonParams;
    Socket sock = openDaemonSocket(params);
    BufferedReader inStream = null;
    BufferedWriter outStream = null;
    try {
      StringBuffer message = new StringBuffer(512);
      String account = getAccount();

      // The reply is read as UTF-8. The request can use an ISO-8859-1 writer because everything
      // after the protocol header is base64 text.
      inStream = new BufferedReader(new InputStreamReader(sock.getInputStream(),
                                                          "UTF-8"));
      outStream = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream(),
                                                          "8859_1"));
      //--- First line is the Protocol that shouldn't be encoded
      outStream.write(DaemonConstants.DAEMON_PROTOCOL + " " +
                      TRANSPORT_ENCODING11 + " ");

      //--- Protocol version 1.1 (JDP1_1)
      message.append("1 ");
      message.append(AxalantPropTypeEnum.APPLICATION.getString() + "=" +
                     URLEncoder.encode(params.getApplication(), "UTF8"));
      message.append("&" + AxalantPropTypeEnum.USERNAME.getString() + "=" +
                     URLEncoder.encode(params.getUser(), "UTF8"));
      if (account != null) {
        message.append("&" + AxalantPropTypeEnum.ACCOUNT.getString() + "=" +
                       URLEncoder.encode(account, "UTF8"));
      }
      message.append(params.getOptionsAsURL());
      message.append("&" + AxalantPropTypeEnum.PASSWORD.getString() + "=");
      // Same masking as in contactDaemon10: the password is appended only after the trace.
      if (Trace.isTraced(this)) {
        trcMsg("Sending message '" + message + "*****" + "'\n");
      }
      message.append(URLEncoder.encode(params.getPwd(), "UTF8"));
      // The message is URL-encoded as UTF-8 first and then base64-encoded as a whole.
      String encodedMessage = EciEncode.eci_uuencode(message.toString(), "UTF8");
      
      // Cuts by length and relies on the encoder output starting with "begin-base64"; only the
      // text after that prefix is sent.
      outStream.write(encodedMessage.substring("begin-base64".length()));
      outStream.write("\n");
      outStream.flush();

      getPortFromDaemon(inStream, theClientParams);
      init(new EciConParams(theClientParams));
    } catch (ConnectionException exc) { // exceptions from getPortFromDaemon
      throw exc;
    } catch (Exception exc) {
      Trace.printStackTrace(this, exc);
      throw new ConnectionException("Communication with daemon failed!", exc);
    } finally {
      if (inStream != null) {
        try { inStream.close(); } catch (Throwable e) { /* ignore */ }
      }
      if (outStream != null) {
        try { outStream.close(); } catch (Throwable e) { /* ignore */ }
      }
      if (sock != null) {
        try { sock.close(); } catch (Throwable e) { /* ignore */ }
      }
    }
    leave("contactDaemon11", "");
  } /* contactDaemon11() */


  /** Contacts an Ecic daemon at the node and port passed as arguments,
   * then obtains the service port.
   * @param params The parameter object of this TCP/IP connection.
   * @exception ConnectionException On network errors.
   */
  protected void contactDaemon(EciClientParams params)
                  throws ConnectionException {
    enter("contactDaemon", "params=" + params);
    // Two separate copies: the daemon copy keeps the daemon port for later logins, while the
    // client copy gets the service port and session id from getPortFromDaemon.
    theDaemonParams = (EciClientParams) params.clone();
    theClientParams = (EciClientParams) params.clone();
    
    /* tries to reconnect to an existing session if a session id is given */
    if (theDaemonParams.getSessionId() != null) {
        theSessionId = theDaemonParams.getSessionId();
        trcMsg("Trying to connect with session ID " + getSessionId() + "\n");
        try {
            reconnect();
        } catch (ConnectionException exc) {
            errMsg("Could not connect with session ID " + getSessionId() + ": " + exc + "\n");
            theSessionId = null;
            theDaemonParams.setSessionId(null);
            theClientParams.setSessionId(null);
        }
    }
    
    // Skipped when resuming succeeded. The parameter check applies only to a full login.
    if (!isConnected()) {
        if (!theDaemonParams.check()) {
              throw new ConnectionException("Connection parameter incomplete");
            }
        try {
            // Protocol 1.1 is tried first. Only an unknown-protocol or bad-command error falls
            // back to 1.0; every other error propagates.
            contactDaemon11();
        } catch (ConnectionException exc) {
            // fall back to the old protocol version
            if (exc.getErrCode() == DaemonConstants.ERR_IPC_UNKNOWN_PROTOCOL
                || exc.getErrCode() == DaemonConstants.ERR_IPC_BAD_COMMAND) {
                contactDaemon10();
            } else {
                throw exc;
            }
        }
    }
    leave("contactDaemon", "params=" + params);
  } /* contactDaemon() */

  /** Retrieves the port number where the service can be contacted from
   *  the contacted daemon. The reply from the daemon is in the format
   * <ul>
   * <li>0        = a port number (note: 0 means failure)
   * <li>1        = session id
   * <li>2        = error code
   * <li>3        = error description 
   * </ul>
   * @param inStream The socket input from the daemon.
   * @param params Connection parameters for the service (the protocol obtains
   *        a port number, session ID and possibly error messages from the
   *        daemon).
   * @exception IOException On network errors.
   * @exception ConnectionException On reported daemon errors.
   */
  protected void getPortFromDaemon(BufferedReader inStream, EciClientParams params)
	                  throws IOException, ConnectionException {
    // The reply must be exactly four lines in this order. With fewer lines, reason is null and
    // decoding it throws a NullPointerException, which callers wrap in a ConnectionException.
    String sPort = inStream.readLine();
    String sSessionId = inStream.readLine();
    String sErrCode = inStream.readLine();
    String reason =inStream.readLine();
    reason = URLDecoder.decode(reason, "8859_1");
    trcMsg("Received\n   " + sPort + "\n   " + sSessionId + "\n   " +
           		sErrCode + "\n   " + reason + "\n");
    int portNumber = 0;
    // An unparsable port is left at 0 and so handled as a failure below.
    try {
      portNumber = Integer.parseInt(sPort);
    } catch (NumberFormatException exc) {
      //-- OK: port number not set --- Error is handled later.
    }
    int errCode = 0;
    try {
      // An unparsable error code becomes -1.
      errCode = Integer.parseInt(sErrCode);
    } catch (NumberFormatException exc) {
      Trace.printStackTrace(this, exc);
      errCode = -1;
    }
    // The reason is split at its first colon. Example: "Login failed: bad password" gives reason
    // "Login failed" and details "bad password". Without a colon, details stay null.
    if (portNumber == 0) {
      String details = null;
        int colonPos = reason.indexOf(':');
        if (colonPos != -1) {
            String tmp = reason.substring(0, colonPos).trim();
            details = reason.substring(colonPos + 1).trim();
            reason = tmp;
        }
        throw new ConnectionException(reason, details, errCode);
    }
    // On success the service port replaces the resource, and the session id becomes partner id and
    // this client's session id.
    params.theResource = sPort;
    params.thePartnerId = sSessionId;
    theSessionId = sSessionId;
  } /* getPortFromDaemon() */

  /** Returns the account that shall be used for the daemon communication.
   * @return The "user.name" system property value. */
  protected String getAccount() {
    String sAccount = null;
    try {
      // A security manager may deny this property; the account is then null and left out of the
      // login.
      sAccount = System.getProperty("user.name");
    } catch (SecurityException exc) {
      trcMsg("Unable to determine user name\n");
    }
    return sAccount;
  } /* getAccount() */

  /** Invoked when an IOException during method invocation occurs. Contacts
   * the daemon again if {@link #setAutoReconnect(boolean)}
   * has been set to true.
   * @return True if the connection could be reestablished, false if not. */
  protected boolean reconnect(IOException exc) {
    // The exception is only traced. Any Throwable from contactDaemon is caught and reported as
    // false.
    enter("reconnect", "exception=" + exc);
    boolean bSuccess = false;

    if (isAutoReconnecting()) {
      try {
        // Starts over with the daemon parameters, so a stored session id is tried first again.
        contactDaemon(theDaemonParams);
        bSuccess = true;
      } catch (Throwable thr) {
        errMsg("Unable to reconnect: " + thr + "\n");
        Trace.printStackTrace(this, thr);
      }
    }
    leave("reconnect", "success=" + bSuccess);
    return bSuccess;
  } /* reconnect() */

  /** If true, the client tries to contact the daemon again when a
   * method invocation fails. */
  private boolean theAutoReconnectFlag = false;
  /** The parameters used to contact the daemon. */
  private EciClientParams theDaemonParams;
  /** The parameters of the client connection. */
  private EciClientParams theClientParams;
  /** When a client logs on to a service for the first time, the daemon
   * issues a session id, which can be used by clients to reconnect to a
   * their service. 
   */
  private String theSessionId;
  /** The character encoding to be used at the socket level. */
  private static final String TRANSPORT_ENCODING11 = "UTF8";
} /* EciClient */
