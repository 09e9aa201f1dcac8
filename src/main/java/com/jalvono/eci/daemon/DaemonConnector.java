package com.jalvono.eci.daemon;

import com.jalvono.eci.EciEncode;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;

/** * This class provides a mechanism for calling the EciDaemon
 * from ECI programs.  It also provides a simple interface for
 * sending data to and from the EciDaemon.
 * 
 */
public class DaemonConnector {

    /**
     * Creates a connector and determines the protocol version of the daemon.
     * 
     * @param sHostname daemon host
     * @param iPort daemon port
     * @param sPassword daemon password
     * @throws Exception if no protocol version is accepted by the daemon
     */
    public DaemonConnector(String sHostname, int iPort, String sPassword) 
    throws Exception {
        // The probe in findProtocolVersion reads host, port and password from these fields, so all
        // three must be set before it is called.
        theDaemonHost = sHostname;
        theDaemonPort = iPort;
        thePassword = sPassword;
        // This costs one or two round trips to the daemon. If neither dialect is accepted the
        // constructor throws, so a constructed connector always holds a non-null protocol version.
        theProtocolVersion = findProtocolVersion();
        if (Trace.isTraced(this)) {
            Trace.trcMsg(this, 
                         "Connected to " + 
                         sHostname + 
                         ":" + 
                         iPort + 
                         " protocol version " + 
                         theProtocolVersion);
        }
    }

    /**
     * Retrieve the hostname argument.
     * 
     * @return the daemon host name
     * 
     */
    public String getHost() {
        return theDaemonHost;
    }

    /**
     * Retrieve the port name argument.
     * 
     * @return the daemon port number
     * 
     */
    public int getPort() {
        return theDaemonPort;
    }

    /**
     * Retrieve the password argument.
     * 
     * @return the daemon password
     * 
     */
    public String getPassword() {
        return thePassword;
    }

    /**
     * Sets the password argument.
     * 
     * @param sPassword
     * 
     */
    public void setPassword(String sPassword) {
        // A null argument is ignored and the previous password stays in effect.
        if (sPassword != null)
            thePassword = sPassword;
    }

    /**
     * Retrieve the protocol version.
     * 
     * @return the JDP protocol version as a String.
     * 
     */
    public String getProtocolVersion() {
        return theProtocolVersion;
    }

    /**
     * Calls execRequest() to determines the proper dialect of the JDP protocol 
     * to use in sending over requests.  Basically sends a JDP1.1 request, then 
     * if it fails, sends a JDP1.0 request, to see what protocol to use.
     * 
     * @return the JDP protocol version as String
     * @exception Exception any network or protocol errors
     */
    protected String findProtocolVersion() 
    throws Exception {
        // The probe sends REQ_GET_LIST with empty arguments, first as JDP/1.1 and then as JDP/1.0.
        // A network error in the 1.0 attempt propagates from execRequest. An unsuccessful 1.0
        // reply becomes an Exception carrying the last reply line.
        String sProtocolVer = null;
        String aSrequest = null;
        boolean bTestFailed = false;
        StringList aSreply = null;

        // try protocol version 1.1
        aSrequest = buildRequest11(JDPRequests.REQ_GET_LIST, "", thePassword);
        try {
            aSreply = execRequest(aSrequest);
            bTestFailed = !successfulRequest(aSreply);
        } catch (Exception e) {
            // Any failure of the 1.1 attempt counts as "dialect not accepted", even a network
            // error. An unreachable daemon is therefore contacted twice before the constructor
            // fails.
            bTestFailed = true;
        }
        if (bTestFailed) {
            // Try protocol version 1.0
            aSrequest = buildRequest10(JDPRequests.REQ_GET_LIST, "", thePassword);
            bTestFailed = false;
            aSreply = execRequest(aSrequest);
            bTestFailed = !successfulRequest(aSreply);
            if (bTestFailed) {
                throw new Exception(getResultMessage(aSreply));
            }
            sProtocolVer = DaemonVerEnum.JDP1_0.getString();
        } else {
            sProtocolVer = DaemonVerEnum.JDP1_1.getString();
        }
        Trace.dbgMsg(this, "protocol version: " + sProtocolVer);
        return sProtocolVer;
    }

    /**
     * public StringList shutdownServer(String)
     * @param:  Session id string.
     * @return: A StringList of results.
     * @exception: java.lang.Exceptions
     * Shutdown the server. The parameter is the session ID.
     */
    public StringList shutdownServer(String sSessionId) 
    throws Exception {
        return execRequest(JDPRequests.REQ_SHUT_SERV, sSessionId);
    }

