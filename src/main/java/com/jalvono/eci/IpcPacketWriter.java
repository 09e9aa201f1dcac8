package com.jalvono.eci;

import java.io.IOException;

/**
 * Interface to write character and byte packets with data to be sent by the ACPI communication.
 *   
 * @see IpcBytePacketReader
 */
interface IpcPacketWriter extends IpcPacket {

    /**
     * Version of the underlying API implementation.
     * @return the protocol version
     */
    int getVersion();

    /**
     * Connection parameters.
     * @return parameters or <code>null</code> if not set
     */
    IpcConParams getConnectionParameters();
    
    /**
     * Remote end point parameters.
     * @param parameters new remote configurations
     */
    void setHandshakeParameters(IpcConParams parameters);
    
    /**
     * Initialize the writer with connection parameters.
     * @param params IPC configurations
     */
    void init(IpcConParams params);
    
    /**
     * Write an ACPI packet.
     * 
     * @param packet the packet to write
     * @throws IOException on error
     */
    void writePacket(EciPacket packet) throws IOException;

    /**
     * Flush the written packets.
     * @throws IOException on error
     */
    void flush() throws IOException;
    
    /**
     * @param id the server identification
     */
    void setServerId(String id);
    
    /**
     * @param id the client identification
     */
    void setClientId(String id);
    
    /**
     * Write a packet header.
     * @param name function code
     * @param totalLength total length of all packets
     * @param sequenceNum sequence number
     * @param packetNum packet number
     * @throws IOException on error
     */
    void writeHeader(String name, int totalLength, int sequenceNum, int packetNum) throws IOException;

    /**
     * Write a number.
     * @param value value to write
     * @throws IOException on error
     */
    void writeNumber(int value) throws IOException;

    /**
     * Enable new data fields not supported before.
     * @param other the reader of the same connection
     */
	void upgrade(IpcPacketReader other);

}
