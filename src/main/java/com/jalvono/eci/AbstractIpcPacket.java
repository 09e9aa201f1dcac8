package com.jalvono.eci;

import com.jalvono.share.trace.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base Class for Packets - definition of header and mechanism for writing and reading the packet
 * data.
 * <p>
 * Subclasses of <code>Packet</code> must implement the methods for reading their (sub-)header
 * information.
 */
abstract class AbstractIpcPacket implements IpcPacket {

    public String getRCSId() {
        return getClassRCSId();
    }

    public static String getClassRCSId() {
        return "$Id: AbstractIpcPacket.java,v 34.6 2007/02/23 14:46:56 brg Exp $";
    }

    public String toString() {
        return "Packet[fnc=" + theFunCode + ", serverId=" + theServerProgram + ", clientId=" + theClientProgram
                + ", volume=" + theVolume + ", enc=" + theEncoding + "]";
    }

    public void init(IpcConParams oParams) {
        // The handshake runs on the current connection params object, which is version 1 params
        // (1, 0, 0, 0) until setConnectionParams replaces it.
        theConnectionParams.executeHandshake(oParams);
    }

    /**
     * Returns the UID of the server program (may get a "0" value for V1). For a client, this is
     * typically set after the handshake to the UID required for the connection.
     *
     * @return the UID (as a string) of the server program
     */
    protected String getServerUID() {
        return theServerUID;
    }

    /**
     * Sets the UID to use for sending the packet.
     *
     * @param serverUID the UID to set
     */
    protected void setServerUID(String serverUID) {
        theServerUID = serverUID;
    }

    /**
     * Returns the PID of the server program (may get a "0" value). For a client, this is typically
     * set after the handshake to the PID required for the connection.
     *
     * @return the PID (as a string) of the server program
     */
    protected String getServerPID() {
        return theServerPID;
    }

    /**
     * Sets the PID to use for sending the packet.
     *
     * @param serverPID the PID to set
     */
    protected void setServerPID(String serverPID) {
        theServerPID = serverPID;
    }

    /**
     * Returns the name of the client machine.
     *
     * @return Name of client machine
     */
    protected String getClientName() {
        return theClientName;
    }


    /**
     * Sets the name of the client machine.
     *
     * @param clientName client name to set
     */
    protected void setClientName(String clientName) {
        theClientName = clientName;
    }

    /**
     * Returns the UID of the client program (pretty meaningless - may get a "0" value for V1)
     * <p>
     * Should return "Java". (FIXME check)
     *
     * @return the UID (as a string) of the client program
     */
    protected String getClientUID() {
        return theClientUID;
    }


    /**
     * Sets the UID to use for sending the packet.
     *
     * @param clientUID the UID to set
     */
    protected void setClientUID(String clientUID) {
        theClientUID = clientUID;
    }

    /**
     * Returns the PID to be used for a client program.
     * <p>
     * Should return "Java". (FIXME check)
     *
     * @return the PID (as a string) to be used for a client program
     */
    protected String getClientPID() {
        return theClientPID;
    }

    /**
     * Sets the PID used for a client program.
     * <p>
     * Should be set to "Java". (FIXME check)
     *
     * @param clientPID a string describing the PID of the client
     */
    protected void setClientPID(String clientPID) {
        theClientPID = clientPID;
    }

    /**
     * Returns the name of the server node to address (=the node where the ECI server is located if
     * the connection has originated from the ECI client, and vice versa - required for packet
     * transfer).
     *
     * @return Name of the server node to address
     * @see #getServerName
     */
    protected String getNodeName() {
        return theNodeName;
    }

    /**
     * Sets the name of the server node.
     *
     * @param nodeName node name
     */
    protected void setNodeName(String nodeName) {
        theNodeName = nodeName;
    }

    /**
     * Maximum packet size, in bytes (in V2, overwritten by data transmitted during handshake) -
     * only used for send_packet.
     *
     * @return the maximum packet size in bytes
     */
    protected int getMaxPacketSize() {
        return theMaxPacketSize;
    }

