package com.jalvono.eci.daemon;

import com.jalvono.share.util.StringList;

import java.util.HashMap;
import java.util.Vector;

/**
 * This class assigns new (or existing, if known) Axalant server to the
 * requesting client.
 */
public class AssignNewServerHandler extends AbstractHandler {

	public StringList handleRequest(EciDaemon parentDaemon, HashMap<String, String> argHashMap) {

		StringList result = null;
		AxalantServer axaServer = null;
		int errCode = 0;
		String errMessage = null;
		boolean newServerRequired;
		ServerProperties serverProp = null;

		// Only the map values reach ServerProperties. The keys are dropped, and the order follows
		// HashMap iteration.
		Vector<String> v = new Vector<String>(argHashMap.values());

		try {
			// TOUT_SD gives the default timeout, "0" if unset. A non-numeric value throws
			// NumberFormatException, which is not caught here.
			float defTimeout = Float.parseFloat(parentDaemon.getDaemonProperty(DaemonPropertyEnum.TOUT_SD,
					"0"));

			serverProp = new ServerProperties(v, defTimeout);

			// putting properties through the mapper
			parentDaemon.getMapping().map(serverProp);

			// Only a scope equal to "PRIVATE" forces a new server. Any other scope, or none, tries
			// to reuse a server first.
			newServerRequired = AxalantPropTypeEnum.SCOPE_PRIVATE.equals(serverProp.get(AxalantPropTypeEnum.SCOPE));

			// Lookup and creation happen under the server-table lock, so other holders of that
			// lock see no change between the miss and the creation.
			synchronized (parentDaemon.getServerTable()) {

				// if searching for existing server
				if (!newServerRequired) {
					axaServer = parentDaemon.getAxalantServer(serverProp);
				}
				// if no existing, create new server anyway
				if (axaServer == null) {
					newServerRequired = true;
					axaServer = new AxalantServer(parentDaemon, ServerTypeEnum.NON_PRESTART, serverProp);
				}
			}

			// newServerRequired is also true when no match was found, so those servers take the
			// init branch.
			if (!newServerRequired) {

				ServerStateEnum servState = axaServer.getState();

				// Sleep until server is ready or error occurs
				while (servState.getInt() < ServerStateEnum.READY.getInt()) {
					try {
						// Polls every 500 ms with no upper limit until the state reaches READY or
						// 100 or more. Interrupts are ignored.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					servState = axaServer.getState();

					// Check if the server finished with an error
					if (servState.getInt() >= 100) {
						// States of 100 or more are error states. The exit value selects the error
						// code, and any unlisted value gives ERR_SRV_TERMINATED.
						if (axaServer.getExitValue() == 84) {
							errMessage = "Error: wrong password";
							errCode = DaemonConstants.ERR_SRV_WRONG_PASSWORD;
						} else if (axaServer.getExitValue() == 62) {
							errMessage = "Error: unknown user";
							errCode = DaemonConstants.ERR_SRV_UNKNOWN_USER;
						} else {
							errMessage = "Error: server terminated with exit code: " + axaServer.getExitValue();
							errCode = DaemonConstants.ERR_SRV_TERMINATED;
						}
						break;
					}

				}

				// A state below 100 here means the loop ended by reaching READY or above.
				if (servState.getInt() < 100) {

					// Server ready lets build the result
					result = buildResult(axaServer.getPortNo(), axaServer.getSessionId(), DaemonConstants.SUCCESSFUL_REQ,
							"Successful request");
				}

			} else { // if this is new server

				// initialize server with parameters specified
				axaServer.init();

				// Server ready lets build the result
				result = buildResult(axaServer.getPortNo(), axaServer.getSessionId(), DaemonConstants.SUCCESSFUL_REQ,
						"Successful request");
			}

		} catch (ServerPropertiesException e) {
			result = buildErrorResult(e.getErrorCode(), e.getMessage());
		} catch (ServerStartUpException e) {
			// Axalant server process has not been initiated, there is no
			// process to destroy
			if (axaServer != null && axaServer.getProcess() == null) {
				// The server is removed only when no process was started.
				parentDaemon.removeAxalantServer(axaServer);
			}

			String err = e.getMessage();
			if (e.hasDetails()) {
				err = err + ": " + e.getDetails();
			}
			result = buildErrorResult(e.getErrorCode(), err);
		}

		if (result == null) {
			if (errCode == 0) {
				errCode = DaemonConstants.ERR_UNKNOWN;
			}
			result = buildErrorResult(errCode, errMessage);
		}

		// Return the result.
		return result;
	}

	public static String getClassRCSId() {
		return "$Id: AssignNewServerHandler.java,v 34.5 2007/03/05 16:25:13 brg Exp $";
	}

}
