package com.jalvono.eci;

import com.jalvono.share.io.UnsynchedByteArrayOutputStream;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringList;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An instance of this class holds parameters with native encoding to and from
 * Agile ECI-like representations (i.e. Unicode based UUEncoding)
 * 
 */
public class EciPar implements Serializable {


  /**
   * theParams holds one entry more than theSize, and the last entry is never a parameter. This
   * keeps set(theSize + 1) in bounds, where it marks the end. theIndex is 0-based.
   */
  private int theIndex = 0;
  private int theSize = 0;
  private StringList[] theParams = null;

  static final char ECI_SEPARATOR = '\n';
  static final String ECI_BLOB_PAR = "begin-blob64";
  static final String ECI_ENCODED_PAR = "begin-base64";

  static final int MAX_TRACE_LINESIZE = 1024;

  /**
   * Changing this breaks deserialization of instances serialized with the current value.
   */
  private static final long serialVersionUID = 19990517L;

  /**
   * Constructs an empty EciPar object.
   */
  public EciPar() {
    this(null);
  }

  /**
   * Constructes an EciPar object from an EciParBuffer.
   * 
   * @param sourcePar
   *        the EciParBuffer to copy EciPar from. The buffer will be finalized (will have the
   *        #end() method called on it)
   */
  public EciPar( EciParBuffer sourcePar ) {
    // The buffer is rendered to a string only when tracing is on.
    if( Trace.isTraced( EciPar.class ) ) {
      enter( null, ( sourcePar != null ) ? "\n" + sourcePar.toString() : "null" );
    }
    if( sourcePar != null ) {
      // The caller's buffer is closed by this call as a side effect.
      sourcePar.end( true );
      theParams = sourcePar.toArray();
      theSize = theParams.length - 1;
    } else {
      // An empty EciPar still has one entry, so set(1) below stays in bounds.
      theParams = new StringArray[1];
      theParams[0] = new StringArray();
      theSize = 0;
    }
    set( 1 );
    leave( null, "" );
  }

  // Methods that move the implicit parameter-counter
  /**
   * Sets parameter pointer for get in position <code>index</code>.
   * 
   * @param index the index to move to (1-based)
   * @throws ArrayIndexOutOfBoundsException the move was outside array bounds
   */
  public void set( int index ) throws ArrayIndexOutOfBoundsException {
    // Index 1 maps to theParams[0]; an index of 0 or less throws. The list's cursor is reset, so
    // reading starts again at its first element.
    index--; // 1-based ECI index to 0-based array index
    theParams[index].reset();
    theIndex = index;
  }


  // Methods that get parameters
  String getDirect() {
    String s = null;
    // Returns null past the last list or at the end of the current list. It never moves on to the
    // next list.
    if( theIndex < theSize && theParams[theIndex].hasMoreElements() ) {
      s = theParams[theIndex].getNext();
    }
    return s;
  }

  String getDirect( int index ) {
    set( index );
    return getDirect();
  }

  /**
   * Gets the <i>next</i> parameter as a String.
   * 
   * @return null if no more parameters - or native String
   */
  public String get() {
    String s = getDirect();
    // Only blob-encoded values are decoded, and the bytes become a String in the platform default
    // charset. If decoding fails, the still-encoded value is returned after logging.
    if( s != null && EciEncode.isEncodedBlob( s ) ) {
      try {
        s = new String( EciEncode.eci_uudecToArray( s ) );
      }
      catch( DecodingFailedException dfe ) {
        errMsg( "Decoding of " + s + " failed: " + dfe );
      }
    }
    return s;
  }

  /**
   * Gets the parameter in position <code>index</code> as a decoded String.
   * 
   * @param index
   * @return the decoded String.
   * @throws ArrayIndexOutOfBoundsException
   */
  public String get( int index ) throws ArrayIndexOutOfBoundsException {
    set( index );
    return get();
  }

  /**
   * Gets the parameter in position <code>index</code> as a StringList.
   * 
   * @param index
   * @return the StringList
   * @throws ArrayIndexOutOfBoundsException
   */
  public StringList getList( int index ) throws ArrayIndexOutOfBoundsException {
    set( index );
    return theParams[theIndex];
  }

  /**
   * Gets the current parameter-list.
   * 
   * @return the StringList or null if there are no more parameter-lists.
   */
  public StringList getList() {
    // Returns null once the cursor sits at theSize, for example after nextList has run past the
    // end.
    return ((theIndex < theSize) ? theParams[theIndex] : null);
  }