    /**
     * Shut down the daemon.
     * 
     * @param sOption  Shutdown mode
     * @return result list of strings
     * @exception: java.lang.Exceptions, such as UnknownHostException
     * 
     */
    public StringList shutdownDaemon(String sOption) 
    throws Exception {
        return execRequest(JDPRequests.REQ_SHUT_DEM, sOption);
    }

    /**
     * Enables the daemon to accept requests.
     * 
     * @return StringList of results.
     * @exception: java.lang.Exceptions, such as UnknownHostException
     * 
     */
    public StringList enableDaemon() 
    throws Exception {
        return execRequest(JDPRequests.REQ_ENB_DEM, "");
    }

    /**
     * Disables the daemon from accepting requests.
     * 
     * @return StringList of results.
     * @exception: java.lang.Exceptions, such as UnknownHostException
     * 
     */
    public StringList disableDaemon() 
    throws Exception {
        return execRequest(JDPRequests.REQ_DIS_DEM, "");
    }

    /**
     * Returns the daemon properties.
     * 
     * @return a Properties object, which may be used in application.
     * @exception: java.lang.Exceptions, such as UnknownHostException
     * 
     */
    public Properties getDaemonProperties() 
    throws Exception {
        Properties prop = null;

        // REQ_GET_PROP2 is tried first, and REQ_GET_PROP only after an unsuccessful reply. If both
        // fail the method returns null, not an empty Properties.
        StringList aSres = execRequest(JDPRequests.REQ_GET_PROP2, "");
        if (Trace.isTraced(this)) {
            Trace.trcMsg(this, "Result req REQ_GET_PROP2: " + aSres + "\n");
        }
        if (!successfulRequest(aSres)) {
            aSres = execRequest(JDPRequests.REQ_GET_PROP, "");
        if (Trace.isTraced(this)) {
            Trace.trcMsg(this, "Result req REQ_GET_PROP: " + aSres + "\n");
        }
            if (successfulRequest(aSres)) {
                prop = new Properties();
                // The older reply holds values only, by position: line i is the value of the i-th
                // constant yielded by DaemonPropertyEnum.enumerator(). Reordering or inserting
                // enum constants changes which name gets which value.
                Iterator<DaemonPropertyEnum> oIt = DaemonPropertyEnum.enumerator();
                int i = 0;
                while (oIt.hasNext()) {
                    String prop_name = oIt.next().getString();
                    String prop_value = aSres.getString(i);
                    prop.setProperty(prop_name, prop_value);
                    i++;
                }
            }
        } else {
            // New version which returns key-value pairs. The first number is the number of 
            // property values.
            int nr = 2 * Integer.parseInt((String) aSres.get(0));
            prop = new Properties();
            for (int i = 1; i <= nr; i += 2) {
                String prop_name = aSres.getString(i);
                String prop_value = aSres.getString(i + 1);
                prop.setProperty(prop_name, prop_value);
            }
        }
        return prop;
    }

    /**
     * Sets the daemon property for the daemon.
     * 
     * @param sProp Property name
     * @param sValue Property setting
     * 
     */
    public StringList setDaemonProperty(String sProp, String sValue) 
    throws Exception {
        // buildRequestBody splits this at the first '=' and URL-encodes only the part after it.
        return execRequest(JDPRequests.REQ_SET_PROP, sProp + "=" + sValue);
    }

    /**
     * Gets a set of server information.
     *
     * @param sSessionId Session ID.
     * @return  A StringList holding the server informations.
     *
     * @exception  java.lang.Exceptions
     */
    public StringList getServerInfo(String sSessionId) 
    throws Exception {
        return execRequest(JDPRequests.REQ_GET_INFO, sSessionId);
    }

    /**
     * public StringList getListServers()
     * @param:  
     * @return: A StringList of results.
     * @exception: java.lang.Exceptions
     * 
     */
    public StringList getListServers() 
    throws Exception {
        return execRequest(JDPRequests.REQ_GET_LIST, "");
    }

