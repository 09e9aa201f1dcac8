/*
 * Wraps a byte array as an input stream and lets package code reach the stream's backing array
 * alongside the usual read calls.
 */
package com.jalvono.eci;

import java.io.ByteArrayInputStream;

class EciByteArrayInputStream extends ByteArrayInputStream {
   
   EciByteArrayInputStream( byte abuf[]) {
      super(abuf);
   }
   //---------------------------------------------------------------------------
   byte[] getBuffer() {
      // Hands out the inherited buffer itself rather than a copy, whatever the read position, so
      // changes to it alter what later reads return.
      return buf;
   }
   //---------------------------------------------------------------------------
   public String getRCSId() {
      return getClassRCSId();
   }
   //---------------------------------------------------------------------------
   public static String getClassRCSId() {
      return "$Id: EciByteArrayInputStream.java,v 34.3 2007/02/05 09:52:26 brg Exp $";
   }
   //---------------------------------------------------------------------------
}
