package com.jalvono.eci;

/**
 * This class contains various constants used for the ECI/IPC protocol.
 */
final class IpcConstants
{

    /** Control character NUL (00 hex). */
    final static int ASCII_NUL = 0;

    /** Control character <SPACE> (20 hex). */
    final static int ASCII_BLANK = 32;

    /** Maximum general send/receive buffer size */
    final static int GENERAL_MAXPACKET = 4096;

    /** Maximum size of data part of a packet */
    final static int MAX_DATA_LENGTH   = 81920;

    /** The default packet size to be used with IPC. */
    final static int PACKET_SIZE = 4096;

    /** The maximum number of concurrent connections in the server. */
    final static int MAX_CONNECTIONS    = 20;

    /** Server is in CLIENT mode */
    final static int MODE_CLIENT = 5;

    /** Code that ID's an IPC data header */
    final static char DATA_HEADER = 'H';

    /** Code that ID's an IPC data body packet */
    final static char DATA_BODY   = 'B';

    /** Code that ID's a PLM data header */
    final static char PLM_DATA_HEADER = 'P';
    /** Code that ID's a PLM data body packet */
    final static char PLM_DATA_BODY   = 'D';
    /** Code that ID's a PLM server information header */
    final static char PLM_SERVERINFO = 'S';

    /** The length of digits strings is always of this length */
    final static int DIGIT_LENGTH       = 11;

    /** The length of fields used for node names */
    final static int NODE_LENGTH         = DIGIT_LENGTH;

    /** The length of fields used for user names */
    final static int USER_LENGTH         = DIGIT_LENGTH;

    /** The length of fields used for process IDs */
    final static int PID_LENGTH          = DIGIT_LENGTH;

    /** The length of fields used for program names */
    final static int PROG_LENGTH         = 21;

    /** The length of the function code field */
    final static int FCOD_LENGTH         = 25;

    /** Length of packet headers according to the IPC spec */
    final static int PH_LEN              = 7 * DIGIT_LENGTH;

    /** Length of the data header fields: function code plus
     *  server and client program names.
     */
    final static int DH_LEN              = FCOD_LENGTH + 2 * PROG_LENGTH;

    /** The function code used to initialize an IPC version 1 connection */
    final static String INIT_CODE         = "IPC by E+P GERMANY";

    /** The function code used to initialize an IPC version 2 connection */
    final static String PLM_INIT_CODE     = "IPC by Agile GERMANY";

    /** The function code used for the very last call in an IPC connection */
    final static String EXIT_CODE            = "ende";

    /** The function code used to send a password to the ECI server */
    final static String PWDCHK_CODE       = "eci_chk_pwd";

    /** The term used to finish an IPC connection */
    final static String EXIT_PARAM           = "ENDE";

    /**
     * The encoding always assumed to be used when writing
     * protocol strings. (The encoding used does not really
     * matter if it is a single-byte character encoding, since
     * the latter define all characters in the range 0-127
     * consistently.)
     */
    final static String INTERNAL_ENCODING = "ASCII";

}
