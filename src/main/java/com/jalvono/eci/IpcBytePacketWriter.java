package com.jalvono.eci;

import com.jalvono.share.trace.Trace;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;

/**
 * A packet writer that operates on byte streams.
 *
 * @see IpcBytePacketReader
 */
class IpcBytePacketWriter extends AbstractIpcPacket implements IpcPacketWriter
{

    /**
     * The connection used to send data.
     */
    private OutputStream theStream;


    /**
     * A class used to write v1 packets.
     */
    private AbstractIpcProtcolHeaderWriter protocolWriterV1 = new IpcProtcolHeaderWriterV1();


    /**
     * A class used to write v2 packets.
     */
    private AbstractIpcProtcolHeaderWriter protocolWriterV2 = new IpcProtcolHeaderWriterV2();



    /**
     * Initialize a packet writer.
     *
     * @param node  Defines the local host name.
     * @param partner defines the partner ID this writer is used for (usually an IP address
     *                in decimal dot format plus a port number).
     * @param id    Defines a unique ID for the connection (e.g. an IP address in
     *              decimal dot format plus a port number).
     * @param enc   The encoding (character set) to be used for encoding strings.
     * @param stream  The object used to communicate with the partner.
     * @throws java.net.UnknownHostException If the local node name cannot be found.
     */
    IpcBytePacketWriter(String node, String partner, String id, String enc, OutputStream stream)
            throws UnknownHostException
    {
        // Node, partner, ID and encoding go to the base class; the stream is the only state this
        // class keeps itself.
        super(node, partner, id, enc);

        // A null stream marks the writer as closed; close() sets it back to null.
        theStream = stream;
    }

    /**
     * Sets the server program name passed by this writer in the
     * IPC protocol.
     *
     * @param id The server name
     */
    public void setServerId(String id)
    {
        setServerProgram(id);
    }

    /**
     * Sets the client program name passed by this writer in the
     * IPC protocol.
     *
     * @param id The client name
     */
    public void setClientId(String id)
    {
        setClientProgram(id);
    }

    /**
     * Makes this writer use the protocol parameters from a given reader.
     *
     * @param reader The reader to grab parameters from
     */
    public void upgrade(IpcPacketReader reader)
    {
        // This only acts while the reader's handshake is still open. The writer then adopts the
        // reader's handshake parameters and marks its own handshake complete. Once the reader has
        // finished, calling this again changes nothing.
        if (!reader.getConnectionParameters().isHandshakeComplete()) {
            getConnectionParameters().executeHandshake(reader.getHandshakeParameters());
        }
    }

    /**
     * Specifies the protocol parameters to be used in the IPC
     * regular handshake protocol.
     *
     * @param params The parameters to be used
     */
    public void setHandshakeParameters(IpcConParams params)
    {
        setHandshakeParams(params);
    }

    /**
     * Writes a header to the packet writer's partner.
     *
     * @param funCode the function code of the command this header is used for
     * @param volume the number of bytes of the data part
     * @param curPacket the index of the current packet (&gt; 0)
     * @param maxPacket the number of packets for the current message
     * @throws IOException On a write error
     */
    public void writeHeader(String funCode, int volume, int curPacket, int maxPacket) throws IOException
    {
        // The shared state is set first because both header writers read the packet numbers back
        // through getCurPacket and getMaxPacket.
        setFunCode(funCode);
        setCurPacket(curPacket);
        setMaxPacket(maxPacket);
        setVolume(volume);

        AbstractIpcProtcolHeaderWriter protocolWriter;
        // Version 1 gets the original layout. Every other value, including 0 or anything above 2,
        // gets the version 2 layout.
        if (getConnectionParameters().getVersion() == 1) {
            protocolWriter = protocolWriterV1;
        } else {
            protocolWriter = protocolWriterV2;
        }

        protocolWriter.writeHeader(funCode, volume, curPacket, maxPacket);
        if (Trace.isTraced(this)) {
            trcMsg("Wrote packet " + (getPacketType() == IpcConstants.DATA_HEADER ? "header" : "body") +
                    " #" + getCurPacket() + "/" + getMaxPacket() + " with " + volume + " bytes\n");
        }
    }

