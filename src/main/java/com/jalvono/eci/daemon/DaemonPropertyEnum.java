package com.jalvono.eci.daemon;

import com.jalvono.share.enums.EnumHelper;
import com.jalvono.share.enums.StringEnum;

import java.io.Serializable;
import java.util.Iterator;

/** * All known Daemon properties 
 * @see DaemonConnector
 * 
 */
public enum DaemonPropertyEnum implements StringEnum, Serializable {
    /**
     * Name of the startup script for eciServer.
     */
    START_CMD("StartCmd", "Name of the startup script"), 
    /**
     * Name of the startup script with account info.
     */
    ACCOUNT_START_CMD("AccountStartCmd", "Name of the startup script with account info"), 
    /**
     * Version of the server.
     */
    SERVER_VERSION("ServerVersion", "Version of the server"), 
    /**
     * Mapping class.
     */
    MAPPING("Mapping", "Mapping class"), 
    /**
     * Maximum number of allowed threads.
     */
    MAX_THR("MaxThreads", "Maximum number of threads"), 
    /**
     * Number of requests to queue.
     */
    MAX_REQ("MaxRequests", "Number of requests to queue"), 
    /**
     * Delay before a new thread is spawned.
     */
    THREAD_DELAY("ThreadDelay", "Delay [ms] before a new thread is spawned"), 
    /** 
     * Daemon port number.
     */
     PORT("Port", "Daemon port number"), 
    /**
     * Range of port numbers.
     */
    PORT_RANGE("PortRange", "Range of port numbers"), 
    /**
     * Port for the administrative requests.
     */
     ADMPORT("AdminPort", "Port for administrative requests"), 
    /**
     * Port for the registrations.
     */
    REGPORT("RegistrationPort", "Port for server registration requests"), 
    /**
     * Timeout for shutdown of servers.
     */
    TOUT_SD("Timeout_SD", "Timeout for shutdown of servers"), 
    /**
     * Timeout for ECI calls to a server.
     */
    TOUT_CALL("Timeout_Call", "Timeout for ECI calls to a server"), 
    /**
     * Timeout for the client-daemon communication.
     */
    TOUT_DC("Timeout_DC", "Timeout for client-daemon communication"), 
    /**
     * Timeout for the server startup.
     */
    TOUT_STARTUP("Timeout_Startup", "Timeout for server startup"), 
    /**
     * Timeout for the server termination.
     */
    TOUT_TERMINATE("Timeout_Terminate", "Timeout for server termination"), 
    /**
     * Timeout for the busy server.
     */
    TOUT_BUSY("Timeout_Busy", "Timeout for busy server"), 
    /**
     * Password for the administration interactions.
     */
    ADMPWD("AdminPwd", "Password for administration interactions"), 
    /**
     * Frequency of control of the servers.
     */
    CONFREQ("ControlFreq", "Server control frequency"), 
    /**
     * Log file of the daemon.
     */
    LOGFILE("LogFile", "Daemon log file"), 
    /**
     * Directory for logfiles of processes.
     */
    LOGDIR("ProcessLogDir", "Process log directory"), 
    /**
     * Encoding to use for byte/character conversions.
     */
    ENCODING("Encoding", "Encoding to use for byte/character conversions"), 
    /**
     * Version of the daemon.
     */
    VERSION("Version", "Version of the daemon");

    
	/**
	 * Java serialization writes enum constants by name and ignores a declared serialVersionUID.
	 * The constant names, not this value, must stay stable.
	 */
	private static final long serialVersionUID = 20070303L;

    /**
     * The recognized value of the DaemonProperty.
     *
     */    
    private String theValue;
    
    /**
     * The label for the DaemonProperty.
     *
     */    
    private String theName;
    
    /**
     * Constructor for the DaemonProperty enum types.
     *
     * @param value String with the recognized value.
     * @param name String with the readable name.
     */
    DaemonPropertyEnum(String value, String name) {
        // theValue is the property key used in the daemon protocol and in the Properties built by
        // DaemonConnector. theName is only descriptive text.
        theValue = value;
        theName = name;
    }
    
    /**
     * Method from the StringEnum interface. 
     *
     * @see StringEnum#fromString(String)
     * @param   sValue  string representation of the property.
     * @return  the matching DaemonPropertyEnum.
     */    
    public static DaemonPropertyEnum fromString(final String sValue) {
        // Lookup is delegated to EnumHelper over values(). What happens with an unknown string
        // depends on EnumHelper.
        return (DaemonPropertyEnum)EnumHelper.findValue(values(),sValue);
    }

    /**
     * Iterator to iterate over the objects.
     *
     * @return an iterator to iterate over the objects.
     */
    public static Iterator<DaemonPropertyEnum> enumerator() {
    	// DaemonConnector.getDaemonProperties maps the positional REQ_GET_PROP reply in the order
    	// this iterator yields. The declaration order of the constants is therefore part of that
    	// mapping.
    	return EnumHelper.iterator(values());
    }
    
    /**
     * Returns the total number of defined Enum objects of this type.
     *
     * @return an int with the total number of elements.
     */
    public static int getCount() {
    	// This equals the number of declared constants, 23 at present.
    	return values().length;
    }

    /**
     * Returns the DaemonPropertyEnum value.
     * 
     * @return a String with the DaemonPropertyEnum value.
     */
    public String getString() {
        return theValue;
    }

    /**
     * Returns the DaemonPropertyEnum name for print.
     * 
     * @return a String with the DaemonPropertyEnum name to be shown.
     */    
    public String getDescription() {
        return theName;
    }

    /**
     * Returns the Object value.
     *
     * @return an Object with the DaemonPropertyEnum value.
     */    
    public Object getValue() {
        // This returns the same string as getString.
        return theValue;
    }

    /**
     * This is a static method used to keep track of RCS version info.
     * @return the RCS information id.
     */
    public static String getClassRCSId() {
        return "$Id: DaemonPropertyEnum.java,v 34.4 2007/03/05 16:25:14 devuser Exp $";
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
