package com.jalvono.eci.daemon;

import com.jalvono.share.enums.EnumHelper;
import com.jalvono.share.enums.IntEnum;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/*****************************************************************************************
 * ServerTypeEnum - enum class, derived from IntEnum.
 * Contains the server type values
 *****************************************************************************************
 */

public enum ServerTypeEnum implements IntEnum, Serializable
{
	/**
	 * Descriptions differ from the constant names ("NON-PRESTARTED" against NON_PRESTART), so
	 * valueOf(getDescription()) does not find the constant.
	 */
	NON_PRESTART	(0,		"NON-PRESTARTED"),
	PRESTART		(1000,	"PRESTARTED");
	
	// Class data
	private Integer		theValue;
	private String		theName;

	/***************************************************************************************
	 * Constructor for internal use.
	 ***************************************************************************************
	 */
	ServerTypeEnum(int value, String name)
	{
		theValue = value;
		theName = name;		
	}


	// ---- These are static methods commonly needed in enumerations

	/***************************************************************************************
	 * Converts the given value into an enum instance.
	 * @param value - the int value to convert
	 * @return ServerTypeEnum - the instance of the enum with the given value
	 ***************************************************************************************
	 */
	public static ServerTypeEnum fromInt(int value) throws NoSuchElementException
	{
		// Only 0 and 1000 convert; any other value, for example 1, is declared to raise
		// NoSuchElementException.
		return (ServerTypeEnum)EnumHelper.fromValue(values(), value);
	}
	
	/***************************************************************************************
	 * Returns an iteration of all enumerated instances.
	 * @return Iterator<ServerTypeEnum> - the enum iterator
	 ***************************************************************************************
	 */
	public static Iterator<ServerTypeEnum> enumerator() {
		return EnumHelper.iterator(values());
	}
	
	/***************************************************************************************
	 * Returns the number of enumerated values.
	 * @return int - the number of entries
	 ***************************************************************************************
	 */
	public static int getCount() {
		// There are two entries.
		return values().length;
	}

	
	/***************************************************************************************
	 * Implements the method definitions specified in the IntEnum interface
	 ***************************************************************************************
	 */
	
	public String getDescription() {
		return theName;
	}
	
	public Object getValue()
	{
		return theValue;
	}
	
	/**
	 * Same number as getValue(), unboxed.
	 */
	public int getInt() {
		return theValue;
	}
	
	private static final long serialVersionUID = 20070303L;


	/**
	 * RCS method to return the RCS ID of this class.
	 * This is used to store version source info in 
	 * any generated .jar file.
	 */
	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {
		return "$Id: ServerTypeEnum.java,v 34.3 2007/03/05 16:25:14 dev Exp $";
	}
}
