/*
 * Handles the request whose code JDPRequests pairs with this class name (990): every call gets the
 * daemon-disabled error code and a fixed message, without reading the daemon or the request
 * fields.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.util.StringList;

import java.util.HashMap;

public class Internal1Handler extends AbstractHandler {
	
	@Override
	public StringList handleRequest(EciDaemon parentDaemon, HashMap<String, String> hash) {
	
		return buildResult(DaemonConstants.NO_PORT, "0", DaemonConstants.ERR_DAEMON_DISABLED, "Sorry, daemon not active");
	}

	public static String getClassRCSId() {
		return "$Id: Internal1Handler.java,v 34.5 2007/03/05 16:25:14 brg Exp $";
	}
}