    /**
     * Sets the maximum packet size in bytes.
     *
     * @param maxPacketSize the maximum packet size to set (in bytes)
     */
    protected void setMaxPacketSize(int maxPacketSize) {
        theMaxPacketSize = maxPacketSize;
    }

    /**
     * Packet size, in bytes (=packet_length-headers).
     *
     * @return Packet size in bytes
     */
    protected int getPacketSize() {
        return thePacketSize;
    }

    /**
     * Sets the current packet size in bytes (without headers).
     *
     * @param packetSize the packet size to set in bytes (valid range: 1..maxVolume)
     */
    protected void setPacketSize(int packetSize) {
        thePacketSize = packetSize;
    }

    /**
     * Number of packet received so far (starting with 1), read from the DATA header (valid range
     * is 1..maxPacket).
     *
     * @return the packet number (starting 1)
     */
    protected int getCurPacket() {
        return theCurPacket;
    }

    /**
     * Sets the current packet number of the packet sequence (starting from 1).
     *
     * @param curPacket the current packet number (starting from 1)
     * @see #getCurPacket
     */
    protected void setCurPacket(int curPacket) {
        theCurPacket = curPacket;
    }

    /**
     * Maximum number of packets in the block (starting to count from 1, valid range is 1..maxPacket
     * ), read from the DATA header
     *
     * @return the maximum packet number in the packet block
     */
    protected int getMaxPacket() {
        return theMaxPacket;
    }

    /**
     * Sets the maximum packet number of the packet sequence (staring from 1, as the value is
     * returned from the server).
     *
     * @param maxPacket the packet number to set
     * @see #getMaxPacket
     */
    protected void setMaxPacket(int maxPacket) {
        theMaxPacket = maxPacket;
    }

    /**
     * Block volume in bytes, compressed, read from the DATA header.
     *
     * @return volume compressed in bytes, or 0 if not compressed
     */
    protected int getCompressedVolume() {
        return theCompressedVolume;
    }

    /**
     * Sets the number of bytes that were contained in the packet, compressed. Only set if the
     * packet is really compressed.
     *
     * @param compressedVolume the number of bytes (compressed) to set
     * @see #getCompressedVolume
     */
    protected void setCompressedVolume(int compressedVolume) {
        theCompressedVolume = compressedVolume;
    }

    /**
     * Returns the object holding the connection parameters (negotiated "on-the-fly").
     *
     * @return the object holding the connection parameters
     */
    protected IpcConParams getConnectionParams() {
        return theConnectionParams;
    }

    /**
     * Sets the connection object to use, holding connection, version and handshake parameters.
     *
     * @param connectionParams the connection parameters
     */
    protected void setConnectionParams(IpcConParams connectionParams) {
        theConnectionParams = connectionParams;
    }

    /**
     * Returns the object holding the handshake parameters (as reported by the other side).
     *
     * @return the object holding the handshake parameters
     */
    protected IpcConParams getHandshakeParams() {
        return theHandshakeParams;
    }

    /**
     * Sets the object holding the handshake parameters.
     *
     * @param handshakeParams the object holding the handshake parameters
     */
    protected void setHandshakeParams(IpcConParams handshakeParams) {
        theHandshakeParams = handshakeParams;
    }

    /**
     * Type of the packet ('H'=data header, 'D'=data, 'S'=segmented data, 'C'=Compressed data)
     *
     * @return character describing the type of the packet
     */
    protected char getPacketType() {
        return thePacketType;
    }

    /**
     * sets the type of the packet ('H'=data header, 'D'=data, 'C'=compressed data, 'S'=segmented
     * data)
     *
     * @param packetType packet type character
     */
    protected void setPacketType(char packetType) {
        thePacketType = packetType;
    }

