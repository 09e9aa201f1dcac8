package com.jalvono.eci;

import com.jalvono.share.net.ProxySocket;
import com.jalvono.share.trace.Trace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class represents a client connection to an ECI server.
 */
class IpcClient implements EciProtocolHandler
{

    /**
     * Connection params for the connection.
     */
    private EciConParams theParams;

    /**
     * The socket connected to the server.
     */
    private Socket theSocket;

    /**
     * This reader is used to read packets from the server.
     */
    private IpcPacketReader theReader;

    /**
     * This writer is used to write packets to the server.
     */
    private IpcPacketWriter theWriter;

    /**
     * Stores the name of the last function called.
     */
    private String theLastFunction;

    /**
     * Indicates whether this connection is enabled for I/O operations.
     */
    private boolean theEnabledFlag = false;

    /**
     * Indicates whether this client is waiting for an answer from the server.
     */
    private boolean theWaitingFlag = false;

    /**
     * Creates a client from a parameter set.
     *
     * @param oParams connection parameters
     * @param iTimeout socket timeout in milliseconds
     * @throws java.lang.NumberFormatException if the port number is not a valid number
     * @throws java.net.UnknownHostException on connection establishment errors
     * @throws IOException on I/O errors
     * @throws SecurityException on assorted security restrictions
     */
    public IpcClient(EciConParams oParams, int iTimeout)
            throws NumberFormatException, UnknownHostException, IOException, SecurityException
    {
        enter(null, "Params=[" + oParams + ", timeout=" + iTimeout);

        theParams = (EciConParams) oParams.clone();
        String sEncoding = theParams.getEncoding();

        // Establish socket connection
        theSocket = new ProxySocket(oParams.theNode, Integer.parseInt(oParams.theResource));
        // The local address and port form this connection's ID for tracing and for reader and
        // writer; the remote pair is the partner ID.
        String sId = theSocket.getLocalAddress().getHostAddress() + ":" + theSocket.getLocalPort();
        String sPartnerId = theSocket.getInetAddress().getHostAddress() + ":" + theSocket.getPort();
        trcMsg("Using " + sId + " as ECI connection ID\n");

        // Reads block for at most iTimeout milliseconds before a SocketTimeoutException; 0 means
        // waiting without limit.
        theSocket.setSoTimeout(iTimeout);
        // With linger off, close() returns at once and the system sends any remaining data in the
        // background.
        theSocket.setSoLinger(false, 0);
        // Nagle's algorithm stays on. The writer assembles each header from many small field
        // writes into a buffered stream and flushes once per message.
        theSocket.setTcpNoDelay(false);

        // create reader and writer for this connection
        theReader = new IpcBytePacketReader(oParams.theNode, sPartnerId, sId, sEncoding,
                new BufferedInputStream(theSocket.getInputStream(), IpcConstants.GENERAL_MAXPACKET));
        // Both streams buffer GENERAL_MAXPACKET bytes, so single-field writes do not each reach
        // the socket. The init handshake below writes through theWriter, so reader and writer must
        // exist first.
        theWriter = new IpcBytePacketWriter(oParams.theNode, sPartnerId, sId, sEncoding,
                new BufferedOutputStream(theSocket.getOutputStream(), IpcConstants.GENERAL_MAXPACKET));

        // negotiate protocol parms
        initConnection(oParams, IpcConstants.PACKET_SIZE);

        leave(null, "");
    }

    /**
     * Creates an enabled client on top of an existing connection.
     *
     * @param params the protocol parameters to use
     * @param reader  the packet reader for this connection
     * @param writer the packet writer for this connection
     * @param socket the socket for this connection
     */
    IpcClient(EciConParams params, IpcPacketReader reader, IpcPacketWriter writer, Socket socket)
    {
        enter(null, "params=" + params + ", reader=" + reader + ", writer=" + writer + ", socket=" + socket);
        // This is for a connection whose handshake was done elsewhere: no init packet is sent and
        // the client is enabled at once.
        theParams = (EciConParams) params.clone();
        theReader = reader;
        theWriter = writer;
        theSocket = socket;
        theEnabledFlag = true;
        leave(null, "");
    }

