package com.jalvono.eci.daemon;

import com.jalvono.share.enums.EnumHelper;
import com.jalvono.share.enums.IntEnum;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**************************************************************************
 *	ServerStateEnum: enum class, derived from IntEnum.
 *	Specifies the allowed status values of server.
 *	Error states occupy their own slot of 100.
 ********************************************************************************************
 */

public enum ServerStateEnum implements IntEnum, Serializable
{
	/**
	 * Normal states use values 0 to 10 and error states use multiples of 100. Callers treat
	 * getInt() >= 100 as an error, so a new normal state must stay below 100.
	 */
	BEGIN		(0,		"Begin"),
	FREEPORT	(3,		"FreePort"),
	SERVPROP	(4,		"ServProp"),
	START		(5,		"Start"),
	TESTCON		(6,		"TestCon"),
	FURPROP		(7,		"FurProp"),
	READY		(8,		"Ready"),
	BUSY		(9,		"Busy"),
	CHECK		(10,	"Check"),
	// ERROR states: values are in hundreds
	ERR_HOST	(100,	"ERR_HOST"),
	ERR_STORE	(200,	"ERR_STORE"),
	ERR_PORT	(300,	"ERR_PORT"),
	ERR_START	(500,	"ERR_START"),
	ERR_CON		(600,	"ERR_CON"),
	ERR_FURPR	(700,	"ERR_FURPR"),
	/**
	 * Every error value is a whole hundred, each in its own slot.
	 */
	ERR_LOST	(800,	"ERR_LOST");
	
	// Class data
	private Integer		theValue;
	private String		theName;

	/***************************************************************************************
	 * Constructor for internal use.
	 ***************************************************************************************
	 */
	ServerStateEnum(int value, String name)
	{
		theValue = value;
		theName = name;		
	}


	// ---- These are static methods commonly needed in enumerations

	/***************************************************************************************
	 * Converts the given value into an enum instance.
	 * @param value - the int value to convert
	 * @return ServerStateEnum - the instance of the enum with the given value
	 ***************************************************************************************
	 */
	public static ServerStateEnum fromInt(int value) throws NoSuchElementException
	{
		// Only listed values convert; numbers such as 1, 2 or 400 match no constant, and fromInt
		// is declared to throw NoSuchElementException for them.
		return (ServerStateEnum)EnumHelper.fromValue(values(), value);
	}
	
	/***************************************************************************************
	 * Returns an iteration of all enumerated instances.
	 * @return Iterator<ServerStateEnum> - the enum iterator
	 ***************************************************************************************
	 */
	public static Iterator<ServerStateEnum> enumerator() {
		return EnumHelper.iterator(values());
	}
	
	/***************************************************************************************
	 * Returns the number of enumerated values.
	 * @return int - the number of entries
	 ***************************************************************************************
	 */
	public static int getCount() {
		return values().length;
	}

	
	/***************************************************************************************
	 * Implements the method definitions specified in the IntEnum interface
	 ***************************************************************************************
	 */
	
	public int getInt() {
		// Same number as getValue(), unboxed.
		return theValue;
	}
	
	public String getDescription() {
		return theName;
	}
	
	public Object getValue()
	{
		return theValue;
	}

	private static final long serialVersionUID = 20070303L;

	/**
	 * RCS method to return the RCS ID of this class
	 * This is used to store version source info in 
	 * any generated .jar file
	 */
	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {	
		return "$Id: ServerStateEnum.java,v 34.3 2007/03/05 16:25:14 dev Exp $";
	}
}
