package com.jalvono.eci;

import com.jalvono.share.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 *  The <code>IpcBytePacketReader</code> receives messages with the
 *  communications protocol of the ECI.
 */
class IpcBytePacketReader
extends AbstractIpcPacket
implements IpcPacketReader {
	/**
	 * Read once at class load. Streaming is the default; only the exact value "0" selects the
	 * block-reading path.
	 */
	private static boolean useStream = !"0".equals(System.getProperty("eci.useStream"));
	/**
	 *  The stream to read the incoming bytes.
	 */
	private InputStream theStream;

	/**
	 *  Buffer for reading a single byte.
	 */
	private byte[] byteBuf = new byte[1];
	/**
	 * Scratch buffers reused by every read. Only readPacket() is synchronized around them.
	 */
	private byte[] charBuf = new byte[1];
	private byte[] numberBuf = new byte[IpcConstants.DIGIT_LENGTH];
	private byte[] stringBuf = new byte[IpcConstants.FCOD_LENGTH];
	/**
	 *  Buffer assembling the packet data read from the stream.
	 */
    private byte[] packetBuf = new byte[IpcConstants.GENERAL_MAXPACKET];

    /**
	 * buffer for the decompressed data
	 */
	private byte[] decompressBuf = new byte[IpcConstants.GENERAL_MAXPACKET];

	/**
	 * zlib decompressor
	 */
	private Inflater inflater = new Inflater();

	/**
	 *  Header readers for protocol versions 1 and 2.
	 */
	private AbstractIpcProtcolHeaderReader protocolReaderV1 = new IpcProtcolHeaderReaderV1();
	private AbstractIpcProtcolHeaderReader protocolReaderV2 = new IpcProtcolHeaderReaderV2();


	   /**
     *  Constructs a new instance from an existing stream
     *  using the specified local and remote nodes and
     *  connection identifier.
     *
     * @param localNode the local node identifier
     * @param remoteNode the remote node identifier
     * @param connectionId the connection identifier
     * @param theEncoding the name of the encoding used to convert EciParBuffer
     * 		to and from byte arrays or null if EciParBuffers are not converted
     *		(assumes that the EciParBuffer was constructed from a byte array)
     * @param theStream an input stream to read from
     *
     * @exception UnknownHostException
     *		if the specified remoteNode cannot be resolved
     */
	IpcBytePacketReader(String localNode, String remoteNode, String connectionId, String theEncoding,
						InputStream theStream)
			throws UnknownHostException {
		super(localNode, remoteNode, connectionId, theEncoding);
		this.theStream = theStream;
	}

	   /**
		*  Reads the specified number of bytes from the stream into an array.
		*  Repeats calls to the stream <code>read</code> method until the
		*  specified number of bytes have been read. If the number of bytes
		*  requested is zero, then this method returns immediately without
		*  reading any data. If the stream does not contain the requested
		*  number of bytes, then an <code>IOException</code> is thrown.
		*
		*@param b    the storage array for the bytes read from the stream.
		*@param off  the offset within the buffer to begin storing the bytes.
		*@param len  the number of bytes to read from the stream.
		*@return  the array containing the data read from the stream.
		*@exception  IOException  if the stream read cannot be completed
		*			successfully
		*/
		private byte[] readBlock( byte[] b, int off, int len ) throws IOException
		{
			int curlen = 0;
			while (curlen < len) {
				// A stream read may return fewer bytes than requested, so the loop continues until
				// len bytes arrive. When len is 0, nothing is read.
				int rc = theStream.read( b, off, len-curlen );
				if (rc == -1)
						throw new IOException( "IpcBytePacketReader.readBlock: Unexpected end of stream ("+curlen+"/"+len+")" );
				curlen += rc;
				off += rc;
			}
			return b;
		}


	/**
	 * Resize the <code>packetBuf</code>.<br>
	 * V1 computes the size from the packet count and the maximum body volume.<br>
	 * V2 requires the buffer to computed by getTotalVolume.
	 */
	private void resizePacketBuffer() {
		int dataSize = 0;
		if (getConnectionParameters().getVersion() > 1) {
			if (isCompressed()) {
				dataSize = getTotalCompressedVolume();
			}
			else {
				dataSize = getTotalVolume();
			}
		}
		else {
			if (getMaxPacketNum() == 1) {
				dataSize = getVolume();
			} else {
				// This uses the first packet's volume plus full bodies for the rest. For example,
				// 3 packets, a maximum body of 1000 and a first volume of 400 give 2*1000+400 =
				// 2400.
				dataSize = (getMaxPacketNum()-1)*getMaxVolume(IpcConstants.DATA_BODY)+getVolume();
			}
		}
		// The buffer only grows and is kept for later messages.
		if (packetBuf.length < dataSize) {
			packetBuf = new byte[dataSize];
		}
	}

	/**
	 * decompress the data assembled in <code>packetBuf</code>
	 * @exception IOException
	 * 		if an error occurred decompressing the data
	 */
	private byte[] decompress() throws IOException {
		byte[] buffer = packetBuf;
		if (isCompressed()) {
			try {
				if (decompressBuf.length < getTotalVolume()) {
					decompressBuf = new byte[getTotalVolume()];
				}
				inflater.setInput(packetBuf, 0, getTotalCompressedVolume());
				inflater.inflate(decompressBuf, 0, getTotalVolume());
				// Reset so the same Inflater can decompress the next message.
				inflater.reset();
				// This reused buffer may be longer than the data. Callers must limit reads to
				// getTotalVolume().
				buffer = decompressBuf;
				trcMsg("Compressed size: " + getTotalCompressedVolume() + " / Datasize: " + getTotalVolume() + "\n");
			}
			catch (DataFormatException e) {
				errMsg("Error during inflating: " + e.getMessage());
				throw new IOException(e.getMessage());
			}
		}
		return buffer;
	}



	   /**
		*  Reads the specified number of bytes from the stream into an array.
		*  Repeats calls to the stream <code>read</code> method until the
		*  specified number of bytes have been read. If the number of bytes
		*  requested is zero, then this method returns immediately without
		*  reading any data. If the stream does not contain the requested
		*  number of bytes, then an <code>IOException</code> is thrown.
		*
		*@param b    the storage array for the bytes read from the stream
		*@param length  the number of bytes to read from the stream
		*@return  the array containing the data read from the stream
		*@exception  IOException  if the stream read cannot be completed
		*			successfully
		*/
		protected byte[] read( byte[] b, int length ) throws IOException
		  {
			return readBlock( b, 0, length );
		  }

	   /**
		*  Reads the specified number of bytes from the stream into an array.
		*  Repeats calls to the stream <code>read</code> method until the
		*  specified number of bytes have been read. If the number of bytes
		*  requested is zero, then this method returns immediately without
		*  reading any data. If the stream does not contain the requested
		*  number of bytes, then an <code>IOException</code> is thrown.
		*
		*@param b    the storage array for the bytes read from the stream
		*@return  the array containing the data read from the stream
		*@exception  IOException  if the stream read cannot be completed
		*			successfully
		*/
		protected byte[] read( byte[] b ) throws IOException
		{
			return read( b, b.length );
		}

	   /**
		*  Reads the specified number of bytes from the stream into an array.
		*  Repeats calls to the stream <code>read</code> method until the
		*  specified number of bytes have been read. If the number of bytes
		*  requested is zero, then this method returns immediately without
		*  reading any data. If the stream does not contain the requested
		*  number of bytes, then an <code>IOException</code> is thrown.
		*
		*@param length  the number of bytes to read from the stream
		*@return  the array containing the data read from the stream
		*@exception  IOException  if the stream read cannot be completed
		*			successfully
		*/
		protected byte[] read( int length ) throws IOException
		{
			return read( new byte[length] );
		}


	   /**
		*  Reads a single byte from the stream.
		*
		* @return the byte read
		* @exception IOException
		*		if this method fails
		*/
		protected byte readByte() throws IOException {
			return read(byteBuf)[0];
		}

		protected char readChar() throws IOException {
			return new String(read(charBuf), "ASCII").charAt(0);
		}

		protected String readString(int size) throws IOException {
			if (stringBuf.length < size)
				stringBuf = new byte[size];
			// Grows on demand and is reused.
			read(stringBuf, size);
			// strip trailing zero padding
			while (--size > 0 && stringBuf[size] == 0);
			return new String(stringBuf, 0, size+1, "ASCII");
		}

		 /**
		 * Discards the given number of bytes from the stream.
		 *@param size      the size of the data to discard
		 */
		protected void discardData(long size) throws IOException
		{
			// Reads one byte at a time, and fails if the stream ends before size bytes are
			// skipped.
			while (size > 0) {
				int b = theStream.read();
				if (b == -1) {
					throw new IOException("IpcBytePacketReader.discardData: Unexpected end of stream, missing bytes="+size);
				}
				--size;
			}
		}


	/**
	 * Reads a number from the stream.
	 */
	public int readNumber() throws IOException {
		int start = 0;
		int end = 0;
		int num = 0;
		read(numberBuf);

		// Leading spaces are skipped, and the digits end at the first zero byte or at the buffer
		// end. For example, ' ', ' ', '4', '2', 0 gives 42.
		while(numberBuf[start] == ' ')
			++start;
        end = start;
		while(end < numberBuf.length && numberBuf[end] != 0)
			++end;

		String s = new String(numberBuf, start, end-start, "ASCII");
		try {
			num = Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			errMsg("Illegal number " + s + " in input packet\n");
		}
		return num;
	}

	/**
		* Reads header information from the stream.
		*@return the data volume of the current packet
		 *@exception IOException
		*             If an error occurs during reading
		*/
		public int readHeader() throws IOException {
			// Every header starts with two numbers and a type char in this order. The type then
			// picks the version-specific reader for the remaining fields.
			readNumber();	// size of header
			int dataSize = readNumber();	// size of rest of packet
			char packetType = readChar();
			setPacketType(packetType);

			AbstractIpcProtcolHeaderReader protocolReader = null;

			// The layout is chosen by packet type, not by the negotiated connection version.
			if (packetType == IpcConstants.DATA_HEADER || packetType == IpcConstants.DATA_BODY) {
				protocolReader = protocolReaderV1;
			} else {
				protocolReader = protocolReaderV2;
			}
			protocolReader.readHeader(dataSize);

			if (Trace.isDebugged(this)) {
				dbgMsg("Received " + (packetType == IpcConstants.DATA_HEADER ? "header" : "body")
						+ " #" + getCurPacket() + "/" + getMaxPacket()
						+ " with " + getVolume() + " bytes\n");
			}
			return getVolume();
		}


	/**
	 *  Reads and processes an <code>EciPacket</code> from the stream.
	 *  Automatically converts all <code>EciParBuffers</code> using the
	 *    specified encoding.
	 *
	 * @return A complete message packet; its function code is valid and the
	 *		packet contains an <code>EciPar</code> object as the user data.
	 * @exception IOException
	 *		if this method fails
	 */
	public synchronized EciPacket readPacket()
			throws IOException {
		
		if (useStream) return readPacketAsStream();
		
		int offset = 0;
		int volume = 0;
		int packets = 0;
		long startTime = 0L;

		if (Trace.isDebugged(this)) {
			startTime = System.currentTimeMillis();
		}

		if (theStream == null) {
			throw new IOException("Reader has been closed");
		}

		volume = readHeader();

		// A message must start with packet 1. Any other number means the stream is out of step.
		if (1 != getPacketNum()) {
			throw new IOException("Illegal packet number for first packet");
		}
        resizePacketBuffer();

		packets = getMaxPacketNum();
		trcMsg("Received '" + getFunCode() +  "', " + packets + " packet(s) announced\n");

		for (;;) {
			// Each packet's body is appended after the previous one in packetBuf.
			readBlock(packetBuf, offset, volume);
			trcMsg("Read " + volume + " bytes from packet #" + getPacketNum() + "\n");
			offset += volume;

			if (isComplete()) {
				EciPar par = null;
				// An "ende" message gets a fixed ENDE parameter and its data is not decompressed.
				if ("ende".equals(getFunCode())) {
					EciParBuffer parBuf = new EciParBuffer();
					parBuf.add("ENDE");
					parBuf.end();
					par = new EciPar(parBuf);
				}
				else {
					byte[] data = decompress();
                    if (Trace.isDebugged(this)) {
                    	long curTime = System.currentTimeMillis();
                    	if (isCompressed()) {
                        	dbgMsg("Read zipped " + getTotalCompressedVolume() + "/" + getTotalVolume() + " bytes in " + (curTime - startTime) + " milisec.\n");
                    	} else {
                        	dbgMsg("Read " + getTotalVolume() + " bytes in " + (curTime - startTime) + " milisec.\n");
                    	}
                    }
                    // The length limit matters because data may be a larger reused buffer.
                    dumpBuffer("Read data", data, getTotalVolume());
					
					par = new EciPar(new EciParBuffer(data, getTotalVolume(), getEncoding()));
				}
				return new EciPacket(getFunCode(), par);
			}
			// The next header is read only while the message is incomplete.
			volume = readHeader();
		}
	}

	/**
	 * Upgrades to the version specified by the peer.
	 */
	public void upgrade() {
		if (!getConnectionParameters().isHandshakeComplete()) {
			getConnectionParameters().executeHandshake(getHandshakeParameters());
		}
	}

	/**
	 * Reads the handshake data sent from the peer. This
	 * will read the data (not the header!).
	 *
	 * @exception IOException
	 *			  if reading caused an I/O error
	 */
	public void readInitData(int packetSize)
			throws IOException {
		// A volume larger than one number means the peer sent three values. Otherwise version 1
		// with zeros is assumed.
		if (getVolume() > IpcConstants.DIGIT_LENGTH) {
			// Java evaluates arguments left to right, so the three numbers are taken in stream
			// order.
			setHandshakeParams(new IpcConParams(readNumber(), packetSize, readNumber(), readNumber()));
		}
		else {
			setHandshakeParams(new IpcConParams(1, packetSize, 0, 0));
		}
	}

	   /**
		*  Reads and processes an <code>EciPacket</code> from the stream.
		*  Automatically converts all <code>EciParBuffers</code> using the
		*    specified encoding.
		*
		* @return A complete message packet; its function code is valid and the
		*		packet contains an <code>EciPar</code> object as the user data.
		* @exception IOException
		*		if this method fails
		*/
		private EciPacket readPacketAsStream() throws IOException {
			trcMsg("Reading packet as stream\n");
			long startTime = 0L;
			if (Trace.isDebugged(this)) {
				startTime = System.currentTimeMillis();
			}
			EciParBuffer parBuf = new EciParBuffer(new IpcInputStream(this, theStream), getEncoding());
			// For "ende" the buffer built from the stream is replaced by a fixed ENDE entry.
			if ("ende".equals(getFunCode())) {
				parBuf = new EciParBuffer();
				parBuf.add("ENDE");
				parBuf.end();
			}
			if (Trace.isDebugged(this)) {
				long curTime = System.currentTimeMillis();
				if (isCompressed()) {
					dbgMsg("Read " + getTotalCompressedVolume() + "/" + getTotalVolume() + " bytes from zipped stream in " + (curTime - startTime) + " milisec.\n");
				} else {
					dbgMsg("Read " + getTotalVolume() + " bytes from stream in " + (curTime - startTime) + " milisec.\n");
				}
			}
			return new EciPacket(getFunCode(), new EciPar(parBuf));
		}



	/**
	 *  Closes this reader.
	 *
	 * @exception IOException
	 *		if this method fails
	 */
	public void close() throws IOException {
		if (theStream != null) {
			trcMsg("Closing reader\n");
			theStream.close();
			// Clearing the stream makes a second close() do nothing. It also makes the
			// block-reading path report "Reader has been closed".
			theStream = null;
			packetBuf = null;
		}
	}


	  public String getRCSId() {
		return getClassRCSId();
	}


	/**
	 * Returns the RCS string of this class;
	 * the string contains release information
	 * on this class.
	 *
	 * @return A string contains RCS.
	 */
	public static String getClassRCSId() {
		return "$Id: IpcBytePacketReader.java,v 34.10 2007/08/17 14:36:43 dev Exp $";
	}

	class IpcProtcolHeaderReaderV1 implements AbstractIpcProtcolHeaderReader {
		public void readHeader(int dataSize) throws IOException {
			int dhSize = 0;
			readNumber(); // header size
			setPacketSize(readNumber()); // packet size
			setCurPacket(readNumber());
			setMaxPacket(readNumber());
			// Skips the rest of the fixed part of a version 1 header.
			discardData(77);

			switch (getPacketType()) {
			case IpcConstants.DATA_BODY:
				setVolume(dataSize);
				setTotalVolume(getTotalVolume()+dataSize);
				break;
			case IpcConstants.DATA_HEADER:
				dhSize = readNumber(); // data header size
				setFunCode( readString(IpcConstants.FCOD_LENGTH) );
				setServerProgram(readString(IpcConstants.PROG_LENGTH)); // server program
				setClientProgram(readString(IpcConstants.PROG_LENGTH)); // client program
				// A data header size above 78 means server information follows the program names.
				if (dhSize > 78) {
					char dataType = 0;
					setHasServerInfo(1);
					dataType = readChar();
					if (dataType == IpcConstants.PLM_SERVERINFO) {
						readNumber();
						setHandshakeParams(new IpcConParams(readNumber(), readNumber(), readNumber(), readNumber()));
					}
				}
				// The data header's own bytes are not part of the user data.
				setVolume(dataSize-dhSize);
				setTotalVolume(getVolume());
				setCompressedVolume(0);
				break;
			default: {
				throw new IOException("Illegal packet type +'" + getPacketType() +"'");
				}
			}
		}
	}
	
	class IpcProtcolHeaderReaderV2 implements AbstractIpcProtcolHeaderReader {
		public void readHeader(int dataSize) throws IOException {
			int dhSize = 0;
			readNumber(); // header size
			readNumber(); // header info
			setPacketSize(readNumber()); // packet size
			setCurPacket(readNumber());
			setMaxPacket(readNumber());
			switch (getPacketType()) {
			case IpcConstants.PLM_DATA_BODY:
				setVolume(dataSize);
				break;
			case IpcConstants.PLM_DATA_HEADER:
				dhSize = readNumber(); // data header size
				setFunCode( readString(IpcConstants.FCOD_LENGTH) );
				setServerProgram(readString(IpcConstants.PROG_LENGTH)); // server program
				setClientProgram(readString(IpcConstants.PROG_LENGTH)); // client program
				// Version 2 data headers carry the total and compressed volumes outright. That is
				// why body packets only set their own volume.
				setTotalVolume(readNumber());
				setCompressedVolume(readNumber());
				setVolume(dataSize-dhSize);
				break;
			default: {
				throw new IOException("Illegal packet type +'" + getPacketType() +"'");
				}
			}
		}
	}

}
