/*
 * Answers the server-listing request only when the request's password field equals the daemon's
 * admin password property, and otherwise returns the wrong-password error. The reply is a flat
 * string list: the daemon status, the server count, then for each server a marker line and its
 * key=value lines, then an "End of Servers" sentinel and four trailing fields that end in a status
 * code and a message. JavaDaemonConsole.printListServers parses exactly this layout.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringList;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/*
 * Daemon operation to return the list of all servers
 */
public class GetListOfServersHandler extends AbstractHandler {
   
	/*------------------------------------------------------------------------
	* Handling of the Request
	*-----------------------------------------------------------------------*/
	@Override
	public StringList handleRequest(EciDaemon parentDaemon, HashMap<String, String> hash) {
		StringList result;
		trcMsg("handleRequest(GetListOfServersHandler)");

		String password = hash.get("password");
		if(password.equals (parentDaemon.getDaemonProperty(DaemonPropertyEnum.ADMPWD))) {
			result = new StringArray();

			// The count and the server entries are read while the table's monitor is held, so they
			// agree with each other as far as other code also locks this table.
			synchronized(parentDaemon.getServerTable()) {

				// 0: append the status of the daemon (active or blocked)
				if (parentDaemon.isActive()) 
					result.add("active");
				else
					result.add("blocked");
				trcMsg("Number of servers = " + parentDaemon.getServerTable().size());

				// 1: append # of active servers
				result.add(String.valueOf(parentDaemon.getServerTable().size()));

				// get information about all servers
				Enumeration<AxalantServer> it = parentDaemon.servers();
				AxalantServer axaServ = null;

				while (it.hasMoreElements()) {
					axaServ = it.nextElement();
					// The console counts these marker lines to number the servers it prints.
					result.add("-- listing properties --");
					Properties prop = axaServ.getProp();
					
					Enumeration<?> enumKeys = prop.propertyNames();
					while(enumKeys.hasMoreElements()) {
						String key = (String)enumKeys.nextElement();
						Object value = prop.getProperty(key);
						result.add(key + "=" + value);
					}
					result.add("Port No.=" + axaServ.getPortNo());
					result.add("SessionId=" + axaServ.getSessionId());
					result.add("ServerState=" + axaServ.getState().getDescription());
					result.add("TimeoutShutdown=" + axaServ.getTimeUntilShutdown());
				}
				// The console's parsing loop stops at this sentinel, and the four fields after it
				// are read by their position from the end of the list.
				result.add("End of Servers");
			}

			// trailing result fields: codes and message
			result.add(String.valueOf(DaemonConstants.NO_PORT)); 
			result.add("0"); 
			result.add(String.valueOf(DaemonConstants.SUCCESSFUL_REQ)); 
			result.add("Successful request"); // message
		}
		else result = buildErrorResult(DaemonConstants.ERR_WRONG_ADMIN_PASSWORD, "Error: Wrong administration password");

		return result;
	}

	public static String getClassRCSId() {
		return "$Id: GetListOfServersHandler.java,v 34.6 2007/03/05 16:25:14 brg Exp $";
	}
}