    /**
     * Writes a character to the packet writer's partner.
     *
     * @param c the character
     * @throws IOException If the write fails
     */
    void writeChar(char c) throws IOException
    {
        // OutputStream.write(int) sends only the low eight bits, so a character above 255 loses
        // its high byte.
        theStream.write(c);
    }


    /**
     * Writes the data part of a packet.
     *
     * @param buf     the buffer containing the data to be written
     * @param offset  the offset of the data in the buffer
     * @param size    the number of bytes to write
     * @throws IOException on a write error
     */
    void writeBytes(byte[] buf, int offset, int size) throws IOException
    {
        theStream.write(buf, offset, size);
    }

    /**
     * Writes a zero-terminated string.
     *
     * @param str the string
     * @throws IOException On a write error
     */
    void writeString(String str) throws IOException
    {
        // A null string is sent as the literal text <null>, so the field is never dropped and the
        // terminator still follows.
        if (str == null) {
            str = "<null>";
        }
        // Every protocol string ends in one NUL byte, so the bytes on the wire are the encoded
        // text plus one.
        theStream.write(str.getBytes(IpcConstants.INTERNAL_ENCODING));
        theStream.write(IpcConstants.ASCII_NUL);
    }

    /**
     * Writes a NUL-padded string.
     *
     * @param str the string
     * @param width the field width; at most width - 1 characters are written
     * @throws IOException On a write error
     */
    void writeString(String str, int width) throws IOException
    {
        if (str == null) {
            str = "<null>";
        }

        // The text is cut to width - 1 characters, so at least one NUL always ends the field and
        // the field is always exactly width bytes. For example, "abc" with width 11 gives 3 text
        // bytes and 8 NULs. The character count is used as a byte count, which holds because
        // INTERNAL_ENCODING is single-byte.
        int iLen = str.length();
        if (iLen >= width) {
            iLen = width - 1;
        }
        theStream.write(str.getBytes(IpcConstants.INTERNAL_ENCODING), 0, iLen);

        for (int i = iLen; i < width; i++) {
            theStream.write(IpcConstants.ASCII_NUL);
        }
    }

    /**
     * Writes a number (in string format, of course) to the packet writer's partner.
     *
     * @param num the number to be written
     * @throws IOException On a write error
     */
    public void writeNumber(int num) throws IOException
    {
        // Numbers are right-aligned in a DIGIT_LENGTH field: DIGIT_LENGTH - len - 1 blanks, the
        // digits, then the NUL from writeString. For example, 4096 gives 6 blanks, four digits and
        // a NUL, 11 bytes in all. Every int except Integer.MIN_VALUE has at most ten characters,
        // so the width is kept.
        String numAsString = String.valueOf(num);
        int numLen = numAsString.length();
        for (int i = 1; i < IpcConstants.DIGIT_LENGTH - numLen; i++) {
            theStream.write(IpcConstants.ASCII_BLANK);
        }
        writeString(numAsString);
    }