    /**
     * Server reported type of connection: 0 Error reading..
     * <p/>
     * 4 no server info present
     * <p/>
     * 54 AS400
     * <p/>
     * 74 Oracle
     * <p/>
     * 7c mixed
     *
     * @return the hasServerInfo bitmask describing wheather the server is an AS400, oracle server
     *         etc.
     */
    protected int getHasServerInfo() {
        return hasServerInfo;
    }

    /**
     * Sets the server info (AS400, Oracle, mixed etc...)
     *
     * @param hasServerInfo the server info to set as a bitfield
     */
    protected void setHasServerInfo(int hasServerInfo) {
        this.hasServerInfo = hasServerInfo;
    }

    /**
     * Function code (15 chars, empty if not filled or protocol V1).
     *
     * @return the function code of the packet
     */
    public String getFunCode() {
        return theFunCode;
    }

    /**
     * Returns the program ID for the server program. Empty identifiers are not allowed (FIXME:
     * check).
     *
     * @return the program ID of the server program
     */
    protected String getServerProgram() {
        return theServerProgram;
    }

    /**
     * Sets the string describing the server program
     *
     * @param serverProgram a string describing the server program
     */
    protected void setServerProgram(String serverProgram) {
        theServerProgram = serverProgram;
    }

    /**
     * Returns the program ID for the client program (if unknown, the ECI source code version is
     * sent instead).
     * <p>
     * Should be set to "Java". (FIXME check)
     *
     * @return String describing the program ID for the client program
     */
    protected String getClientProgram() {
        return theClientProgram;
    }

    /**
     * Sets the string describing the client program
     *
     * @param clientProgram a string describing the client program
     */
    protected void setClientProgram(String clientProgram) {
        theClientProgram = clientProgram;
    }

    /**
     * Returns the volume (header and packet data) of the packet in bytes. This value can be
     * compared to the maximum packet volume (usually 4096 bytes).
     *
     * @return the volume of the packet in bytes
     */
    public int getVolume() {
        return theVolume;
    }

    /**
     * Sets the number of bytes of this packet.
     *
     * @param volume bytes of this packet
     * @see #getVolume
     */
    protected void setVolume(int volume) {
        this.theVolume = volume;
    }

    /**
     * Returns the volume of the entire block (header and all packet data) of the packet in bytes.
     *
     * @return the volume of the block in bytes
     */
    public int getTotalVolume() {
        return theTotalVolume;
    }

    /**
     * Sets the number of bytes that were sent so far for this block. This is the sum of all packets
     * volume
     * <p>
     * (to reach the volume of the entire block, sum up the volume of all packets in this block).
     *
     * @param totalVolume bytes sent for this block
     * @see #getTotalVolume
     */
    protected void setTotalVolume(int totalVolume) {
        this.theTotalVolume = totalVolume;
    }

    /**
     * Returns the currently received packet
     * <p>
     * (read from the packet header, valid range is 1..n).
     *
     * @return currently received packet
     */
    public int getPacketNum() {
        return theCurPacket;
    }

    /**
     * @return total number of packets in the message
     */
    public int getMaxPacketNum() {
        return theMaxPacket;
    }

    /**
     * Checks whether all packets (maxPacket) have been received
     * <p>
     * (otherwise, read more).
     *
     * @return <code>true</code> if the last packet in the sequence has been received
     */
    public boolean isComplete() {
        // Both counters start at 1, so a fresh packet counts as complete until setMaxPacket raises
        // the maximum. Only equality counts, so a current number past the maximum is not complete.
        return theMaxPacket == theCurPacket;
    }

    /**
     * Sets the function code for the message in the packet header.
     *
     * @param funCode the funCode of the message
     */
    protected void setFunCode(String funCode) {
        this.theFunCode = funCode;
    }

    /**
     * Closes the packet's connection.
     *
     * @throws java.io.IOException if an I/O error occurs
     */
    public abstract void close() throws IOException;