    /**
     * Builds a request in the detected protocol version and sends it
     * to the EciDaemon.  It is a private internal method.
     * 
     * @param id the request id code 
     * @param args String of arguments e.g., Session IDs
     * @throws Exception if there is any erorr in the network or protocol checking
     * @return StringList of results
     */
    private StringList execRequest(JDPRequests id, String args) 
    throws Exception {
        String aSrequest = null;

        // Any stored version other than JDP/1.0 is sent in the JDP/1.1 format.
        if (theProtocolVersion.equals(DaemonVerEnum.JDP1_0.getString())) {
            aSrequest = buildRequest10(id, args, thePassword);
        } else {
            aSrequest = buildRequest11(id, args, thePassword);
        }
        return execRequest(aSrequest);
    }

    /**
     * A public method to send over custom requests to the daemon
     * outside the normal request-handling process.
     * 
     * @param sRequest String of "raw" data to send over in request
     * @return StringList of result
     * @throws Exception if any problems sending over the request, e.g., network failure
     */
    public StringList execRequest(String sRequest) 
    throws Exception {
        // Every call opens a new socket and sends exactly one request. The reply is complete when
        // the daemon closes the connection.
        StringList aSresult = new StringArray();
        try {
            // execute the request
            Socket sock = new Socket(theDaemonHost, theDaemonPort);
            // The read timeout is 60 seconds. A timeout in readLine is a SocketTimeoutException,
            // which is an IOException and is caught by the inner handler. A slow daemon therefore
            // yields the lines read so far, not an error.
            sock.setSoTimeout(60000);
            BufferedReader inStream = new BufferedReader(new InputStreamReader(sock.getInputStream(), 
                                                                               DaemonConstants.DAEMON_ENCODING));
            PrintWriter outStream = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), 
                                                                           DaemonConstants.DAEMON_ENCODING));

            // send the string
            outStream.println(sRequest);
            outStream.flush();

            // read all answer lines
            try {
                String s;
                // readLine returns null once the daemon closes its side.
                while (null != (s = inStream.readLine())) {
                    aSresult.add(s);
                }
            } catch (IOException e) { // either EOF -> ok!
            }
            inStream.close();
            outStream.close();
            sock.close();
        } catch (Throwable t) {
            // Every failure, including Errors, is replaced by an Exception with this fixed text.
            // The cause appears only in the trace output.
            String errorMsg = "Could not communicate with daemon";
            Trace.errMsg(this, errorMsg + " " + t.getMessage() + "\n");
            Trace.printStackTrace(this, t);
            throw new Exception(errorMsg);
        }
        if (Trace.isDebugged(this)) {
            Trace.dbgMsg(this, "result: " + aSresult.toString());
        }
        return aSresult;
    }

    /**
     * Builds a JDP/1.0 request that can be sent to the daemon.
     * In JDP/1.0 this method acts as a wrapper to call generic 
     * method @see buildRequestBody(JDPRequests,String,String)
     *
     * @param id the request id code
     * @param args arguments for request (e.g., Session ID) 
     * @param password the password
     * @return the JDP-request String that is to be sent to the daemon server
     */
    public static String buildRequest10(JDPRequests id, String args, String password) {

        // Runs of blanks shrink to a single blank, e.g. "s1   s2" becomes "s1 s2".
        args = removeConsecutiveBlanks(args);

        // note: the replaced string is not assigned, args stay unchanged
        args.replace(' ', '&');

        // In JDP/1.0 the password is URL-encoded here. In JDP/1.1 it goes into the body unencoded,
        // and the whole body is encoded afterwards.
        password = URLEncoder.encode(password);

        String request;
        request = DaemonVerEnum.JDP1_0.getString();
        // Format is "JDP/1.0 <id> <body>", e.g. "JDP/1.0 7 pw&s1" for id code 7, password pw and
        // argument s1.
        request += " " + buildRequestBody(id, args, password);
        return request;
    }

    /**
     * Helper method for other request builder methods. Builds the data part of
     * the request (without protocol/encoding identifier).
     *
     * @param id the request id code
     * @param args arguments for request (e.g., Session ID)
     * @param password the password
     * @return the body of the JDP-request String that is to be sent to the daemon server,
     * with the arguments being URL-encoded.
     */
    public static String buildRequestBody(JDPRequests id, String args, String password) {

        // The body starts with the numeric id and a blank. REQ_ASSIGN_NEW and the two internal ids
        // append args raw with no password. REQ_ASSIGN_EX appends only the encoded args. Every
        // other id appends the password, plus '&' and the encoded args when args is non-empty.
        int argsLen = args.length();
        String request = id.getInt() + " ";
        if (id == JDPRequests.REQ_ASSIGN_NEW || 
            id == JDPRequests.REQ_INTERN1 || 
            id == JDPRequests.REQ_INTERN2) {
            request += args;
        } else if (id == JDPRequests.REQ_ASSIGN_EX) {
            request += URLEncoder.encode(args);
        } else if (id == JDPRequests.REQ_SET_PROP) {
            // Arguments form key=value, only the value is encoded
            try {
                // If there is no '=', idx is -1. The prefix is then empty and the whole string is
                // encoded as the value.
                int idx = args.indexOf("=");
                String val = args.substring(idx + 1);
                args = args.substring(0, idx + 1) + URLEncoder.encode(val);
                request += password + "&" + args;
            } catch (Exception e) {
            }
        } else {
            // Encode '&' and others ...
            request += (argsLen == 0 ? password : password + "&" + URLEncoder.encode(args));
        }
        return request;
    }

    /**
     * Help method to remove all consecutive blanks from a String.
     * @param str Input string that should be modified
     * @return String without consecutive blanks
     */
    private static String removeConsecutiveBlanks(String str) {
        // Each pass removes one blank of the first double blank and searches again from the start.
        // A run of n blanks needs n-1 passes to become one.
        StringBuffer sb = new StringBuffer(str);
        int i;
        // str is reassigned from sb after every deletion, so an index found in str is valid in sb.
        while ((i = str.indexOf("  ")) != -1) {
            sb.deleteCharAt(i);
            str = sb.toString();
        }
        return str;
    }

    /**
     * Builds a JDP/1.1 request that can be sent to the daemon.
     *
     * @param id the request id code
     * @param args arguments for request (e.g., Session ID)
     * @param password the password
     * @return the JDP-request String that is to be sent to the daemon server
     */
    private static String buildRequest11(JDPRequests id, String args, String password) {

        args = removeConsecutiveBlanks(args);
        // note: the replaced string is not assigned, args stay unchanged
        args.replace(' ', '&');
        String request = buildRequestBody(id, args, password);
        try {
            // In JDP/1.1 the whole body, password included, is passed through EciEncode using
            // DATA_ENCODING.
            request = EciEncode.eci_uuencode(request, 
                                             DaemonConstants.DATA_ENCODING);
        } catch (Exception ex) {
        }
        // Prefix protocol and encoding, strip the base64 header
        request = DaemonVerEnum.JDP1_1.getString() + 
                  " " + 
                  DaemonConstants.DATA_ENCODING + 
                  " " + 
                  request.substring("begin-base64".length());
        return request;
    }

    /**
     * Does logic to analyze result of these requests and see
     * if they were sucessful.
     * 
     * @param result a StringList of results from a request
     * @return boolean indicating success
     */
    public static boolean successfulRequest(StringList result) {
        boolean successful = false;

        if (result != null) {
            // The second-to-last reply line is the status code, and "0" means success. A reply
            // needs at least three lines to count as successful. Null or shorter replies are
            // failures.
            int errCodeIndex = result.size() - 2;
            if (errCodeIndex > 0) {
                successful = ((String) result.get(errCodeIndex)).equals("0");
            } else {
                successful = false;
            }
        }
        return successful;
    }

    /**
     * Returns the general result message after executing requests. Usually only
     * defined if the request terminated unsuccessfully.
     * 
     * @param result a StringList of results from a request
     * @return String with result message
     */
    public static String getResultMessage(StringList result) {
        String msg = "No reply";
        if (result != null) {
            // The message is the last line. A reply of fewer than two lines gives "No reply".
            int msgIndex = result.size() - 1;
            if (msgIndex > 0) {
                msg = (String) result.get(msgIndex);
            }
        }
        return msg;
    }

    /**
     * This is a static method used to keep track of RCS version info.
     * @return String containing RCS id info
     */
    public static String getClassRCSId() {
        return "$Id: DaemonConnector.java,v 34.5 2007/03/05 16:25:14 devuser Exp $";
    }

    /**
     * Returns the RCS version information. 
     * 
     * @return RCS information
     */
    public String getRCSId() {
        return getClassRCSId();
    }

    /** Name of daemon host */
    private String theDaemonHost;

    /** Port of daemon to connect to */
    private int theDaemonPort;

    /* Password of daemon */
    private transient String thePassword;

    /** Protocol version of Daemon */
    private String theProtocolVersion;

}
