/*
 * Gives every call a successful status and the fixed message "Req. 992", without using the daemon
 * or the request fields; JDPRequests pairs this class name with code 992.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.util.StringList;

import java.util.HashMap;

public class Internal2Handler extends AbstractHandler {
	
	@Override
	public StringList handleRequest(EciDaemon parentDaemon, HashMap<String, String> hash) {
		return buildResult(DaemonConstants.NO_PORT, "0", DaemonConstants.SUCCESSFUL_REQ, "Req. 992");
	}

	public static String getClassRCSId() {
		return "$Id: Internal2Handler.java,v 34.5 2007/03/05 16:25:14 brg Exp $";
	}
}