    /**
     * Returns the program ID of the server (as far as we support it).
     *
     * @return the program ID of the server
     */
    public String getServerId() {
        return theServerProgram;
    }

    /**
     * returns the client id.
     *
     * @return the client id.
     */
    public String getClientId() {
        return theClientProgram;
    }

    /**
     * Returns the message encoding, for this packet. FIXME HUH??? A function must be defined for
     * FNC_HANDSHAKE, otherwise there's no UNICODE support
     *
     * @return String describing the importing encoding
     */
    public String getEncoding() {
        return theEncoding;
    }


    /**
     * Returns the connection version negotiated for that connection.
     *
     * @return the connection version negotiated for that connection
     */
    public int getVersion() {
        // Read from the connection params, so setConnectionParams changes the version reported
        // here and both header lengths.
        return theConnectionParams.getVersion();
    }

    /**
     * @return the connection parameters of that connection
     */
    public IpcConParams getConnectionParameters() {
        return theConnectionParams;
    }

    /**
     * @return the handshake parameters of that connection
     */
    public IpcConParams getHandshakeParameters() {
        return theHandshakeParams;
    }

    /**
     * Overall length of all compressed packets (if packet(s) are compressed). Reported by server
     * during first receive function - not used for sending.
     *
     * @return the total size of the of the compressed packets.
     */
    public int getTotalCompressedVolume() {
        return theCompressedVolume;
    }

    /**
     * Checks if the packet is compressed. This is the case if the compressed volume is larger than
     * 0.
     *
     * @return <code>true</code> if the packet is compressed
     */
    public boolean isCompressed() {
        // A volume of 0, the default, means uncompressed. Negative values also count as
        // uncompressed.
        return theCompressedVolume > 0;
    }

    /**
     * Sets the import encoding. FIXME HUHH???    Use "Unicode" if package data is send and received in
     * Unicode (16 bit) mode, or iso8859-1 for one byte Latin1 encoding
     *
     * @param sEnc the message encoding to set
     */
    public void setEncoding(String sEnc) {
        theEncoding = sEnc;
    }

    /**
     * Maximum data (package) volume significant for sending. This is packetSize (4096) minus
     * <p>
     * packetheader and dataheader (if data is in the first packet).
     *
     * @param cType type of data to send ('H' for the first packet with data header)
     * @return the maximum data volume significant for sending.
     */
    public int getMaxVolume(char cType) {
        // Example with a 4096-byte maximum and version 2: the first packet ('H') leaves
        // 4096-78-100=3918 bytes, and later packets leave 4096-78=4018. With version 1 the first
        // packet leaves 4096-144-78=3874.
        return cType == IpcConstants.DATA_HEADER ? theMaxPacketSize - getPacketHeaderLength() - getDataHeaderLength() : theMaxPacketSize
                - getPacketHeaderLength();
    }

    /**
     * Returns the length of the packet's header.
     *
     * @return the length of the packet's header
     */
    public int getPacketHeaderLength() {
        int length = 0;
        // Only version 1 uses 144; every other version value, including 0, uses 78.
        if (theConnectionParams.getVersion() == 1) {
            length = 144;
        } else {
            length = 78;
        }

        return length;
    }

    /**
     * Returns the length of (sub-) packet's data header
     *
     * @return the length of the packet's data header
     */
    public int getDataHeaderLength() {
        int length = 0;

        if (theConnectionParams.getVersion() == 1) {
            length = 78;

            // On the server side of a version 1 connection, before the handshake completes, a peer
            // reporting a version above 1 adds 56 bytes, giving 134. Handshake params are read
            // only when the first two conditions hold and must be set by then.
            if (!getConnectionParameters().isClientConnection()
                    && !getConnectionParameters().isHandshakeComplete()
                    && theHandshakeParams.getVersion() > 1) {
                length += 56;
            }
        } else {
            length = 100;
        }

        return length;
    }


