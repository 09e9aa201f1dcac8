/*
 * Returns the values of all daemon properties to a client that supplies the administration
 * password. It sends one line per property in DaemonPropertyEnum declaration order, without names,
 * and masks the administration password's slot. Four status lines follow, and a wrong password
 * yields only an error result.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringList;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

public class GetDaemonPropertiesHandler extends AbstractHandler
{
	public GetDaemonPropertiesHandler()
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
			result = new StringArray();
			// values() yields the constants in declaration order, and no names are sent, so the
			// client must know that order. N properties give N + 4 lines.
			for (DaemonPropertyEnum prop : DaemonPropertyEnum.values())
			{
				if (prop == DaemonPropertyEnum.ADMPWD)
				{
					// The placeholder keeps this position filled, so later values do not shift up
					// by one line.
					result.add("*****"); /* Don't return password here */
				}
				else
				{
					result.add(parentDaemon.getDaemonProperty(prop));
				}
			}
			result.add(String.valueOf(DaemonConstants.NO_PORT));
			result.add("0");
			result.add(String.valueOf(DaemonConstants.SUCCESSFUL_REQ));
			result.add("Successful request");
		}
		else
		{
			result = buildErrorResult(DaemonConstants.ERR_WRONG_ADMIN_PASSWORD, "Error: Wrong administration password");
		}

		return result;
	}

	/**
	 * A null ADMPWD means no password is accepted; otherwise the UTF-8 bytes must match exactly.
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
		return "$Id: GetDaemonPropertiesHandler.java,v 34.5 2007/03/05 16:25:14 devuser Exp $";
	}
}
