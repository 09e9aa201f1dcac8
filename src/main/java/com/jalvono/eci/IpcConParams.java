package com.jalvono.eci;

import java.io.Serializable;

/**
 * This class is used for storing the protocol parameters used for a ipc connection.
 * Normally, this is the protocol version (1 or 2), the maximum packet size and the
 * compression parameters.
 */
public class IpcConParams implements Serializable, Cloneable {

    /**
     * The ECI/IPC protocol version used on this connection
     */
    private int IVersion = 1;

    /**
     * The method that will be used for compressing data
     */
    private int ICompressionMethod = 0;

    /**
     * The minimum size for compression
     */
    private int ICompressionSize = 0;

    /**
     * The packet size to be used
     */
    private int IPacketSize = 0;


    /**
     * Flag indicating whether the handshake has been completed
     */
    private boolean BHandshake = false;

    /**
     * flag indicating whether this set of parameters identifies a client connection
     */
    private boolean BClient = true;


    /**
     * Creates a set of parameters for a new ECI/IPC connection.
     *
     * @param version       the protocl version
     * @param packetSize    the packet size
     * @param compressMethod the compression method
     * @param compressSize  the minumum size for compression
     */
    public IpcConParams(int version, int packetSize, int compressMethod, int compressSize)
    {
        // A new set starts in client mode with the handshake open; only setServerMode and
        // executeHandshake change those flags.
        IVersion = version;
        IPacketSize = packetSize;
        ICompressionMethod = compressMethod;
        ICompressionSize = compressSize;
    }

    /**
     * Returns the version of the protocol.
     * @return the version
     */
    public int getVersion()
    {
        return IVersion;
    }

    /**
     * Returns the compression method used for data compression.
     * @return the method
     */
    public int getCompressionMethod()
    {
        return ICompressionMethod;
    }

    /**
     * Returns the minimum size for compression.
     * @return the size
     */
    public int getCompressionSize()
    {
        return ICompressionSize;
    }

    /**
     * Returns the packet size used.
     * @return the packet size
     */
    public int getPacketSize()
    {
        return IPacketSize;
    }

    /**
     * Indicates whether this connection already performed the handshake between
     * client and server.
     *
     * @return true if the client-server handshake is over
     */
    public boolean isHandshakeComplete()
    {
        return BHandshake;
    }

    /**
     * Indicates whether this set of parameters describes a client-to-server connection.
     *
     * @return true if on a client, false if on server side
     */
    public boolean isClientConnection()
    {
        return BClient;
    }

    /**
     * Tells this object to act as a server, i.e. it
     * will not start a client-to-server handshake.
     */
    public void setServerMode()
    {
        // This is one way: nothing sets client mode back. The version 1 header writer appends
        // server information only when this is false.
        BClient = false;
    }

    /**
     * Adopts the given server parameters, if any, and marks the
     * handshake for this connection as complete.
     */
    public void executeHandshake(IpcConParams serverParams)
    {
        // A null argument keeps the current values but still ends the handshake.
        if (serverParams != null) {
            IVersion = serverParams.getVersion();
            IPacketSize = serverParams.getPacketSize();
            ICompressionMethod = serverParams.getCompressionMethod();
            ICompressionSize = serverParams.getCompressionSize();
        }
        // The flag is never cleared once set, so a later call only overwrites the values.
        BHandshake = true;
    }

    /**
     * Obtain the RCS revision ID.
     *
     * @return The RCS revision ID
     */
    public String getRCSId() {
        return getClassRCSId();
    }

    /**
     * Obtain the RCS revision ID.
     *
     * @return The RCS revision ID
     */
    public static String getClassRCSId() {
        return "$Id: IpcConParams.java,v 34.3 2007/02/05 09:52:26 jdoe Exp $";
    }

}
