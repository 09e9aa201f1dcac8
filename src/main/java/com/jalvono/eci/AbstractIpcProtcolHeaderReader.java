package com.jalvono.eci;

import java.io.IOException;

/**
 * interface to read protocol header
 *
 */
interface AbstractIpcProtcolHeaderReader {
    /**
     * Read the header.
     *
     * @param headerLength Length of header.
     * @throws java.io.IOException Error reading from socket or file.
     */
    public void readHeader(int headerLength) throws IOException;
}
