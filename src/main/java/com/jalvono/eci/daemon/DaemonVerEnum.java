package com.jalvono.eci.daemon;

import com.jalvono.share.enums.EnumHelper;
import com.jalvono.share.enums.StringEnum;

import java.io.Serializable;
import java.util.Iterator;

/** * Protocol versions recognized by the daemon. 
 * 
 */
public enum DaemonVerEnum implements StringEnum, Serializable {
    /** Legacy version. */
    JDP1_0("JDP/1.0", "JDP/1.0"), 
    /** Current version. */
    JDP1_1("JDP/1.1", "JDP/1.1");
    
	/**
	 * Enum serialization uses the constant name, so this value has no effect.
	 */
	private static final long serialVersionUID = 19990303L;

    /**
     * The recognized value of the DaemonVer.
     *
     */    
    private String theValue;
    
    /**
     * The label for the DaemonVer.
     *
     */    
    private String theName;
    
    /**
     * Constructor for the DaemonVer enum types.
     *
     * @param value String with the recognized value.
     * @param name String with the readable name.
     */
    DaemonVerEnum(String value, String name) {
        // For both constants the value and the name are the same string. DaemonConnector uses the
        // value as the first token of a request, and it compares it with the stored version to
        // choose the request builder.
        theValue = value;
        theName = name;
    }
    
    /**
     * Returns the DaemonVerEnum value.
     * 
     * @return a String with the DaemonVerEnum value.
     */
    public String getString() {
        return theValue;
    }

    /**
     * Returns the DaemonVerEnum name for print.
     * 
     * @return a String with the DaemonVerEnum name to be shown.
     */
    public String getDescription() {
        return theName;
    }

    /**
     * Returns the Object value.
     * 
     * @return an Object with the DaemonVerEnum value.
     */
    public Object getValue() {
        return theValue;
    }    
    
    /**
     * Method from the StringEnum interface. 
     * See {@link StringEnum#fromString}
     */
    public static DaemonVerEnum fromString(String sValue) {
        // Lookup is delegated to EnumHelper. The string must match a value such as "JDP/1.0".
        return (DaemonVerEnum)EnumHelper.findValue(values(),sValue);
    }

    /**
     * Iterator to iterate over the objects.
     *
     * @return an iterator to iterate over the objects.
     */
    public static Iterator<DaemonVerEnum> enumerator() {
    	return EnumHelper.iterator(values());
    }
    
    /**
     * Returns the total number of defined Enum objects of this type.
     *
     * @return an int with the total number of elements.
     */
    public static int getCount() {
    	return values().length;
    }

    /**
     * This is a static method used to keep track of RCS version info.
     * @return the RCS information id.
     */
    public static String getClassRCSId() {
        return "$Id: DaemonVerEnum.java,v 34.3 2007/03/05 16:25:14 devuser Exp $";
    }
 
    /**
     * Returns the RCS version information.
     * 
     * @return RCS information
     */
    
    public String getRCSId() {
        return getClassRCSId();
    }
}