    /**
     * converts an integer into a hexadecimal string representation.
     */
    protected String toHex(int iNum, int iWidth, String head, String tail) {
        StringBuffer s = new StringBuffer(20);

        s.append(head);

        // Negative values come out in two's complement, e.g. byte -1 gives "ffffffff".
        String sNum = Integer.toHexString(iNum);
        int iNumLen = sNum.length();

        // Too many digits are cut to the lowest iWidth, so -1 at width 2 prints "FF". Too few are
        // zero-padded, so 10 at width 6 prints "00000A".
        if (iNumLen > iWidth) {
            sNum = sNum.substring(iNumLen - iWidth);
        } else {
            for (int i = 0; i < iWidth - iNumLen; i++) {
                s.append("0");
            }
        }

        s.append(sNum.toUpperCase());
        s.append(tail);
        return s.toString();
    }


    protected String toPrintable(byte[] buf, int offs, int len) {
        StringBuffer s = new StringBuffer(len + 5);
        s.append("| ");
        // A bad or unsupported encoding is swallowed, leaving only the "| " prefix for that row.
        try {
            s.append(new String(buf, offs, len, getEncoding()));
        } catch (Throwable t) {
            // ignore
        }
        // Control characters become '.' so each dump row stays on one line.
        for (int i = 0; i < s.length(); i++) {
            if (Character.isISOControl(s.charAt(i))) {
                s.setCharAt(i, '.');
            }
        }
        return s.toString();
    }

    /**
     * Dumps the buffer.
     *
     * @param info   text written before the dump
     * @param buf    the buffer to dump
     * @param length the length to dump
     */
    protected void dumpBuffer(String info, byte[] buf, int length) {
        // The whole dump is built only when debug tracing is on. Zero length returns early, and a
        // length beyond the buffer is clamped to the buffer size.
        if (Trace.isDebugged(this)) {
            if (length == 0) {
                return;
            }

            if (length > buf.length) {
                length = buf.length;
            }

            // Capacity allows 3 characters per hex byte plus room for offsets and the text
            // columns.
            StringBuffer s = new StringBuffer(length * 3 + 1000);

            s.append(info + " (" + length + " bytes)\n");

            int remainder;
            for (int i = 0; i < length; i++) {
                // Rows hold 16 bytes. The text for the previous row is appended only when the next
                // row starts, followed by a 6-digit hex offset.
                if (i % 16 == 0) {
                    if (i > 0) {
                        s.append(toPrintable(buf, i - 16, 16));
                    }

                    s.append(toHex(i, 6, "\n   ", " : "));
                }

                s.append(toHex(buf[i], 2, "", " "));
            }

            // The last row's text is written here. For length 20, remainder is 4, so 12 missing
            // bytes are padded with 3 spaces each to align the text column with bytes 16..19. For
            // length 32, remainder becomes 16 so the final full row still gets its text.
            if ((remainder = length % 16) > 0) {
                int diff = 16 - remainder;
                for (int i = 0; i < diff; i++) {
                    s.append("   ");
                }
            } else {
                remainder = 16;
            }
            s.append(toPrintable(buf, length - remainder, remainder));
            s.append("\n\n");

            dbgMsg(s.toString());
        }
    }


    /*** Error Messages ***/
    protected void errMsg(String sMsg) {
        Trace.errMsg(this, sMsg);
    }

    protected void dbgMsg(String sMsg) {
        Trace.dbgMsg(this, sMsg);
    }

    protected void trcMsg(String sMsg) {
        Trace.trcMsg(this, sMsg);
    }

    protected void enter(String sMethod, String sParams) {
        Trace.enter(this, sMethod, sParams);
    }

    protected void leave(String sMethod, String sMsg) {
        Trace.leave(this, sMethod, sMsg);
    }

    protected void leave(String sMethod, Exception e) {
        Trace.leave(this, sMethod, e);
    }

