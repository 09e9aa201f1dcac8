package com.jalvono.eci;

import java.io.IOException;

/**
 * Protocol packets are read and written by distinct readers and writers.
 * The objects have to be controlled with common methods, declared by this interface.
 */
interface IpcPacket {
	
	   /**
	     * Close packet reader or writer and related streams.
	     * @throws IOException on error
	     */
	    void close() throws IOException;
	    
		/**
		 * Retrieve the identification of the IPC server of the current transaction.
		 * @return IPC server identification
		 */
		String getServerId();
		
		/**
		 * Retrieve the identification of the IPC client of the current transaction.
		 * @return IPC client identification
		 */
		String getClientId();
		
		/**
		 * Packet body volume.
		 * @return The number of characters or bytes describing the packets encoded content.
		 */
		int getVolume();
		
		/**
		 * All packets body volume.
		 * @return The number of bytes in all packets of a packet set.
		 */
		int getTotalVolume();
		
		/**
		 * Retrieve the number of the current packet.
		 * This may be used to distinguish between first, intermediate and last packets
		 * of a packet set. The values range from one to <code>getMaxPacketNum()</code>.
		 * @return The number of this packet
		 */
		int getPacketNum();
		
		/**
		 * Retrieve the total number of all packets of a packet set.
		 * @return The total number of packets in all packets of a packet set.
		 */
		int getMaxPacketNum();
		
		/**
		 * Retrieve the status of the current packet set.
		 * @return Completeness of all received packets in all packets of a packet set.
		 */
		boolean isComplete();
		
		/**
		 * Request the max. value of an ECi quantity type.
		 * @param type the quantity type
		 * @return the max length.
		 */
		int getMaxVolume(char type);
		
		/**
		 * Retrieve the function code of the current transaction.
		 * @return the function code
		 */
		String getFunCode();
		
		/**
		 * Retrieve character and string encoding format.
		 * @return encoding name like <code>"UTF-8"</code> or <code>null</code> if not set
		 */
		String getEncoding();
		
		/**
		 * Set the character and string encoding format.
		 * @param encoding character encoding name like <code>"UTF-8"</code> or
		 *  <code>null</code> to revert to default
		 */
		void setEncoding(String encoding);
		
}
