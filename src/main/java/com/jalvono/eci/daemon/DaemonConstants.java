package com.jalvono.eci.daemon;

/**
 * Constant values for EciDaemon and connected classes.
 *
 */
public final class DaemonConstants {

    /**
     * Character encoding for use in Daemon protocol. This
     * encoding is used for non-unicode data.
     */
    public static final String DAEMON_ENCODING = "8859_1";

    /**
     * Character encoding for use when data must be manipulated in
     * Java rather than via Daemon protocol.
     */
    public static final String DATA_ENCODING = "UTF-8";

    /**
     * Current daemon protocol. Passed as a request to the daemon
     */
    public static final String DAEMON_PROTOCOL = DaemonVerEnum.JDP1_1.getString();

    /**
     * Used by the eciServer to "prepare" a new server. The session ID is
     * replaced by the registered session ID.
     */
    public static final String NO_SESSION = "0";

    /**
     * Used to indicate that no port number has been specified.
     */
    public static final int NO_PORT = 0;

    /**
     * Used to indicate that no daemon connection is allocated.
     */
    public static final int NO_CONN = 0;

    /**
     * Used to indicate that no mark in data stream is found.
     */
    public static final int NO_MARK = -1;

    /**
     * Keyword for daemon information. The port number the client connects to.
     */
    public static final String INFO_SRV_PORT = "Port No.";

    /**
     * Keyword for daemon information. The session identifier of this server.
     */
    public static final String INFO_SRV_SESSION = "SessionId";

    /**
     * Keyword for daemon information. The current state.
     */
    public static final String INFO_SRV_STATE = "ServerState";

    /**
     * Keyword for daemon information. The server type.
     */
    public static final String INFO_SRV_TYPE = "ServerType";

    /**
     * Keyword for daemon information. Number of concurrent connections.
     */
    public static final String INFO_SRV_NUM_CONN = "NumberOfConn";

    /**
     * Keyword for daemon information. Time to next shutdown.
     */
    public static final String INFO_SRV_TIME_SHUTDOWN = "TimeoutShutdown";

    //
    // Error IDs
    //
    /** successful request. */
    public static final int SUCCESSFUL_REQ = 0;

    /** The reason cannot be identified. */
    public static final int ERR_UNKNOWN = 1;

    /**  "no servername/request id specified". */
    public static final int ERR_IPC_NO_COMMAND = 2;

    /**  "bad servername/request id specified".  */
    public static final int ERR_IPC_BAD_COMMAND = 3;

    /**
     *"Unknown protocol version" (protocol name mismatch or format error).
     */
    public static final int ERR_IPC_UNKNOWN_PROTOCOL = 4;

    /**
     * Unknown request type (command number error).
     */
    public static final int ERR_IPC_UNKNOWN_REQUEST = 5;

    /**  Missing session ID for JDP. */
    public static final int ERR_IPC_NO_SESSION_ID = 11;

    /** Daemon not initialized. */
    public static final int ERR_DAEMON_NOT_INIT = 10;

    /** Daemon not initialized correctly. */
    public static final int ERR_DAEMON_BAD_INIT = 13;

    /**
     * Config file does not exist or wrong parameter.
     */
    public static final int ERR_DAEMON_INI_FILE = 15;

    /**
     * e.g., no more memory or too many daemons running.
     */
    public static final int ERR_RUN_DAEMON = 32;

    /** Wrong server id. */
    public static final int ERR_SRV_ID_WRONG = 12;

    /** Server busy. */
    public static final int ERR_SRV_BUSY = 13;

    /** EciServer startup error: no host name. */
    public static final int ERR_NO_HOST_NAME = 111;

    /** EciServer startup error: internal error. */
    public static final int ERR_INTERNAL = 112;

    /** EciServer startup error: no free port. */
    public static final int ERR_NO_FREE_PORT = 113;

    /** EciServer command failed. */
    public static final int ERR_SRV_CMD_FAILED = 114;

    /** EciServer request error: session status not correct. */
    public static final int ERR_SRV_BAD_STATE = 115;

    // The following message codes are sent by the daemon to the
    // client in response to failures of the server process
    /** the daemon was not able to startup/initialise the server.   */
    public static final int ERR_SRV_STARTUP = 101;

    /** The server was terminated after startup.  */
    public static final int ERR_SRV_TERMINATED = 102;

    /** The server doesn't accept this username.   */
    public static final int ERR_SRV_UNKNOWN_USER = 103;

    /** wrong password for server at server login time.  */
    public static final int ERR_SRV_WRONG_PASSWORD = 104;

    /**
     *The daemon has timed out a request to the server process.
     */
    public static final int ERR_SRV_CALL_TIMED_OUT = 105;

    /** Connection to the server failed.  */
    public static final int ERR_SRV_CONNECTION_FAILED = 106;

    /** EciServer is unable to set the requested view. */
    public static final int ERR_SRV_UNABLE_TO_SET_VIEW = 123;

    /** EciServer is unable to get the requested view. */
    public static final int ERR_SRV_UNABLE_TO_GET_VIEW = 124;

    /**
     *Returned by server: "Daemon is disabled".
     */
    public static final int ERR_DAEMON_DISABLED = 300;

    /**
     *The proxy has refused the request.
     */
    public static final int ERR_PROXY_REFUSED = 400;

    /**
     * Returned by server: "Wrong administration password"
     * The password supplied to connect to the daemon is wrong.
     */
    public static final int ERR_WRONG_ADMIN_PASSWORD = 900;

    /**
     * Returned by server: "Unable to change property"
     * The daemon was not able to set the specified property.
     */
    public static final int ERR_UNABLE_CHANGE_PROP = 901;

    /** "Request not allowed/unknown". */
    public static final int ERR_REQUEST_NOT_ALLOWED = 902;

    /** Alias for old name. */
    public static final int ERR_NOT_AN_ADMIN_REQUEST = 902;
}