    /**
     * Returns the connection type.
     *
     * @return the connection type
     */
    public ConTypeEnum getConnType() 
    {
        return theParams.getConnType();
    }

    /**
     * Return the IPC protocol parameters to use.
     *
     * @return the parameters
     */
    public IpcConParams getProtocolParameters() 
    {
        return theReader.getConnectionParameters();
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
        return "$Id: IpcClient.java,v 34.8 2007/04/17 16:21:41 jdoe Exp $";
    }

    /**
     * Shows whether this protocol handler is thread safe.
     */
    public boolean isThreadSafe()
    {
        // call is synchronized, so a request and its reply are never interleaved with another
        // thread's exchange on the same socket.
        return true;
    }

    /** Always returns -1 */
    public int eciWin(String command)
    {
        return -1;
    }

    /**
     * Returns an informative string.
     *
     * @return printable info about the client
     */
    @Override
    public String toString()
    {
        // Work on local copies of the fields
        Socket soc = theSocket;
        StringBuffer s = new StringBuffer(200);
        String function = theLastFunction;

        s.append("IpcClient[host=" + theParams.getNode() + ", ");
        // close() is not synchronized and may null theSocket at any time; testing the local copy
        // keeps the null check and the port reads consistent.
        if (soc == null) {
            s.append("closed");
        } else {
            s.append("localPort=" + soc.getLocalPort() + ", remotePort=" + soc.getPort());
            if (!theEnabledFlag) {
                s.append(", disabled");
            } else {
                if (function != null) {
                    s.append((theWaitingFlag ? ", executing " : ", received ") + function);
                }
            }
        }
        s.append("]");
        return new String(s);
    }

    /**
     * Returns the character set currently used to encode
     * Strings in Prolog format.
     *
     * @return the character set
     */
    public String getEncoding()
    {
        // This is null after close(), which drops the reader.
        return (theReader != null) ? theReader.getEncoding() : null;
    }

    /**
     * Sets the character set currently used to encode
     * Strings in Prolog format. The new setting effects
     * both reader and writer.
     *
     * @param enc the character set to be used
     */
    public void setEncoding(String enc)
    {
        enter("setEncoding", "enc="+enc);
        // Reader and writer always change together; after close() the call does nothing.
        if ((theWriter != null) && (theReader != null)) {
            theReader.setEncoding(enc);
            theWriter.setEncoding(enc);
        }
        leave("setEncoding", "");
    }

    /**
     * Sets the timeout used for I/O operations.
     * @param timeout the socket timeout in milliseconds
     */
    public void setTimeout(int timeout)
    {
        enter("setTimeout", "timeout="+timeout);
        try {
            // SocketException is an IOException; a failure here is only logged, never thrown to
            // the caller.
            theSocket.setSoTimeout(timeout);
        } catch (IOException e) {
            errMsg("Could not set timeout to "+timeout+": " + e);
        }
        leave("setTimeout", "");
    }

    /**
     * Executes an ECI request against the server connected to
     * this client.
     *
     * Same as <code>call(function, null)</code>.
     *
     * @param function the function name
     * @return the reply packet from the server
     * @throws IOException on data transport errors
     * @throws IllegalStateException if this connection is disabled
     */
    public EciPacket call(String function) throws IOException, IllegalStateException
    {
        return call(function, null);
    }

    /**
     * Executes an ECI request against the server connected to
     * this client.
     *
     * This is one of the main entry points of the protocol handler.
     *
     * @param function the function name
     * @param inPar the input parameters
     * @return the reply packet from the server
     * @throws IOException on data transport errors
     * @throws IllegalStateException if this connection is disabled
     */
    public synchronized EciPacket call(String function, EciPar inPar) throws IOException, IllegalStateException
    {
        if (Trace.isDebugged(IpcClient.class)) {
            if (inPar == null || inPar.getParNum() > 0) {
                enter("call", function);
            } else {
                enter("call", function+"\n"+inPar);
            }
        }

        // This is recorded before sending, so toString can name the function while the client
        // waits for the reply.
        theLastFunction = function;
        send(new EciPacket(function, inPar));

        EciPacket p = receive();
        EciPar retPar = p.getPar();
        // A reply without parameters is replaced by an eci_error packet built from eci_main_loop
        // and transport_error, so callers always get parameters back.
        if (retPar == null) {
            EciParBuffer par = new EciParBuffer();
            par.add("eci_error");
            par.addNew("eci_main_loop");
            par.add("transport_error");
            par.end();

            retPar = new EciPar(par);
            p = new EciPacket("eci_error", retPar);
        }

        leave("call", function + " with "+retPar.getParNum()+" parameter rows");
        return p;
    }

