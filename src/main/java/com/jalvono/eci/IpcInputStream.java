package com.jalvono.eci;

import com.jalvono.share.trace.Trace;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Class implementing an input stream that can read network packets.
 */
class IpcInputStream extends FilterInputStream {

    /** current remaining packet size, -1: EOF */
    private int size = 0;
    
    /** remaining packets, initially -1 unknown */
    private int packets = -1;

    /** The source of the stream */
    private IpcBytePacketReader reader;
    
    /** Buffer holding inflated packet data. */
    private byte[] uncompressedBuffer = new byte[IpcConstants.GENERAL_MAXPACKET];
    private int availableBytes = 0;
    private int offset = 0;
    
    /** Unpacker for java.util.zip */
    private Inflater inflater = new Inflater();

    /**
     * CTOR
     * @param reader the packet reader providing the packet headers
     * @param stream the underlying input stream to read the packet body
     * @throws IOException on error
     */
    IpcInputStream(IpcBytePacketReader reader, InputStream stream)
    throws IOException {
        super(stream);
        this.reader=reader;
        if (stream==null) {
            throw new IOException("Reader has been closed");
        }
    }

    /**
     * @return remaining packet size, <0 at end of data
     * @throws IOException on error
     */
    private int readPacket() throws IOException {
    	if (this.packets==0) {
    		size=-1;	//EOF
    	} else { //more packets or unknown
    		// The header read sets the packet count and number, so the reader's values are only
    		// valid after this call.
    		this.size=reader.readHeader();	//throws IOException & may set packet count
    		// The count is unknown until the first header; that header must be packet 1, and its
    		// maximum packet number sets how many packets remain.
    		if (packets==-1) {
    			if (1!=reader.getPacketNum()) {
	    			throw new IOException("Illegal packet number for first packet");
    			}
    			this.packets=reader.getMaxPacketNum();
    			trcMsg("Received '"+reader.getFunCode()+"', "+packets+" packet(s) announced\n");
    		}
    		// Once the announced packets are consumed, the next call returns -1 without reading
    		// another header.
    		packets--;
    	}
    	return size;
    }
    
    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int rc=0;
        int i=0;
        for (i=0; i<len; i++) {
        	rc=read();	//may do packet de-compress and de-assembling
        	if (-1==rc) {
        		break;
        	}
        	b[off++]=(byte)rc;
        }
        return 0==i?-1:i;
    }

    /**
     * Read a data byte from the IPC package.
     * 
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        int rc=-1; //EOF
        // A new packet is fetched only when the current body and the inflated buffer are both used
        // up, so inflated bytes are never dropped at a packet boundary.
        if (size<=0 && availableBytes==0) {
        	size=readPacket();	//de-assembling
        }
        if (size>0 || availableBytes>0) {
	        if(reader.isCompressed()) {
	        	rc=decompress(); //multi-byte packets
	        } else {
	        	rc=super.read();	//read a single byte
	        	size--;
	        } 
        }
        return rc;
    }

	/**
     * Decompress a packet of data. Takes the packet data from the
     * underlying stream and processes it into the higher level buffer.
	 * @return the unpacked byte
     * @throws IOException on error
	 */
	public int decompress() throws IOException {
		int rc = -1; //EOF
		
		boolean eof=false;	//end of stream or end of packet
		try {
			if (availableBytes > 0) {
				// Masking maps the signed byte to 0..255, so a 0xFF data byte is not mistaken for
				// -1 (EOF).
				rc = uncompressedBuffer[offset] & 0xFF;
				availableBytes--;
				offset++;
			} else {
				int data=0;
				byte[] compressedBuffer = new byte[1];
				offset=0;
				// Compressed bytes are fed to the inflater one at a time, across packet
				// boundaries, until it produces output or the data ends.
				do {
					if (size<=0) {
						size=readPacket();
					}
					if (size>0) {//read the next byte from the stream
						data = super.read();
						if (data == -1) {
							eof=true;
						}
						else {
							compressedBuffer[0] = (byte) data;
						}
						size--;
					} else {
						eof=true;	//EOF found
					}
					if (!eof) {	//unpack into uncompressedBuffer
						inflater.setInput(compressedBuffer);
						availableBytes = inflater.inflate(uncompressedBuffer);
					}
				} while (availableBytes == 0 && !eof); //repeat until inflate has returned data
				
				if (!eof) {
					// The buffer now holds at least one byte, so this call returns it from offset
					// 0.
					rc=decompress();	//multi-byte packet
				}
			}
			
		} catch (DataFormatException dfe) {
			errMsg("Error during inflating: "+dfe.getMessage());
			// Format errors are reported as IOException, the only checked exception callers see.
			throw new IOException(dfe.getMessage());
		}
		return rc;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
    public int available() throws IOException {
        // This is what is left of the current packet body; inflated bytes waiting in the buffer
        // are not counted.
        return size;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
    	int i;
    	// Skipping goes through read() so that headers and decompression are handled like normal
    	// reads.
    	for (i=0; i<n; i++) 
    		if (-1==read()) 
    			break;
        return i;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported() {
        return false;
    }

	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	public synchronized void mark(int readlimit) {
	}

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#reset()
     */
    public synchronized void reset() throws IOException {
        throw new IOException("Unsupported operation");
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
        throw new IOException("Unsupported operation");
    }

	protected void fatalMsg(String msg) {
		Trace.fatalMsg(reader,msg);
	}
	protected void errMsg(String msg) {
		Trace.errMsg(reader,msg);
	}
	protected void warnMsg(String msg) {
		Trace.warnMsg(reader,msg);
	}
	protected void infoMsg(String msg) {
		Trace.infoMsg(reader,msg);
	}
	protected void trcMsg(String msg) { Trace.trcMsg(reader,msg); }
	protected void dbgMsg(String msg) {
		Trace.dbgMsg(reader,msg);
	}
	
	protected void enter(String method, String args) {
		Trace.enter(reader,method,args);
	}
	protected void leave(String method, String rc) {
		Trace.leave(reader,method,rc);
	}
	protected void leave(String method, Exception e) {
		Trace.leave(reader,method,e);
	}
	protected boolean isTraced() {
		return Trace.isTraced(reader);
	}
	protected boolean isDebugged() {
		return Trace.isDebugged(reader);
	}

}
