/*
 * Turns a client away without serving it. run first reads and discards whatever the client sent,
 * then writes a fixed busy reply in the same four-line layout of port, session ID, error code and
 * message that AbstractHandler.buildResult produces. The handler owns the socket from
 * construction, and the finally block closes it whether or not the read or the write succeeded.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.trace.Trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * This class waits for daemon connection (from eci client), and rejects
 * incoming request replying with busy message.
 *
 * @see com.jalvono.eci.daemon.EciDaemon
 */
class BusyReplyHandler implements Runnable {

    private EciDaemon theDaemon;
    private Socket theSocket;

    BusyReplyHandler(EciDaemon daemon, Socket clientSocket) {
        theDaemon = daemon;
        theSocket = clientSocket;
    }

    public void run() {

        Thread.currentThread().setName("BusyReplyHandler");
        PrintWriter writer = null;
        BufferedReader reader = null;

        try {

            // The one-second read timeout limits the drain: a client that keeps its side open
            // without ending the stream makes read throw SocketTimeoutException after a second of
            // silence, and the catch below logs that before the reply is written. The loop also
            // stops at end of stream (-1) or at a NUL character (0).
            try {
                // Reader creation
                reader = new BufferedReader(new InputStreamReader(theSocket.getInputStream(), "ASCII"));

                // set SO_LINGER option to false
                theSocket.setSoLinger(false, 0);
                // set SO_TIMEOUT to 1s
                theSocket.setSoTimeout(1000);

                // Drain the request
                while (reader.read() > 0) {

                }
            } catch (Throwable t) {
                errMsg("Error reading from " + "client socket: " + t.getMessage());
                // continue anyway, tell the client we're busy
            }

            // Autoflush is on, so each println is sent at once; closing this writer closes the
            // socket's output stream, which by the java.net.Socket contract also closes the
            // socket.
            writer = new PrintWriter(new OutputStreamWriter(theSocket.getOutputStream(), "ASCII"), true);
            trcMsg("Read command string from client, printing busy" + " message to client\n");

            // Send busy message.
            try {
                writer.println("0"); // Port number
                writer.println("0"); // Session ID
                // Port 0, session ID 0 and error code 200 are what a client receives when the
                // daemon rejects its request as busy.
                writer.println("200"); // Error code
                writer.println("Daemon busy, try again later"); // Message
                writer.close();

            } catch (Exception e) {
                errMsg("Could not send back busy message to client\n");
            }
            reader.close();

        } catch (IOException e) {
            errMsg("Bad communication" + " with client\n");
            // close everything and exit
        } finally {

            // close all resources
            try {
                theSocket.close();
            } catch (Throwable t) {
                errMsg("Unable to close client connection: " + t.getMessage() + "\n");
            }
        }

    }

    public String getRCSId() {
        return getClassRCSId();
    }

    public static String getClassRCSId() {
        return "$Id: BusyReplyHandler.java,v 34.4 2007/03/05 16:25:13 brg Exp $";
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
