package com.jalvono.eci.daemon;

import com.jalvono.eci.CallException;
import com.jalvono.eci.ConnectionException;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;

/**************************************************************************
 * Handles the request "shutdownDaemon". Shuts down the daemon (option with password).
 **************************************************************************
 */
public class ShutdownDaemonHandler extends AbstractHandler {

	/****************************************************************************
	 * Handles a request. Called by EciDaemonThread via the
	 * AbstractHandler interface.
	 * @param parentDaemon  the parent object
	 * @param hash          the request attributes
	 **************************************************************************
	 */
	@Override
	public StringList handleRequest(EciDaemon parentDaemon, HashMap<String, String> hash) {
		StringList result;

		String password = hash.get("password");
		String cadimcmd = hash.get("cadimcmd");

		if (password.equals(parentDaemon.getDaemonProperty(DaemonPropertyEnum.ADMPWD))) {

			// The daemon's monitor is held for the whole shutdown, and the shutting-down flag is
			// set first, so no new request starts partway through.
			synchronized(parentDaemon) {   // Don't start new requests during shutdown
				EciDaemonThread.setDaemonShuttingDown(true);
				// Shut down the axalant servers only if command = AXALANTShutdown
				if (cadimcmd.equals("AXALANTShutdown")) {

					// Servers are stopped only when cadimcmd is exactly "AXALANTShutdown",
					// compared case-sensitively; otherwise only the daemon ends.
					Trace.trcMsg(this, "Daemon AND axalant servers will be shut down!\n");
					// deletes the servers out of the daemons list
					Enumeration<AxalantServer> it = parentDaemon.servers();
					AxalantServer axaServer = null;
					while (it.hasMoreElements()) {
						try {
							// Each server is removed from the table even when its shutdown fails
							// with a call, connection or null-pointer error.
							axaServer = it.nextElement();
							// send shutdown command to axalant at first
							Trace.trcMsg(this, "Sending shutdown command to server\n");
							axaServer.shutdown();
							// now remove it from the servers list
							Trace.trcMsg(this, "Removing server from hashtable\n");
							parentDaemon.removeAxalantServer(axaServer);
						} catch (NullPointerException npe) {
							Trace.trcMsg(this, "Removing server from hashtable\n");
							parentDaemon.removeAxalantServer(axaServer);
						} catch (CallException ce) {
							Trace.trcMsg(this, "Removing server from hashtable\n");
							parentDaemon.removeAxalantServer(axaServer);
						} catch (ConnectionException ccon) {
							Trace.trcMsg(this, "Removing server from hashtable\n");
							parentDaemon.removeAxalantServer(axaServer);
						}
					}
				} // end axalant shutdown

				// Let the while loop in the Daemon terminate
				parentDaemon.setRunning(false); 

				// Connect to the daemon's own port and send it the shutdown command
				try {
					// Connects to the daemon's own configured port; a non-numeric port or a failed
					// connection is caught below and only logged.
					Socket socket = new Socket(InetAddress.getLocalHost(), Integer.parseInt(parentDaemon.getDaemonProperty(DaemonPropertyEnum.PORT)));
					socket.setSoTimeout(60000);     // 1 minute

					try {
						BufferedReader	r = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
						PrintWriter	w = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "8859_1"), true);
						// Request line: protocol version, a space, the internal request number, a
						// space, then the URL-encoded admin password.
						String shutdown = DaemonVerEnum.JDP1_0.getString() + " " + JDPRequests.REQ_INTERN2.getInt() + " ";
						shutdown+=URLEncoder.encode(password);
						w.println(shutdown);
						w.flush();

						// The reply is never read; the socket is closed right after sending.
						try {r.close();} catch (Throwable ignore) {}
						try {w.close();} catch (Throwable ignore) {}

					} catch (Exception e) {  // when something goes wrong here, just don't care
						Trace.errMsg(this, "Could not communicate with daemon, " + e.getMessage() + "\n");
					}
					finally {
						try {socket.close();} catch (Throwable ignore) {}
					}

				} catch (Exception ee) { // Could not connect to daemon socket
					Trace.errMsg(this, "Could not connect to daemon, " + ee.getMessage() + "\n");
				}

			} // end of synchronized(parentDaemon) block

			// Success is reported even when the connection to the daemon failed and was only
			// logged.
			result = buildResult(	DaemonConstants.NO_PORT,
									"0",
									DaemonConstants.SUCCESSFUL_REQ,
									"Daemon shutdown regularly");
		} else {

			result = buildErrorResult(
						DaemonConstants.ERR_WRONG_ADMIN_PASSWORD,
						"Error: Wrong administration password");
		}

		return result;
  }

  
	public static String getClassRCSId() {	
	    return "$Id: ShutdownDaemonHandler.java,v 34.6 2007/03/05 16:25:14 dev Exp $";
  	}
}