    /**
     * Closes this connection.
     *
     * @throws IOException if an I/O error occured
     * @throws IllegalStateException never thrown here
     */
    public void close() throws IOException, IllegalStateException
    {
        enter("close", "");
        // Both being null means the client is already closed, so a second close does nothing.
        if ((theWriter != null) && (theReader != null)) {
            Socket soc = theSocket;

            trcMsg("Closing " + this + "\n");
            try {
                // Only an enabled client sends the exit packet; a disabled one has handed its
                // socket out through disable().
                if (theEnabledFlag) {
                    theWriter.writePacket(new EciPacket(IpcConstants.EXIT_CODE, IpcConstants.EXIT_PARAM));
                }
                theWriter.close();
                theReader.close();
            } finally {
                // The fields are cleared even when the exit packet or a close fails, so the client
                // counts as closed either way.
                if (theEnabledFlag) {
                    soc.close();
                }
                theWriter = null;
                theReader = null;
                theSocket = null;
            }
        }
        leave("close", "");
    }

    /**
     * Initializes the connection. At initialization time of this client, this
     * method sends the initial packet to the server and negotiates protocol parms
     * if necessary.
     *
     * @param oParams connection parameters for this connection
     * @param iPacketSize initial packet size to be used
     * @throws IOException if an I/O error occured
     */
    protected void initConnection(EciConParams oParams, int iPacketSize) throws IOException
    {
        AbstractIpcClient client;
        // Compression selects the version 2 init packet; without it the version 1 form is sent.
        if (oParams.useCompression()) {
            client = new IpcClientV2();
        } else {
            client = new IpcClientV1();
        }

        client.initConnection(oParams, iPacketSize);
        // The client is enabled only after the init packet was flushed. If that throws, the
        // constructor fails and no usable client is returned.
        theEnabledFlag = true;
    }

    /**
     * Sends a packet to the server. Used from within {@link #call}.
     *
     * @param packet the packet to be sent
     * @throws IOException on all kinds of transport-specific errors
     * @throws IllegalStateException if this connection is disabled
     */
    protected void send(EciPacket packet) throws IOException, IllegalStateException
    {
        checkEnabled();
        trcMsg("Sending request to server\n");
        theWriter.writePacket(packet);
    }

    /**
     * Reads a packet from the server. Used from within
     * {@link #call} only.
     *
     * @return the packet just read
     * @exception IOException on all kinds of transport-specific errors
     * @throws IllegalStateException if this connection is disabled
     */
    protected EciPacket receive() throws IOException, IllegalStateException
    {
        checkEnabled();
        trcMsg("Waiting for answer from server\n");
        // This is set while blocked on the reply, so toString reports "executing" rather than
        // "received".
        theWaitingFlag = true;
        EciPacket p = theReader.readPacket();
        // The first reply may finish the handshake. The writer is upgraded before the reader
        // because writer.upgrade only acts while the reader's handshake is still incomplete.
        if (!theReader.getConnectionParameters().isHandshakeComplete()) {
            theWriter.upgrade(theReader);
            theReader.upgrade();
        }
        theWaitingFlag = false;
        return p;
    }

    /**
     * Checks whether this connection is enabled.
     *
     * @throws IllegalStateException if it is not
     */
    protected synchronized void checkEnabled() throws IllegalStateException
    {
        if (!theEnabledFlag) {
            throw new IllegalStateException("This connection is disabled");
        }
    }

