/*
 * Switches the daemon back into service for a client that supplies the administration password.
 * When the "password" entry of the request map equals the daemon's ADMPWD property, it calls
 * setActive(true) and replies with a success result; otherwise it replies with a wrong-password
 * error.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.util.StringList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

public class EnableDaemonHandler extends AbstractHandler
{
	public EnableDaemonHandler()
	{
	}

	@Override
	public StringList handleRequest(
		EciDaemon parentDaemon, HashMap<String, String> hash)
	{
		StringList result;
		String password = hash.get("password");

		// setActive(true) runs only after the check passes, so a wrong password leaves the
		// daemon's active state as it was.
		if (passwordMatches(password,
				parentDaemon.getDaemonProperty(DaemonPropertyEnum.ADMPWD)))
		{
			parentDaemon.setActive(true);
			result = buildResult(DaemonConstants.NO_PORT, "0", DaemonConstants.SUCCESSFUL_REQ, "Successful request");
		}
		else
		{
			result = buildErrorResult(DaemonConstants.ERR_WRONG_ADMIN_PASSWORD, "Error: Wrong administration password");
		}

		return result;
	}

	/**
	 * Compares the UTF-8 bytes of both strings with MessageDigest.isEqual. An unset ADMPWD (null)
	 * rejects every password, and strings whose encodings differ in length never match.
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
		return "$Id: EnableDaemonHandler.java,v 34.5 2007/03/05 16:25:14 devuser Exp $";
	}
}
