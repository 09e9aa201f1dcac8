package com.jalvono.eci.daemon;

import com.jalvono.eci.CallException;
import com.jalvono.eci.ConnectionException;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringList;

import java.util.HashMap;

/**************************************************************************
 * Handles the request "shutdownServer".
 **************************************************************************
 */
public class ShutdownServerHandler extends AbstractHandler {

	/**************************************************************************
	 * Handles a request. Called by EciDaemonThread via the
	 * AbstractHandler interface.
	 * @param parentDaemon  the parent object
	 * @param hash          the request attributes
	 **************************************************************************
	 */
	@Override
	public StringList handleRequest(EciDaemon parentDaemon, HashMap<String, String> hash) {

		StringList	result = null;

		// Check admin password
		if (hash.get("password").equals(parentDaemon.getDaemonProperty(DaemonPropertyEnum.ADMPWD))) {
			// Get server from parent by ID
			AxalantServer	axaServ = null;
			String sessionID = hash.get("sessionID");
			try {
				// A lookup that raises ServerBusyException or ServerLostException is answered
				// below, both with ERR_SRV_BUSY.
				axaServ = parentDaemon.getServerWithSessionId(sessionID, true);

				if (axaServ == null) {		// no server with ID
					result = buildErrorResult(DaemonConstants.ERR_SRV_ID_WRONG, "Error: no server with the requested ID");
				} else {
					try {
						// Check server is ready
						ServerStateEnum servState = axaServ.getState();
						if (servState == ServerStateEnum.BUSY)
							result = buildErrorResult(DaemonConstants.ERR_SRV_BUSY, "Error: server with requested ID is busy");
						else if (servState.getInt() >= 100)
						{
							// An error state, with a value of 100 or more, is answered with the
							// process exit value, and the entry is dropped without sending a
							// shutdown.
							result = buildErrorResult(DaemonConstants.ERR_SRV_STARTUP, "Error: axalant start-up failed. Exit code: "
								+ axaServ.getExitValue());
							// Remove from table
							parentDaemon.removeAxalantServer(axaServ);
						}
						else if (servState != ServerStateEnum.READY)
						{
							// Any other state that is not READY, such as START or CHECK, is
							// refused and the server stays in the table.
							result = buildErrorResult(12, "Error: Cannot shutdown server in state "
								+ servState.getDescription());
						}
						else {	// state must be READY
							// Send shutdown command to axalant at first
							Trace.trcMsg(this, "Sending shutdown command to server\n");
							// Only a READY server is sent the shutdown command.
							axaServ.shutdown();
							// now remove it from the server table
							Trace.trcMsg(this, "Removing server from hashtable\n");
							parentDaemon.removeAxalantServer(axaServ);
						}

					} catch (NullPointerException npe) {
						// After a failed shutdown the server is still removed, and since result
						// stays null the request is reported as successful.
						Trace.trcMsg(this, "Removing server from hashtable\n");
						parentDaemon.removeAxalantServer(axaServ);
					} catch (CallException ce) {
						Trace.trcMsg(this, "Removing server from hashtable\n");
						parentDaemon.removeAxalantServer(axaServ);
					} catch (ConnectionException ccon) {
						Trace.trcMsg(this, "Removing server from hashtable\n");
						parentDaemon.removeAxalantServer(axaServ);
					}
					// Set result if not already set
					if (result == null)
					    result = buildResult(DaemonConstants.NO_PORT, "0", DaemonConstants.SUCCESSFUL_REQ,
										"Successful request");
				}

			} catch (ServerBusyException e) {
				result = buildErrorResult(DaemonConstants.ERR_SRV_BUSY, "Error: server with requested ID is busy");
			} catch (ServerLostException e) {
				// A lost server is also answered with ERR_SRV_BUSY, with only the message telling
				// the two cases apart.
				result = buildErrorResult(DaemonConstants.ERR_SRV_BUSY, "Error: lost server with requested ID");
			}

		} else {	// bad admin password
		    result = buildErrorResult(DaemonConstants.ERR_WRONG_ADMIN_PASSWORD, "Error: Wrong administration password");
		}

		return result;
  	}

	public static String getClassRCSId() {	
	    return "$Id: ShutdownServerHandler.java,v 34.6 2007/03/05 16:25:14 dev Exp $";
  	}
}
