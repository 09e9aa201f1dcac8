package com.jalvono.eci;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * EciProtocolHandler defines an interface for Eci packet exchange.
 *
 */
public interface EciProtocolHandler {

   /**
    * call() calls the Eci server and waits for a packet to be returned.
    *
    *  @param theService Callee service including the parameter as comma separated string
    */
   EciPacket call(String theService) throws IOException, IllegalStateException;


   /**
    * Same as above, but with EciPar input.
    *
    * @param theService     Callee service
    * @param par            parlist
    */
   EciPacket call(String theService, EciPar par)
      throws IOException, IllegalStateException;

   /**
    * Disconnects and closes the connection
    */
   void close() throws IOException, IllegalStateException;

   /**
    * Return the connection type associated with the protocol handler instance
    */
   ConTypeEnum getConnType();

   /**
    * Set encoding to be used for reading and writing strings.
    */
   void setEncoding(String enc) throws UnsupportedEncodingException;

   /** Return encoding currently used by protocol handler */
   String getEncoding();

   /**
    * Set the timeout response time
    *
    * @param a_msec number of milliseconds to wait for a response
    */
   void setTimeout(int a_msec);

   /**
    * Tells if the client connection is thread safe (can be used concurrently
    * by several threads).
    */
   boolean isThreadSafe();

   /**
    * Returns a windows returncode for a call.
    */
   int eciWin(String command);

   /**
    * Gain access to protocol interface parameters.
    *
    * @see IpcConParams
    */
   IpcConParams getProtocolParameters();

}
