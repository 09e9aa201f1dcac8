package com.jalvono.eci.daemon;

import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringList;

import java.util.HashMap;

/*
 * Daemon operation to register a systems port number
 */
public class RegisterServerHandler extends AbstractHandler {
   
	/*------------------------------------------------------------------------
	* Handling of the Request
	*-----------------------------------------------------------------------*/
	@Override
	public StringList handleRequest(EciDaemon parentDaemon, HashMap<String, String> hash) {

		StringList result = null;
		String sessionID = hash.get("sessionID");

		// Get the server from the session ID.
		AxalantServer axaServ = null;
		try {
			// A busy or lost server leaves axaServ null, and the error result is set by the catch
			// blocks below.
			axaServ = parentDaemon.getServerWithSessionId(sessionID, true);
		}
		catch (ServerBusyException e) {
			result = buildErrorResult(DaemonConstants.ERR_SRV_BUSY, "Error: server with requested ID is busy");
		}
		catch(ServerLostException e) {
			// A lost server is reported with the same busy code and then removed from the daemon's
			// table.
			result = buildErrorResult(DaemonConstants.ERR_SRV_BUSY, "Error: lost server with requested ID");
			// remove the server from the hashtable
			Trace.trcMsg(this, "Removing server from hashtable (was lost)\n");
			parentDaemon.removeAxalantServer(sessionID);
		}

		// if we found no server with that session ID
		if (axaServ == null) {
			// Keeps the busy or lost error set above.
			if (result == null)
				result = buildErrorResult(DaemonConstants.ERR_SRV_ID_WRONG, "Error: no server with the requested ID");
		}

		// if we found a server with that session ID => register system
		else {
			if (result == null)
				result = buildResult(DaemonConstants.NO_PORT, "0", DaemonConstants.SUCCESSFUL_REQ, "Successful request");

			// now do the action: register the given port number in server
			int port = 0;

			try {
				// A missing or non-numeric port returns code 13 at once, without calling register.
				port = Integer.parseInt(hash.get("port"));
			} catch (Exception e) {
				result = buildErrorResult(13, "Error: Illegal request: Could not get port number");
				return result;
			}

			// Register the server port
			try {
				// Both a false return and an exception report ERR_SRV_STARTUP.
				boolean ok = axaServ.register(port);
				if (!ok)
					result = buildErrorResult(DaemonConstants.ERR_SRV_STARTUP, "Error: Could not register server");
			}
			catch(Exception e) {
				result = buildErrorResult(DaemonConstants.ERR_SRV_STARTUP, "Error: Caught exception during registration");
			}

		}				

		return result;
	}

	public static String getClassRCSId() {
		return "$Id: RegisterServerHandler.java,v 34.7 2007/03/05 16:25:14 brg Exp $";
	}
}