  /**
   * Gets the next parameter-list.
   * 
   * @return the StringList or null if there are no more parameter-lists.
   */
  public StringList nextList() {
    StringList result = null;
    int nextIndex = theIndex;
    nextIndex++;
    // nextIndex is 0-based; the pre-increment turns it into the 1-based index getList expects. For
    // example, theIndex 0 and theSize 3 give getList(2), which returns theParams[1]. At the end,
    // theIndex is parked at theSize.
    if( nextIndex < theSize ) {
      result = getList( ++nextIndex );
    } else {
      theIndex = theSize;
    }
    return result;
  }

  /**
   * Pulls a file from buffer in position <code>index</code>.
   * Encoded file is decoded and written to <code>fileName</code>.
   * 
   * @param index
   * @param fileName
   * @return the File containing the blob.
   * @throws IOException
   * @throws DecodingFailedException
   * @throws ArrayIndexOutOfBoundsException
   */
  public File getBlobFile( int index, String fileName ) throws IOException, DecodingFailedException, ArrayIndexOutOfBoundsException {
    set( index );
    return getBlobFile( fileName );
  }

  /**
   * Pulls a file from buffer at next index.
   * Encoded file is decoded and written to <code>fileName</code>.
   * 
   * @param fileName
   * @return the File containing the blob.
   * @throws IOException
   * @throws DecodingFailedException
   */
  public File getBlobFile( String fileName ) throws IOException, DecodingFailedException {
    File oFile = null;
    try {
      oFile = new File( fileName );
      // The raw, still-encoded value is passed, not the result of get().
      EciEncode.eci_uudecToFile( getDirect(), oFile );
      return oFile;
    }
    catch( IOException e ) {
      errMsg( "Could not create File " + fileName + "! " + e.getMessage() + "\n" );
      leave( "getBlobFile", e );
      throw e;
    }
    catch( DecodingFailedException e ) {
      errMsg( "Could not decode parameter to BlobFile " + fileName + "!\n" );
      leave( "getBlobFile", e );
      throw e;
    }
  }

  /**
   * Returns a decoded blob in position <code>index</code>.
   * 
   * @param index
   * @return the decoded blob as a byte array
   * @throws DecodingFailedException
   * @throws ArrayIndexOutOfBoundsException
   */
  public byte[] getBlob( int index ) throws DecodingFailedException, ArrayIndexOutOfBoundsException {
    set( index );
    return getBlob();
  }

  /**
   * Returns a decoded blob in position <i>next</i>.
   * 
   * @return the decoded blob as a byte array
   * @throws DecodingFailedException
   */
  public byte[] getBlob() throws DecodingFailedException {
    return EciEncode.eci_uudecToArray( getDirect() );
  }

  /**
   * Converts this EciPar to native format 1-to-1 with its internal representation.
   * 
   * @param enc
   *        the encoding to be used. Parameters containing the separator are UUEncoded using this
   *        encoding and the result will be converted to native using this encoding.
   * @return a byte-array in native format.
   */
  byte[] toNative(String enc) {
    return toNative(enc, ECI_SEPARATOR);
  }

  /**
   * Converts this EciPar to native format 1-to-1 with its internal
   * representation.
   * 
   * @param enc
   *        the encoding to be used. Parameters containing the separator are UUEncoded using this
   *        encoding and the result will be converted to native using this encoding.
   * @param sep
   *        the code to use for parameter separator
   * @return a byte-array in native format.
   */
  byte[] toNative(String enc, char sep) {
    UnsynchedByteArrayOutputStream stream = new UnsynchedByteArrayOutputStream(512);
    try {
      // Any IOException is dropped and the bytes written so far are returned.
      toNative(enc, sep, stream);
    } catch (IOException e) {
      // Ignored
    }
    return stream.toByteArray();
  }
  
