package com.jalvono.eci;

import java.io.IOException;

/**
 * interface to write protocol header.
 *
 */
interface AbstractIpcProtcolHeaderWriter {
    /**
     * Write the header.
     *
     * @param funCode      Function code.
     * @param volume       Volume.
     * @param packetNum    Packet number.
     * @param maxPacketNum Maximum Packet number.
     * @throws java.io.IOException Error writing to socket or file.
     */
    public void writeHeader(String funCode, int volume, int packetNum, int maxPacketNum) throws IOException;
}