    /**
     * Writes an ECI packet to the packet writer's partner.
     *
     * @param packet the packet to be written
     * @throws IOException On a write error or if the writer is closed
     */
    public void writePacket(EciPacket packet) throws IOException
    {
        // close() nulls the stream, so a closed writer refuses whole packets here with an
        // IOException.
        if (theStream == null) {
            throw new IOException("Writer has been closed");
        }

        int offset = 0;
        int volume = 0;
        int packets = 1;
        byte[] buf = packet.getPar().toNative(getEncoding());

        int size = buf.length;
        // Header and body packets may carry different amounts of data, so the first packet is
        // counted separately. For example, with 4000 bytes per header and 4050 per body, 10000
        // bytes leave 6000 after the first packet. 6000 / 4050 is 1 with a remainder, giving 3
        // packets. An empty buffer still yields one packet.
        int volHeader = getMaxVolume(IpcConstants.DATA_HEADER);
        int volBody = getMaxVolume(IpcConstants.DATA_BODY);
        if (size > volHeader) {
            int rest = size - volHeader;
            packets += rest / volBody;
            if (rest % volBody != 0) {
                packets++;
            }
        }

        if (Trace.isTraced(this)) {
            trcMsg("Sending '" + packet.getFunction() + "' with " + size + " bytes in " + packets + " packet(s)\n");
        }

        // The first pass uses the header capacity and every later pass the body capacity; the last
        // packet is clamped to what is left. For an empty buffer, one header with volume 0 is sent
        // and no data bytes follow.
        volume = volHeader;
        for (int i = 1; i <= packets; i++) {
            if (size < volume) {
                volume = size;
            }
            writeHeader(packet.getFunction(), volume, i, packets);
            if (volume > 0) {
                dumpBuffer("Writing data", buf, buf.length);
                writeBytes(buf, offset, volume);
            }
            offset += volume;
            size -= volume;
            volume = volBody;
        }
        // Nothing is flushed between packets; the whole message leaves the buffered stream here.
        flush();
    }

    /**
     * Flushes the underlying output stream.
     *
     * @throws IOException If the flush fails
     */
    public synchronized void flush() throws IOException
    {
        if (theStream != null) {
            trcMsg("Flushing writer\n");
            theStream.flush();
        }
    }

    /**
     * Closes the output stream. After that, this writer cannot be used
     * any more.
     *
     * @throws IOException On a close error
     */
    @Override
    public void close() throws IOException
    {
        // A second close does nothing. Afterwards flush is a no-op and writePacket throws.
        if (theStream != null) {
            trcMsg("Closing writer\n");
            theStream.close();
            theStream = null;
        }
    }

    class IpcProtcolHeaderWriterV1 implements AbstractIpcProtcolHeaderWriter {


        /**
         * Writes a header to the packet writer's partner.
         *
         * @param funCode the function code of the command this header is used for
         * @param volume the number of bytes of the data part
         * @param curPacket the index of the current packet (&gt; 0)
         * @param maxPacket the number of packets for the current message
         * @throws IOException on a write error
         */
        public void writeHeader(String funCode, int volume, int curPacket, int maxPacket) throws IOException {
            // The first packet of a message is the data header and also carries the data header
            // fields, so its size counts them. Later packets are body packets. The total volume
            // restarts at the first packet and grows with each body packet.
            if (curPacket == 1) {
                setPacketSize(getPacketHeaderLength() + getDataHeaderLength() + volume);
                setTotalVolume(volume);
                setPacketType(IpcConstants.DATA_HEADER);
            } else {
                setPacketSize(getPacketHeaderLength() + volume);
                setTotalVolume(getTotalVolume() + volume);
                setPacketType(IpcConstants.DATA_BODY);
            }

            // The order of these fields is the wire layout the partner parses; the number of
            // fields written must match the lengths announced in them.
            writeNumber(getPacketHeaderLength()); // Offset to data part from packet start
            if (getPacketType() == IpcConstants.DATA_HEADER)
                writeNumber(getDataHeaderLength() + volume);
            else
                writeNumber(volume);  // Total packet volume
            writeChar(getPacketType());    // Packet type
            writeNumber(IpcConstants.PH_LEN);     // Length of packet header
            writeNumber(getPacketSize());   // Total packet size
            writeNumber(getCurPacket());   // Sequence number
            writeNumber(getMaxPacket());  // Number of packets

            writeString(getServerName(), IpcConstants.NODE_LENGTH);
            writeString(getServerUID(), IpcConstants.USER_LENGTH);
            writeString(getServerPID(), IpcConstants.PID_LENGTH);
            writeString(getClientName(), IpcConstants.NODE_LENGTH);
            writeString(getClientUID(), IpcConstants.USER_LENGTH);
            writeString(getClientPID(), IpcConstants.PID_LENGTH);
            writeString(getNodeName(), IpcConstants.NODE_LENGTH);

            if (getPacketType() == IpcConstants.DATA_HEADER) {
                writeNumber(getDataHeaderLength());            // Required length to store function code
                writeString(funCode, IpcConstants.FCOD_LENGTH);    // Code of calling routine
                writeString(getServerProgram(), IpcConstants.PROG_LENGTH); // Called program
                writeString(getClientProgram(), IpcConstants.PROG_LENGTH); // Calling program

                IpcConParams handshakeParams = getHandshakeParams();
                // Server information is appended only on the server side, while the handshake is
                // still open, when handshake parameters were given and name a version above 1. A
                // client never sends it.
                if ((handshakeParams != null) // handshake parameters available
                        && (!getConnectionParameters().isClientConnection()) // we are a server
                        && (!getConnectionParameters().isHandshakeComplete()) // handshake incomplete
                        && (handshakeParams.getVersion() > 1)) // version > 1
                {
                    writeChar(IpcConstants.PLM_SERVERINFO);
                    writeNumber(1);                                              // hard-coded no. of servers
                    writeNumber(handshakeParams.getVersion());          // version
                    writeNumber(handshakeParams.getPacketSize());       // packet size
                    writeNumber(handshakeParams.getCompressionMethod()); // compression method
                    writeNumber(handshakeParams.getCompressionSize());   // minimum size for compression
                }
            }
        }
    }