  /**
   * Layout: each element is followed by a 0 byte, and each list by the separator. For example,
   * lists [a, b] and [c] with '\n' give a, 0, b, 0, '\n', c, 0, '\n'.
   */
  void toNative(String enc, char sep, OutputStream stream) throws IOException {
    for (int i = 0; i < theSize; i++) {
 
      Enumeration<String> it = theParams[i].elements();
 
      while( it.hasMoreElements() ) {
        String s = it.nextElement();
        if( hasSpecialChars(s, sep) ) {
          // Convert only if this parameter contains the separator
          try {
            // If the encoding is unsupported, the unencoded value, separator included, is written.
            s = EciEncode.eci_uuencode( s, enc );
          } catch (UnsupportedEncodingException e) {
            errMsg("Unsupported encoding: " + enc + ": " + e + "\n");
          }
        }
        try {

          try {

            stream.write(s.getBytes(enc));
          } catch( UnsupportedEncodingException uee ){
            errMsg("Encoding '"+enc+"' unsupported\n");
            // Falls back to the platform default charset.
            stream.write(s.getBytes());
          }
          // A write failure for one element is logged and the next element is still tried.
          stream.write(0);
        } catch (IOException e) {
          errMsg("Caught " + e + " while converting UniCode to bytes\n");
          Trace.printStackTrace(this, e);
        }
      }
      // Written outside the inner try, so a failure here propagates. OutputStream.write keeps only
      // the low 8 bits of sep.
      stream.write(sep); // new line.
    }
  }

  public Vector<String[]> toVector() {
    Vector<String[]> res = new Vector<String[]>();
    for( int i = 1, numberOfParameters = getParNum(); i <= numberOfParameters  ; i++ ) {
      // getList moves the cursor, so after this loop it rests on the last list.
      res.add(getList(i).toArray(new String[0]));
    }
    return res;
  }

  /**
   * Converts the contents of this EciPar to an array of chars.
   * 
   * @param sEnc
   *        the encoding used to UUEncode parameters containing the separator.
   * @return array of char containing the contents of this EciPar.
   */
  char[] toCharArray( String sEnc ) {
    return toCharArray( sEnc, ECI_SEPARATOR );
  }
  
  /**
   * Converts the contents of this EciPar to an array of chars.
   * 
   * @param enc
   *        the encoding used to UUEncode parameters containing the separator.
   * @param separator
   *        the parameter-list separator.
   * @return array of char containing the contents of this EciPar.
   */
  char[] toCharArray( String enc, char separator ) {
    CharArrayWriter writer = new CharArrayWriter( 1024 );
    for( int i = 0; i < theSize; i++ ) {
      for( String s : theParams[i] ) {
        // Unlike toNative, an empty element is written as just its terminating '\0', and the
        // separator is written as a full char.
        if (s.length() > 0) {
          if( hasSpecialChars(s, separator) ) {
            // Convert only if this parameter contains the separator
            try {
              s = EciEncode.eci_uuencode( s, enc );
            } catch (UnsupportedEncodingException e) {
              errMsg("Unsupported encoding: " + enc + ": " + e + "\n");
            }
          }
          writer.write(s, 0, s.length());
        }
        writer.write( '\0' );
      }
      writer.write( separator );
    }
    return writer.toCharArray();
  }

  /**
   * Returns the number of parameters in this EciPar.
   * 
   * @return the number of parameters.
   */
  public int getParNum() {
    return theSize;
  }

  /**
   * Converts the contents of this EciPar into a presentable form.
   * 
   * @return presentable String
   */
  public String toString() {
    boolean isDebugged = isDebugged();
    StringBuffer s = new StringBuffer( 512 );
    for( int i = 0; i < theSize; i++ ) {
      Enumeration<String> it = theParams[i].elements();
      s.append( "   #" + ( i + 1 ) + ": " );
      // The limit is checked before each element, so a line can exceed MAX_TRACE_LINESIZE by one
      // element. Debug level lifts the limit.
      for( int lineSize = 0; it.hasMoreElements() && (lineSize <= MAX_TRACE_LINESIZE || isDebugged); ) {
        String sPar = it.nextElement();
        // Encoded values over 20 chars are cut to 20 and counted as 20.
        if( sPar.length() > 20 && EciEncode.isEncoded( sPar ) ) {
          s.append( "'" + sPar.substring( 0, 20 ) + "...' " );
          lineSize += 20;
        } else {
          s.append( "'" + sPar + "' " );
          lineSize += sPar.length();
        }
      }
      if( it.hasMoreElements() ) {
        s.append( " ..." );
      }
      s.append( "\n" );
    }
    return new String( s );
  }

  // Get parameters with specific type
  public int getInt() throws CallException {
    return getInt( true );
  }

  public int getInt( boolean check ) throws CallException {
    int i = 0;
    try {
      // A missing parameter (null) also raises NumberFormatException. With check false, both a
      // missing and a malformed value give 0.
      i = Integer.parseInt( get() );
    }
    catch( NumberFormatException e ) {
      if( check ) {
        throw new CallException( "Illegal parameter contents" );
      }
    }
    return i;
  }

