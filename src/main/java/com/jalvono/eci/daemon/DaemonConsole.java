package com.jalvono.eci.daemon;

import com.jalvono.share.callable.CallableParam;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringList;
import com.jalvono.share.util.TypedProperties;
import com.jalvono.share.util.TypedSysProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLEncoder;

/** * This class is a command line administration of the EciDaemon.
 * 
 */

public class DaemonConsole {
    /**
     * Creates a console configured by the given properties.
     * 
     * @param  props be TypedProperties object that will be used to configure the console object.
     */
    public DaemonConsole(TypedProperties props) {
        // Trace state is loaded from the properties only while theMainFlag is set.
        enter("DaemonConsole", "prop=" + props);
        thePropMan = props;
        if (theMainFlag) {
            Trace.loadState(thePropMan);
        }
    }

    /**
     * Sets the host where the daemon is running.
     * 
     * This is the first parameter of command line.
     * 
     * @param host daemon host name
     */
    private void setHost(String host) {
        theHost = host;
    }

    /**
     * Retrieves the daemon host defined in command line.
     * 
     * @return a String representing the daemon host name
     */
    private String getHost() {
        return theHost;
    }

    /**
     * Sets the daemon port.
     * 
     * This is the second parameter of command line.
     * 
     * @param port daemon port number
     */
    private void setPort(String port) {
        thePort = port;
    }

    /**
     * Retrieves the daemon port defined in command line.
     * 
     * @return a String representing the port number
     */
    private String getPort() {
        return thePort;
    }

    /**
     * Command line entry point.
     * 
     * @param args command line arguments: [-h|-i=<iniFile>] host port
     */
    public static void main(String[] args) {
        // Init tracing!
        Trace.addMask(DaemonConsole.class, 1);
        CallableParam par = new CallableParam(args);
        Trace.trcMsg(DaemonConsole.class, "Command line: " + par + "\n");
        // -h or -? prints the usage and returns without calling System.exit.
        if (par.getOption("h") != null || null != par.getOption("?")) {
            System.err.println("Usage: DaemonConsole [-h|-i=<iniFile>] host port");
            return;
        }
        try {
            DaemonConsole console = null;
            String optInifile = par.getOption("i");
            if (optInifile != null) {
                console = new DaemonConsole(new TypedSysProperties(new File(optInifile)));
            } else {
                console = new DaemonConsole(new TypedSysProperties());
            }
            console.setHost(par.getArg(0));
            console.setPort(par.getArg(1));
            // The exit status is the result of run: 0 if the daemon answered, 1 if not.
            // Initialization failures also exit with 1.
            System.exit(console.run(par));
        } catch (Throwable t) {
            Trace.errMsg("Could not initialize: " + t + "\n");
            Trace.printStackTrace(t);
            System.exit(1);
        }
    }

    /**
     * Sends a JDP/1.0 request to the daemon and reads all answer lines.
     * 
     * @param args request arguments, may be null
     * @param request request id code
     * @return answer lines of the daemon
     */
    private StringList execRequest(int request, String args) {
        // Unlike DaemonConnector, this always speaks JDP/1.0 and never throws. Any failure is
        // logged and an empty list is returned, which run treats as "not reached".
        StringList result = new StringArray();
        try {
            // execute the request
            Socket sock = new Socket(getHost(), Integer.parseInt(getPort()));
            sock.setSoTimeout(60000);
            BufferedReader inStream = new BufferedReader(new InputStreamReader(sock.getInputStream(), 
                                                                               DaemonConstants.DAEMON_ENCODING));
            PrintWriter outStream = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), 
                                                                           DaemonConstants.DAEMON_ENCODING));

            // send the string
            String sMessage = DaemonVerEnum.JDP1_0.getString() + " " + request;
            // Fields are separated by blanks. Password and args are URL-encoded, so any blanks
            // inside them become '+' and cannot split fields.
            sMessage += " " + URLEncoder.encode(thePassword);
            // A null args leaves out the last field. An empty string still appends a trailing
            // blank.
            if (args != null) {
                sMessage += " " + URLEncoder.encode(args);
            }
            // The trace shows only protocol and request id, never the password or arguments.
            trcMsg("Sending request '" + DaemonVerEnum.JDP1_0.getString() + " " + request + "'\n");
            outStream.println(sMessage);
            outStream.flush();

            // read all answer lines
            try {
                String s;
                while (null != (s = inStream.readLine())) {
                    result.add(s);
                }
            } catch (IOException e) { // either EOF -> ok!
            }
            inStream.close();
            outStream.close();
            sock.close();
        } catch (Throwable t) {
            String sError = "Could not communicate with daemon";
            errMsg(sError + " " + t.getMessage() + "\n");
            Trace.printStackTrace(this, t);
        }
        return result;
    }

    /**
     * Reads the daemon password and sends a request to the daemon.
     * 
     * @param args command line parameters
     * @return return code
     */
    public int run(CallableParam args) {
        int rc = 0;
        // The password is prompted for on every run, before the single request is sent.
        thePassword = Console.readPassword("Daemon password:");
        // REQ_GET_PROP serves only as a reachability check. Only an empty answer gives rc 1, so a
        // reply rejecting the password still yields 0.
        StringList answer = execRequest(JDPRequests.REQ_GET_PROP.getInt(), "");
        trcMsg("Daemon answer is " + answer);
        if (answer.isEmpty()) {
            rc = 1; // no answer: the daemon could not be reached
        }
        return rc;
    }

    /**
     * Returns the RCS version information.
     * 
     * @return RCS information
     */
    public String getRCSId() {
        return getClassRCSId();
    }

    /**
     * Shows RCS information.
     * 
     * @return RCS information
     */
    public static String getClassRCSId() {
        return "$Id: DaemonConsole.java,v 34.6 2007/03/05 16:25:14 devuser Exp $";
    }

    /**
     * Prints a message with FATAL status.
     * 
     * @param msg Message to be traced.
     */
    protected void fatalMsg(String msg) {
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

    /** Name of the host. */
    private String theHost = "";

    /** Port id of the daemon. */
    private String thePort = "";

    /** TypedProperties for this object. */
    private TypedProperties thePropMan;

    /** Password for the daemon. Transient. */
    private transient String thePassword = "";

    /** Static flag. */
    private static boolean theMainFlag = false;
}
