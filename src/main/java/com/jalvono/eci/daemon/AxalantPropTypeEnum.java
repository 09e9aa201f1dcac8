package com.jalvono.eci.daemon;

import com.jalvono.share.enums.EnumHelper;
import com.jalvono.share.enums.StringEnum;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Name and values for property names, title names and constant values used in
 * Eci package
 */

public enum AxalantPropTypeEnum implements StringEnum, Serializable {
    /**
     * Arguments are the property key matched by fromString, the display description and the
     * ignore-case flag. Every constant passes false, so ignoreCase() is always false. The
     * APPLICATION key is "EDB_ENV", not the constant name.
     */
    APPLICATION("EDB_ENV", "Application", false),
    USERNAME("USERNAME", "Username", false),
    PASSWORD("PASSWORD", "Password", false),
    SCOPE("SCOPE", "Scope"),
    TIMEOUT("TIMEOUT", "Timeout"),
    VIEW("VIEW", "View"),
    PRODDATE("PRODDATE", "ProdDate"),
    LANGUAGE("LANGUAGE", "Language", false),
    ACCOUNT("ACCOUNT", "Account", false),
    STARTED_FROM("STARTED_FROM", "Started from", false),
    PID("PID", "PID", false),
    START_DATE("START_DATE", "Runs since", false),
    ACCESS_DATE("ACCESS_DATE", "Last access", false),
    SEC_SINCE_CALL("SEC_SINCE_CALL", "Seconds since last call", false),
    SESSION_ID("SESSION_ID", "Session ID", false);

    /**
     * Values of the SCOPE property. Only SCOPE_PRIVATE forces a new server in
     * AssignNewServerHandler.
     */
    public static final String SCOPE_PRIVATE = "PRIVATE";
    public static final String SCOPE_PUBLIC = "PUBLIC";

    private boolean theIgnCaseFlag;
    private String theName;
    private String theValue;

    private static final long serialVersionUID = 20070303L;

    AxalantPropTypeEnum(String sValue, String sName) {
        this(sValue, sName, false);
    }

    AxalantPropTypeEnum(String sValue, String sName, boolean bIgnCase) {
        theIgnCaseFlag = bIgnCase;
        theValue = sValue;
        theName = sName;
    }

    /**
     * Gets an enumerator of this enum
     * 
     * @return an iterator over all values of this enum
     */
    public static Iterator<AxalantPropTypeEnum> enumerator() {
        return EnumHelper.iterator(AxalantPropTypeEnum.values());
    }

    /**
     * Gets a value indicating whether this enum ignores case
     * 
     * @return true if case is ignored
     */
    public boolean ignoreCase() {
        return theIgnCaseFlag;
    }

    /**
     * Gets a description of this enum
     * 
     * @return the description of this enum
     */
    public String getDescription() {
        return theName;
    }

    /**
     * Gets the value of this enum
     * 
     * @return the value of this enum
     */
    public Object getValue() {
        // getValue and getString both return the property key.
        return theValue;
    }

    /**
     * Gets the string equivalent of this enum
     * 
     * @return the string equivalent of this enum
     */
    public String getString() {
        return theValue;
    }

    /**
     * Gets the number of elements in this enum
     * 
     * @return the number of elements
     */
    public static int getCount() {
        return values().length;
    }

    /**
     * Gets an enum given its string representation
     * 
     * @param value
     *            the string value of an enum
     * @return The enum idenitifed by the string
     * @throws NoSuchElementException
     *             if no enum has the given value
     */
    public static AxalantPropTypeEnum fromString(String value)
            throws NoSuchElementException {
        for (AxalantPropTypeEnum en : values()) {
            // An exact, case-sensitive match on the key only. "edb_env", "Application" or null all
            // throw NoSuchElementException.
            if (en.getString().equals(value))
                return en;
        }
        throw new NoSuchElementException("No enum for value " + value);
    }

    public String getRCSId() {
        return getClassRCSId();
    }

    public static String getClassRCSId() {
        return "$Id: AxalantPropTypeEnum.java,v 34.3 2007/03/05 16:25:13 brg Exp $";
    }
}
