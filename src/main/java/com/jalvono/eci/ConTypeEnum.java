/*
 * Lists the connector connection types, each with a fixed integer code and a description. fromInt
 * finds a constant by its code and fromName by its constant name. Both throw
 * NoSuchElementException when nothing matches.
 */
package com.jalvono.eci;

import com.jalvono.share.enums.IntEnum;

import java.util.NoSuchElementException;

/**
 * Connection type, for connector connections.
 *
 */
public enum ConTypeEnum implements IntEnum {

    TCPIP(1, "TCP/IP"),
    DDE(57, "PiSA DDE"),
    RDE(61, "PiSA RDE"),
    WEBSVC(73, "PLM API Web Service"),
    PAC(79, "PLM API Connector Connection"),
    PSC(83, "PLM Session Connector Connection");

    private int theValue;
    private String theDescription;
    private String theToStringCache;

    private static final long serialVersionUID = 20040309L;

    private ConTypeEnum(int aValue, String aDescription) {
        theValue = aValue;
        theDescription = aDescription;
        // The string is built once per constant. For example, DDE yields "DDE[value=57,
        // description=PiSA DDE]", because super.toString gives the constant name.
        theToStringCache = super.toString() + "[value=" + theValue + ", description=" + theDescription + "]";
    }

    /**
     * Returns the code boxed, for callers that use the generic IntEnum value.
     */
    public Object getValue() {
        return Integer.valueOf(theValue);
    }

    public int getInt() {
        return theValue;
    }

    public String getDescription() {
        return theDescription;
    }

    public String toString() {
        return theToStringCache;
    }

    /**
     * Scans the constants in declaration order and takes the first whose code matches. For
     * example, 73 gives WEBSVC, while 2 matches nothing and throws.
     */
    public static ConTypeEnum fromInt(int iValue) throws NoSuchElementException {
        ConTypeEnum result = null;
        for (ConTypeEnum e : values()) {
            if (e.getInt() == iValue) {
                result = e;
                break;
            }
        }
        if (result == null) {
            throw new NoSuchElementException("No ConTypeEnum for value " + iValue);
        }
        return result;
    }

    /**
     * The name must equal a constant name exactly, including case: "PAC" works, but its
     * description does not. An IllegalArgumentException from valueOf is rethrown as
     * NoSuchElementException.
     */
    public static ConTypeEnum fromName(String aName) throws NoSuchElementException {
        ConTypeEnum result = null;
        try {
            result = valueOf(ConTypeEnum.class, aName);
        } catch (IllegalArgumentException e) {
            throw new NoSuchElementException("No ConTypeEnum with name " + aName);
        }
        return result;
    }

    /**
     * Counts the declared constants, six here.
     */
    public static int getCount() {
        return values().length;
    }
}
