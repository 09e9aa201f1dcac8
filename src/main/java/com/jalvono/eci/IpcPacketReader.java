package com.jalvono.eci;

import java.io.IOException;

/**
 * Interface to read byte and character packets containing serialized ACPI objects.
 */
interface IpcPacketReader extends IpcPacket {

    /**
     * Read the complete packet.
     * 
     * @return the parsed packet
     * @throws IOException on error
     */
    EciPacket readPacket() throws IOException;

    /**
     * This reader's version.
     * @return the protocol version
     */
    int getVersion();

    /**
     * Connection parameters.
     * @return parameters or <code>null</code> if not set
     */
    IpcConParams getConnectionParameters();
    
    /**
     * Remote connect parameters.
     * @return parameters or <code>null</code> if not set
     */
    IpcConParams getHandshakeParameters();
    
    /**
     * Initialize the reader with connection parameters.
     * @param parameters IPC configurations
     */
    void init(IpcConParams parameters);
    
    /**
     * Read the connection initialization data.
     * @param packetSize the packet size the peer requested
     * @throws IOException on error
     */
    void readInitData(int packetSize) throws IOException;

    /**
     * Read the packet header.
     * @return the packet body volume
     * @throws IOException on error
     */
    int readHeader() throws IOException;
    
    /**
     * Read an ASCII number until any non-digit character occurs.
     * @return the number
     * @throws IOException on error
     */
    int readNumber() throws IOException;

    /**
     * Enable new data fields not supported before.
     */
    void upgrade();
}