    // Header Fields
    /**
     * UID of server program (may get a "0" value for V1)
     */
    private String theServerUID;
    /**
     * PID of server program (may get a "0" value)
     */
    private String theServerPID;
    /**
     * Name of client machine
     */
    private String theClientName;
    /**
     * Starts equal to the local host name; it changes only through setServerName.
     */
    private String theServerName;

    /**
     * UID of client program (pretty much meaningless - may get a "0" value for V1)
     */
    private String theClientUID;
    /**
     * PID to be used for this client (should be "Java")
     */
    private String theClientPID;
    /**
     * Name of server node to address (= the node where our server is located if the connect is from
     * EClientApi, but the client node if it is from EServerApi) required for packet transfer
     */
    private String theNodeName;

    /**
     * Maximum package length, in bytes (in V2, overwritten by data transmitted during handshake) -
     * only used for send_packet
     */
    private int theMaxPacketSize = IpcConstants.PACKET_SIZE;
    /**
     * Package size, in bytes (= packet_length - headers)
     */
    private int thePacketSize = 0;
    /**
     * Number of packet received so far (starting with 1), read from the DATA header. Valid range is
     * 1..maxPacket.
     */
    private int theCurPacket = 1;
    /**
     * Maximum number of packets in the block (starting to count from 1, valid range is 1..maxPacket
     * ), read from the DATA header
     */
    private int theMaxPacket = 1;
    /**
     * Data size in bytes (for this packet)
     */
    private int theVolume = 0;
    /**
     * Data size in bytes (of the entire total block)
     */
    private int theTotalVolume = 0;
    /**
     * Block volume in bytes, compressed, read from the DATA header
     */
    private int theCompressedVolume = 0;

    /**
     * Header lengths use version 1 sizes until these params are replaced.
     */
    private IpcConParams theConnectionParams = new IpcConParams(1, 0, 0, 0);
    /**
     * Null until setHandshakeParams; getDataHeaderLength may read it on the server side.
     */
    private IpcConParams theHandshakeParams;

    /**
     * Type of the packet ('H'=data header, 'D'=data, 'S'=segmented data, 'C'=Compressed data)
     */
    private char thePacketType = IpcConstants.DATA_HEADER;

    /**
     * Server reported type of connection: 0 Error reading..
     * <p/>
     * 4 no server info present
     * <p/>
     * 54 AS400
     * <p/>
     * 74 Oracle
     * <p/>
     * 7c mixed
     */
    private int hasServerInfo = 0;

    /**
     * function code (15 chars, empty if not filled or protocol V1)
     */
    private String theFunCode = "No Function";

    /**
     * The program ID of the server (currently not defined).	 Empty identifiers are not allowed
     * (FIXME check)
     */
    private String theServerProgram;
    /**
     * The identifier of the client. Should contain a string "Java" (FIXME check)
     */
    private String theClientProgram;
    /**
     * Encoding of the packet data
     */
    private String theEncoding;

    /**
     * Creates a packet entity - sets some default data
     * <p/>
     * (e.g., host name, node, program ids and encoding).
     */
    protected AbstractIpcPacket(String sNode, String sPartner, String sId, String sEnc) throws UnknownHostException {
        // UnknownHostException from getLocalHost propagates to the caller. Only SecurityException
        // falls back to "localhost" for both names.
        try {
            InetAddress oLocalHost = InetAddress.getLocalHost();
            theServerName = theClientName = oLocalHost.getHostName();
        } catch (SecurityException e) {
            trcMsg("Not allowed to read local host information\n");
            theClientName = "localhost";
            theServerName = "localhost";
        }

        // All four UID/PID fields default to "Java" until changed through their setters.
        theClientPID = "Java";
        theServerPID = "Java";
        theClientUID = "Java";
        theServerUID = "Java";

        theNodeName = sNode;
        theServerProgram = sPartner;
        theClientProgram = sId;

        theEncoding = sEnc;
    }

    protected String getServerName() {
        return theServerName;
    }

    protected void setServerName(String serverName) {
        theServerName = serverName;
    }

}