  public int getInt( int index ) throws CallException, ArrayIndexOutOfBoundsException {
    set( index );
    return getInt( true );
  }

  public int getInt( int index, boolean bCheck ) throws CallException, ArrayIndexOutOfBoundsException {
    set( index );
    return getInt( bCheck );
  }

  /**
   * Returns the index of the parameter list for which the first parameter is equal to
   * <code>s</code>, or zero if no match is found.
   * 
   * @param s
   *        string parameter to be searched for.
   * @return index of first matched parameter list.
   */
  public int find( String s ) {
    return find( s, 1 );
  }

  /**
   * Returns the index of the parameter list for which the first parameter is equal to
   * <code>s</code>, or zero if no match is found.
   * 
   * @param s
   *        string parameter to be searched for.
   * @param startIndex
   *        first parameter-list to compare.
   * @return index of first matched parameter list.
   */

  public int find( String s, int startIndex ) {
    int result = 0;
    // startIndex is 1-based and must be at least 1. Only the first element of each list is
    // compared, and the cursor is not moved. The result is 1-based, so 0 means no match.
    for( int i = startIndex - 1; result == 0 && i < theSize; i++ ) {
      if( s.equals(theParams[i].get(0) ) ) {
        result = i + 1;
      }
    }
    return result;
  }
  
  /**
   * Returns the RCS Id of this class.
   * 
   * @return RCS Id.
   */
  public String getRCSId() {
    return getClassRCSId();
  } // getRCSId

  /**
   * Returns the RCS Id of this class.
   * 
   * @return RCS Id.
   */
  public static String getClassRCSId() {
    return "$Id: EciPar.java,v 34.10 2007/02/23 14:46:56 brg Exp $";
  }

  /**
   * Determines if a string contains <code>separator</code>.
   * 
   * @param s
   *        the string to analyze.
   * @param separator
   *        the separator character.
   * @return if the string contains the separator.
   */
  boolean hasSpecialChars(String s, char separator) {
    // Only the separator counts as special; other control characters pass through unencoded.
    return s.indexOf(separator) != -1;
  }

  // -----------------------------------------------------------------------
  // Trace methods that don't need to be synchronized
  // -----------------------------------------------------------------------
  /**
   * Displays trace message at fatal level.
   * 
   * @param msg to be traced.
   */
  protected void fatalMsg( String msg ) {
    Trace.fatalMsg( this, msg );
  }

  /**
   * Displays trace message at error level.
   * 
   * @param msg to be traced.
   */
  protected void errMsg( String msg ) {
    Trace.errMsg( this, msg );
  }

  /**
   * Displays trace message at warning level.
   * 
   * @param msg to be traced.
   */
  protected void warnMsg( String msg ) {
    Trace.warnMsg( this, msg );
  }

  /**
   * Displays trace message at information level.
   * 
   * @param msg to be traced.
   */
  protected void infoMsg( String msg ) {
    Trace.infoMsg( this, msg );
  }

  /**
   * Displays trace message at trace level.
   * 
   * @param msg to be traced.
   */
  protected void trcMsg( String msg ) {
    Trace.trcMsg( this, msg );
  }

  /**
   * Displays trace message at debug level.
   * 
   * @param msg to be traced.
   */
  protected void dbgMsg( String msg ) {
    Trace.dbgMsg( this, msg );
  }

  /**
   * Traces entering a method.
   * 
   * @param method
   *        that the trace was invoked from.
   * @param params
   *        to be traced.
   */
  protected void enter( String method, String params ) {
    Trace.enter( this, method, params );
  }

  /**
   * Traces leaving a method.
   * 
   * @param method
   *        that the trace was invoked from.
   * @param msg
   *        to be traced.
   */
  protected void leave( String method, String msg ) {
    Trace.leave( this, method, msg );
  }

  /**
   * Traces leaving a method with an associated exception.
   * 
   * @param method
   *        that the trace was invoked from.
   * @param e
   *        the exception to be traced.
   */
  protected void leave( String method, Exception e ) {
    Trace.leave( this, method, e );
  }

  /**
   * Returns if trace level is set at tracelevel.
   * 
   * @return if tracelevel is supported.
   */
  protected boolean isTraced() {
    return Trace.isTraced( this );
  }

  /**
   * Returns if trace level is set at debuglevel.
   * 
   * @return if debuglevel is supported.
   */
  protected boolean isDebugged() {
    return Trace.isDebugged( this );
  }
}