    class IpcProtcolHeaderWriterV2 implements AbstractIpcProtcolHeaderWriter {

        /**
         * Writes a header to the packet writer's partner.
         *
         * @param funCode the function code of the command this header is used for
         * @param volume the number of bytes of the data part
         * @param curPacket the index of the current packet (&gt; 0)
         * @param maxPacket the number of packets for the current message
         * @throws IOException on a write error
         */
        public void writeHeader(String funCode, int volume, int curPacket, int maxPacket) throws IOException {
            // Unlike version 1, this layout uses the PLM packet codes, carries the protocol
            // version after the packet type and has no node, user or process ID fields.
            if (curPacket == 1) {
                setPacketSize(getPacketHeaderLength() + getDataHeaderLength() + volume);
                setTotalVolume(volume);
                setPacketType(IpcConstants.PLM_DATA_HEADER);
            } else {
                setPacketSize(getPacketHeaderLength() + volume);
                setTotalVolume(getTotalVolume() + volume);
                setPacketType(IpcConstants.PLM_DATA_BODY);
            }

            writeNumber(getPacketHeaderLength()); // Offset to data part from packet start
            if (getPacketType() == IpcConstants.PLM_DATA_HEADER)
                writeNumber(getDataHeaderLength() + volume);
            else
                writeNumber(volume);  // Total packet volume
            writeChar(getPacketType());    // Packet type
            writeNumber(getConnectionParameters().getVersion());
            writeNumber(IpcConstants.PH_LEN);     // Length of packet header
            writeNumber(getPacketSize());   // Total packet size
            writeNumber(getCurPacket());   // Sequence number
            writeNumber(getMaxPacket());  // Number of packets

            if (getPacketType() == IpcConstants.PLM_DATA_HEADER) {
                writeNumber(getDataHeaderLength());            // Required length to store function code
                writeString(funCode, IpcConstants.FCOD_LENGTH);    // Code of calling routine
                writeString(getServerProgram(), IpcConstants.PROG_LENGTH); // Called program
                writeString(getClientProgram(), IpcConstants.PROG_LENGTH); // Calling program
                writeNumber(getTotalVolume());              // Total data size to follow
                writeNumber(getCompressedVolume());         // Size of compressed data
            }
        }
    }

}
