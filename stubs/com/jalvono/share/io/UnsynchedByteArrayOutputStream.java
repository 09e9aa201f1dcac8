// Stand-in for the maker's utility library com.jalvono.share (not available): UnsynchedByteArrayOutputStream.
package com.jalvono.share.io;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A byte array output stream without synchronization.
 */
public class UnsynchedByteArrayOutputStream extends OutputStream {

  private byte[] theBuf;
  private int theCount;

  public UnsynchedByteArrayOutputStream( int initialSize ) {
    theBuf = new byte[Math.max( initialSize, 16 )];
  }

  private void ensure( int n ) {
    if ( theCount + n > theBuf.length ) {
      theBuf = Arrays.copyOf( theBuf, Math.max( theBuf.length * 2, theCount + n ) );
    }
  }

  public void write( int b ) {
    ensure( 1 );
    theBuf[theCount++] = (byte)b;
  }

  public void write( byte[] b, int off, int len ) {
    ensure( len );
    System.arraycopy( b, off, theBuf, theCount, len );
    theCount += len;
  }

  public int size() {
    return theCount;
  }

  public void reset() {
    theCount = 0;
  }

  public byte[] toByteArray() {
    return Arrays.copyOf( theBuf, theCount );
  }

} // UnsynchedByteArrayOutputStream
