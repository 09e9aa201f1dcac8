package com.jalvono.eci.daemon;

import com.jalvono.share.trace.Trace;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

/**************************************************************************
 * Class to store and compare property sets of the axalant server.
 **************************************************************************
 */
class ServerProperties extends Properties {


	/**
	 * RCS method to return the RCS ID of this class.
	 * This is used to store version source info in 
	 * any generated .jar file.
	 */
	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {
		return "$Id: ServerProperties.java,v 34.5 2007/03/05 16:25:14 dev Exp $";
	}

	/**************************************************************************
	 * Creates the property table for AXALANT server initialisation.
	 * Uses the server defaults and loads the key=value pairs of PROPLIST
	 * into this property set.
	 *
	 * @param propList String Vector containing the properties (command line)
	 * @param defTimeout default timeout in minutes for a key-only TIMEOUT entry
	 **************************************************************************
	 */
	ServerProperties(Vector<String> propList, float defTimeout)
	throws ServerPropertiesException {
		// Keys not set here fall back to the daemon's server defaults, and every get() below also
		// returns those defaults.
		super(EciDaemon.getServerDefaults());
		enter("ServerProperties", "defTimeout=" + defTimeout);
		for(String keyValuePair : propList) {
			// An unknown keyword skips only that entry; any other failure, such as a null entry,
			// aborts construction with code 51.
			try {
				// Set up Key value pair
				String key = null;
				String value = null;
				// Split at the first '=', so the value may itself hold '='; "USER=a=b" gives key
				// "USER" and value "a=b".
				int	pos	= keyValuePair.indexOf('=');
				if (pos == -1) {	// key only
					// Key-only entries are looked up as written; only keys from key=value entries
					// are upper-cased first.
					key	 = keyValuePair;
					value = "";
				} else {	// key=value
					key	 = keyValuePair.substring(0, pos).toUpperCase();
					value = keyValuePair.substring(pos+1);
				}
				trcMsg("Keyword is " + key + "\n");

				// Associate key with constant
				AxalantPropTypeEnum prop = AxalantPropTypeEnum.fromString(key);

				// Convert value for upper/lower case
				if (prop.ignoreCase())
					value = value.toUpperCase();

				// Dump value unless it is a password
				if (prop != AxalantPropTypeEnum.PASSWORD)
					trcMsg("Value is " + value + "\n");

				// if the key was key-only,
				// use defaults for scope and timeout
				// and blank for all others
				if (pos == -1) {	// key only
					// A bare SCOPE means PUBLIC, a bare TIMEOUT means defTimeout, and any other
					// bare key is stored blank.
					if (prop == AxalantPropTypeEnum.SCOPE)
						value = "PUBLIC";
					else if (prop == AxalantPropTypeEnum.TIMEOUT)
						value = "" + defTimeout;
					else
						value = "";
				}

				// Minutes become milliseconds: "2.5" is stored as "150000.0". An unparsable value,
				// including an empty one, is stored as "0".
				if (prop == AxalantPropTypeEnum.TIMEOUT) {
					// Convert value from minutes to milliseconds
					try {
						value = Float.toString(
							Float.valueOf(value).floatValue() * 60000);
					} catch (NumberFormatException e) {
						// Fall back to zero
						value = "0";
					}
				}

				// Try to set property and store value
				set(prop, value);

			} catch (NoSuchElementException e) {
				// Ignore the entry
				trcMsg("Unknown keyword\n");
			} catch (Exception e) {
				errMsg("Error: illegal property format!\n");
				throw new ServerPropertiesException("Error: false property format", 51);
			}
		}

		// Verify required properties are set (user and appl must be non-blank)
		if (get(AxalantPropTypeEnum.USERNAME).equals("") || get(AxalantPropTypeEnum.APPLICATION).equals("")) {
			// Blank includes unset, because get() returns "" when neither this set nor the
			// defaults hold the key; failure uses code 52.
			errMsg("Error: missing required information in command string!\n");
			throw new ServerPropertiesException("Error: missing required information in command string", 
					52);
		}

		// Set prod date to blank if not axalant view
		if (!get(AxalantPropTypeEnum.VIEW).equals("1"))
			set(AxalantPropTypeEnum.PRODDATE, "");

		leave("ServerProperties", "Properties set");
	}
	
	/**
	 * Nothing is copied; defaultProperties only serves as the fallback for lookups.
	 */
	ServerProperties(Properties defaultProperties) {
		super(defaultProperties);
	}
	
	@Override
	public Object setProperty(String sKey, String sValue) {
		// Stores into this table only; the default property set is never changed.
		return put(sKey, sValue);
	}
	
	/**************************************************************************
	 * Returns the value for the given property type.
	 *
	 * @param prop	Type of property to fetch
	 * @return	value for given property type, or "" if not set.
	 **************************************************************************
	 */
	String get(AxalantPropTypeEnum prop) {
		// Never returns null; a key missing here and in the defaults yields "".
		return getProperty(prop.getString(), "");
	}
	
	String get(String sKey) {
		return getProperty(sKey, "");
	}


