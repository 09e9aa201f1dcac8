package com.jalvono.eci;

import com.jalvono.share.enums.EnumHelper;
import com.jalvono.share.enums.IntEnum;

import java.util.NoSuchElementException;

/***
 * Enum <code>ServerVersionEnum</code> is an enumeration data type that
 * holds the known server versions. It also supplies functions to convert
 * between the text, int and enum representation of the enum values. 
 *
 * @see IntEnum
 ***/

public enum ServerVersionEnum implements IntEnum
{

	/** Constant to indicate unknown server version. */
	UNKNOWN( 0, "unknown" ),

	/** Constant for server version 2.3. */
	EDB23( 230, "edb23" ),

	/** Constant for server version 2.3.4. */
	EDB234( 234, "edb23plus" ),

	/** Constant for a 235 server. */
	EDB235( 235, "edb235" ),

	/** Constant for axalant 2000 server. */
	AXALANT2000( 300, "axalant2000" ),

	/** Constant for E5.0 server. */
	PLM50( 500, "e5.0" ),

	/** Constant for E6.0 server. */
	PLM60( 600, "e6.0" ),

	/** Constant for E6.0.2 server. */
	PLM602( 602, "e6.0.2" ),

	/** Constant for E6.0.4 server. */
	PLM604( 604, "e6.0.4" ),

	/** Constant for E6.1 server. */
	PLM61( 610, "e6.1" );

	/**
	 * For the numbered versions the code is major*100 + minor*10 + patch, e.g. 6.0.4 gives 604 and
	 * 6.1 gives 610. Comparing the ints therefore orders those versions.
	 */
	private int theValue;
	private String theDescription;

	private static final long serialVersionUID = 20070710L;

	ServerVersionEnum( int value, String desc )
	{
		theValue = value;
		theDescription = desc;
	}
	
	public Object getValue()	{ return theValue; }	
	public int getInt()			{ return theValue; }	
	public String getDescription() { return theDescription; }

/***
 * Get <code>ServerVersionEnum</code> for an integer value.
 * @param   value to convert
 * @return  <code>ServerVersionEnum</code> matching the integer value
 * @throws  NoSuchElementException if no explicit conversion found
 ***/
	public static ServerVersionEnum fromValue( int value )
	throws NoSuchElementException
	{
		return (ServerVersionEnum)EnumHelper.fromValue( values(), value );
	}

/***
 * Get <code>ServerVersionEnum</code> for a name.
 * @param   name to convert
 * @return  <code>ServerVersionEnum</code> matching the String representation,
 *          <code>UNKNOWN</code> if none matches
 ***/
	public static ServerVersionEnum fromName( String name )
	{
		// Stays UNKNOWN when no description matches. An unmatched name is not an error.
		ServerVersionEnum result = UNKNOWN;
		for ( ServerVersionEnum en : values() ) {
			// The match is exact and case-sensitive against the description, not the constant
			// name, e.g. "edb23plus" gives EDB234. A null name throws NullPointerException here.
			if ( name.equals( en.getDescription() ) ) {
				result = en;
				break;
			}
		}
		return result;
	}

/***
 * Get an <code>ServerVersionEnum</code> for an integer value.
 * @param   value to search
 * @return  <code>ServerVersionEnum</code> if value found, <code>null</code> otherwise
 ***/		
	public static ServerVersionEnum findValue( int value )
	{
		return (ServerVersionEnum)EnumHelper.findValue( values(), value );
	}

/***
 * Get number of enum constants.
 * @return number of enum constants
 ***/
	public static int getCount()
	{ return values().length; }

}
/*---------- enum ServerVersionEnum ----------*/
