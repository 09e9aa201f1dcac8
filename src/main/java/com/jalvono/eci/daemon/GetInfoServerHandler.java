/*
 * Reports the state of one managed server to a client that supplies the administration password.
 * The server is looked up in the daemon by the request's "sessionID" entry. Its type, state,
 * connection count and time until shutdown are sent as key=value lines, followed by four status
 * lines. An unknown ID, a busy server or a lost server each produce an error result, and a lost
 * server is also removed from the daemon.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

public class GetInfoServerHandler extends AbstractHandler
{
	public GetInfoServerHandler()
	{
	}

	@Override
	public StringList handleRequest(
		EciDaemon parentDaemon, HashMap<String, String> hash)
	{
		StringList result;
		String password = hash.get("password");

		if (passwordMatches(password,
				parentDaemon.getDaemonProperty(DaemonPropertyEnum.ADMPWD)))
		{
			String sessionID = hash.get("sessionID");
			AxalantServer axaServ = null;

			try
			{
				// A null result means no server is registered under this ID. The two exceptions
				// below cover a server that is found but cannot answer.
				axaServ = parentDaemon.getServerWithSessionId(sessionID, true);
				if (axaServ != null)
				{
					result = new StringArray();
					// Type and state are sent as their integer codes through getInt(), so each
					// line reads as the key, "=", and a number.
					result.add("ServerType="
							+ axaServ.getServerType().getInt());
					result.add("ServerState="
							+ axaServ.getState().getInt());
					result.add("NumberOfConn="
							+ axaServ.getLastNumberOfConn());
					result.add("TimeoutShutdown="
							+ axaServ.getTimeUntilShutdown());
					result.add(String.valueOf(DaemonConstants.NO_PORT));
					result.add("0");
					result.add(String.valueOf(DaemonConstants.SUCCESSFUL_REQ));
					result.add("Successful request");
				}
				else
				{
					result = buildErrorResult(DaemonConstants.ERR_SRV_ID_WRONG,
						"Error: no server with the requested ID");
				}
			}
			catch (ServerBusyException e)
			{
				// Busy and lost servers share the ERR_SRV_BUSY code; only the message text tells
				// them apart.
				result = buildErrorResult(DaemonConstants.ERR_SRV_BUSY,
					"Error: server with requested ID is busy");
			}
			catch (ServerLostException e)
			{
				result = buildErrorResult(DaemonConstants.ERR_SRV_BUSY,
					"Error: lost server with requested ID");
					/* Remove server from hashtable */
				Trace.trcMsg(this, "Removing server from hashtable (was lost)\n");
				// Removes the daemon's entry for this session ID after the error result has
				// already been built.
				parentDaemon.removeAxalantServer(sessionID);
			}
		}
		else
		{
			result = buildErrorResult(DaemonConstants.ERR_WRONG_ADMIN_PASSWORD, "Error: Wrong administration password");
		}

		return result;
	}

	/**
	 * A null ADMPWD rejects all input; otherwise the UTF-8 encodings of both strings are compared
	 * with MessageDigest.isEqual.
	 */
	private static boolean passwordMatches(String given, String expected)
	{
		if (expected == null)
		{
			return false;
		}
		return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
			expected.getBytes(StandardCharsets.UTF_8));
	}

	   /**
	    * the RCS-id
	    * @return the RCS-id, including revision and date
	    */
	public static String getClassRCSId()
	{
		return "$Id: GetInfoServerHandler.java,v 34.6 2007/03/05 16:25:14 devuser Exp $";
	}
}