	/**************************************************************************
	 * Sets the value SVALUE for the given property type.
	 *
	 * @param prop	Type of property to set
	 * @param sValue	value to store
	 **************************************************************************
	 */
	void set(AxalantPropTypeEnum prop, String sValue) {
		setProperty(prop.getString(), sValue);
	}


	/**************************************************************************
	 * Compares the properties of this with the properties of COMPSP
	 * according to the following rules:<BR>
	 * <UL><LI>A serverProperty matches, iff</LI>
	 * <LI>every property with a non-empty value in compSP has the same value (ignoring case) in this, AND</LI>
	 * <LI>the scope of this is not PRIVATE.</LI>
	 * <LI>If everything else matches but the passwords differ, an exception is thrown.</LI>
	 * </UL><br>
	 * Note: the properties "TIMEOUT" are not compared.
	 * @param compSP	Other property set for comparison
	 * @return	<TT>true</TT> iff the property values match.
	 **************************************************************************
	 */
	boolean matches(ServerProperties compSP) throws ServerPropertiesException {
		enter("matches", "properties = " + compSP);

		// Loop flags
		boolean	bReturnValue = true;
		boolean	bPwdWrong = false;

		// Loop through compSP properties checking values and building result
		Enumeration<?> it = compSP.propertyNames();
		// The scan stops at the first mismatch. propertyNames() also lists keys that compSP only
		// inherits from its defaults, so those are compared too.
		while (bReturnValue  &&  it.hasMoreElements()) {
			// Get next key name
			String key = (String) it.nextElement();
			boolean isPwd = key.equals(AxalantPropTypeEnum.PASSWORD.getString());
			// Password values are masked in the trace.
			trcMsg("Comparing property type " + key + ", values are <" + (isPwd ? "*****" : get(key))
					+ "> and <" + (isPwd ? "*****" : compSP.get(key)) + ">");

			// Compare passwords only
			if (isPwd) {
				// Passwords are compared exactly and case-sensitively, even when compSP's password
				// is blank; a difference alone does not end the scan.
				if (!get(key).equals(compSP.get(key))) bPwdWrong = true;
				continue;
			}

			// All other values...
			// Never compare timeouts
			if (key.equals(AxalantPropTypeEnum.TIMEOUT.getString()) ) continue;

			// Skip if the compared value is empty
			// (i.e. allow compSP to have the property blank)
			if (compSP.get(key).length() == 0) continue;

			// If both are non-empty then they must match
			if (!get(key).equalsIgnoreCase(compSP.get(key)))
				bReturnValue = false;
		}		// while

		// Scope for this must not be PRIVATE
		if (get(AxalantPropTypeEnum.SCOPE).equals("PRIVATE"))
			bReturnValue = false;

		// if everything matched except the password then we have a bad pwd
		if (bReturnValue  &&  bPwdWrong) {
			// The wrong-password error, code 53, is raised only when all other values matched and
			// the scope is not PRIVATE; otherwise the result is just false.
			String	sErrMsg = "Error: Wrong password";
			errMsg(sErrMsg + "\n");
			ServerPropertiesException	oSPE = new ServerPropertiesException(sErrMsg, 53);
			leave("matches", oSPE);
			throw (oSPE);
		}

		// Done
		leave("matches", "Return: " + bReturnValue);
		return bReturnValue;
	}


	/**************************************************************************
	 * Dump contents to string for debugging
	 * Does not display password values
	 * @return Data in this object as a string
	 **************************************************************************
	 */
	@Override
	public final String toString() {
		StringBuffer	s = new StringBuffer(256);
		s.append("{");

		// Dump all keys
		Enumeration<?>		 it = propertyNames();
		while (it.hasMoreElements()) {
			// Get next key name and value
			String key = (String) it.nextElement();
			// Includes values inherited from the defaults, because get() reads through to them.
			String val = get(key);

			// Output key pair
			s.append(key);
			s.append("=");
			// Only the PASSWORD key is masked; all other values are printed as stored.
			if (key.equals(AxalantPropTypeEnum.PASSWORD.getString()))
				s.append("*****");
			else
				s.append(val);

			// Add comma if not last one
			if (it.hasMoreElements()) s.append(", ");
		}

		// Wrap up and return
		s.append("}");
		return s.toString();
	}


	// Module trace mechanism
	protected void fatalMsg(String msg) {Trace.fatalMsg(this, msg);}
	protected void errMsg(	String msg) {Trace.errMsg  (this, msg);}
	protected void warnMsg( String msg) {Trace.warnMsg (this, msg);}
	protected void infoMsg( String msg) {Trace.infoMsg (this, msg);}
	protected void trcMsg(	String msg) {Trace.trcMsg  (this, msg);}
	protected void dbgMsg(	String msg) {Trace.dbgMsg  (this, msg);}
	protected void enter(	String method, String params) {Trace.enter(this, method, params);}
	protected void leave(	String method, String msg)	 {Trace.leave(this, method, msg);}
	protected void leave(	String method, Exception e)	{Trace.leave(this, method, e);}
	protected boolean isTraced() {return Trace.isTraced(this);}
	protected boolean isDebugged() {return Trace.isDebugged(this);}
}