    /**
     * Enables a client for I/O operations.
     *
     * @param socket the newly connected socket.
     * @throws IllegalStateException if the client is not disabled
     * @throws IllegalArgumentException if the socket does not match the one
     *                                  this client is bound to.
     */
    synchronized void enable(Socket socket) throws IllegalStateException
    {
        // enable and disable pair up: a client handed off by disable() is re-enabled only with
        // that same socket object, compared by identity.
        if (theEnabledFlag) {
            throw new IllegalStateException("Not disabled");
        }
        if (socket != theSocket) {
            throw new IllegalArgumentException("Wrong socket");
        }
        theEnabledFlag = true;
    }

    /**
     * Disables this client for I/O operations and returns
     * the socket it is bound to.
     *
     * @return the socket
     * @throws IllegalStateException if the client is already disabled
     */
    synchronized Socket disable() throws IllegalStateException
    {
        if (!theEnabledFlag) {
            throw new IllegalStateException("Already disabled");
        }
        // While the client is disabled, send and receive throw IllegalStateException, and close
        // neither sends the exit packet nor closes the socket.
        theEnabledFlag = false;
        return theSocket;
    }

    /** Protocol-version specific connection initialization. */
    interface AbstractIpcClient
    {
        /**
         * Initialize the connection to the ipc server.
         * @param oParams Connection parameters
         * @param iPacketSize This packet's size
         * @throws IOException on a write error
         */
        void initConnection(EciConParams oParams, int iPacketSize) throws IOException;
    }

    /**
     * The client used for the ipc protocol version 1.
     */
    class IpcClientV1 implements AbstractIpcClient {

        /**
         * The declared volume must equal the bytes written after the header: one writeNumber is
         * DIGIT_LENGTH, 11 bytes.
         */
        public void initConnection(EciConParams oParams, int iPacketSize) throws IOException {
            // data part: one number (the packet size)
            theWriter.writeHeader(IpcConstants.INIT_CODE, IpcConstants.DIGIT_LENGTH, 1, 1);
            theWriter.writeNumber(iPacketSize);
            theWriter.flush();
        }
    }

    /**
     * Used for the ipc protocol version 2.
     */
    class IpcClientV2 implements AbstractIpcClient {

        /**
         * Initialize the connection to the ipc server.
         * @param oParams Connection parameters
         * @param iPacketSize This packet's size
         */
        public void initConnection(EciConParams oParams, int iPacketSize) throws IOException {
            // Four number fields of DIGIT_LENGTH bytes make 44 data bytes. The writeNumber calls
            // below must keep this count and order.
            theWriter.writeHeader(IpcConstants.INIT_CODE,
                    4 * IpcConstants.DIGIT_LENGTH,     // 4 numbers for protocol+compression params
                    1, 1);

            theWriter.writeNumber(iPacketSize);   // packet size
            theWriter.writeNumber(2);             // version (2)
            theWriter.writeNumber(oParams.getCompressionMethod()); // compression method
            theWriter.writeNumber(oParams.getCompressionSize());   // minimum size for compression
            theWriter.flush();
        }
    }

    /**
     * Helper methods for easier access to the tracing stuff.
     */

    protected void fatalMsg(String msg)
    {
        Trace.fatalMsg(this, msg);
    }

    protected void errMsg(String msg)
    {
        Trace.errMsg(this, msg);
    }

    protected void warnMsg(String msg)
    {
        Trace.warnMsg(this, msg);
    }

    protected void infoMsg(String msg)
    {
        Trace.infoMsg(this, msg);
    }

    protected void trcMsg(String msg)
    {
        Trace.trcMsg(this, msg);
    }

    protected void dbgMsg(String msg)
    {
        Trace.dbgMsg(this, msg);
    }

    protected void enter(String method, String params)
    {
        Trace.enter(this, method, params);
    }

    protected void leave(String method, String msg)
    {
        Trace.leave(this, method, msg);
    }

    protected void leave(String method, Exception e)
    {
        Trace.leave(this, method, e);
    }

    protected boolean isTraced()
    {
        return Trace.isTraced(this);
    }

    protected boolean isDebugged()
    {
        return Trace.isDebugged(this);
    }

}
