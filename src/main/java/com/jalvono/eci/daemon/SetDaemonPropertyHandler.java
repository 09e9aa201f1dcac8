/*
 * Handles a request to change one daemon property. The request's password is checked against the
 * daemon's admin password first, and only on a match are the "key" and "value" attributes applied
 * to the daemon, with the key turned into a daemon property type. The reply is either a success
 * result or an error result.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.util.StringList;

import java.util.HashMap;

/**************************************************************************
 * Handles the request "setDaemonProperty". Changes the current properties of the daemon.
 **************************************************************************
 */
public class SetDaemonPropertyHandler extends AbstractHandler {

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

		// The check calls equals on the request's value, so the request must carry a "password"
		// attribute.
		if (password.equals(parentDaemon.getDaemonProperty(DaemonPropertyEnum.ADMPWD))) {
			String key   = hash.get("key");
			String value = hash.get("value");
			// Any exception, from an unknown key name in fromString or from setDaemonProperty,
			// becomes the ERR_UNABLE_CHANGE_PROP error result instead of propagating.
			try {
				parentDaemon.setDaemonProperty(DaemonPropertyEnum.fromString(key), value);
			    result = buildResult(DaemonConstants.NO_PORT,
					"0",
					DaemonConstants.SUCCESSFUL_REQ,
					"Successful request");
			} catch (Exception e) {
				result = buildErrorResult(
							DaemonConstants.ERR_UNABLE_CHANGE_PROP,
							"Could not change daemon property");
			}
		} else {
			// A wrong password leaves every daemon property unchanged.
			result = buildErrorResult(
						DaemonConstants.ERR_WRONG_ADMIN_PASSWORD,
						"Error: Wrong administration password");
		}

		return result;
  	}

	public static String getClassRCSId() {
		return "$Id: SetDaemonPropertyHandler.java,v 34.5 2007/03/05 16:25:14 dev Exp $";
  	}

}
