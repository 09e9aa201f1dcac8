package com.jalvono.eci;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Encoding of ECI parameter elements.
 * <p>
 * A text element is sent as <code>"begin-base64"</code> followed by the base64 form of its bytes
 * in the connection encoding, a blob as <code>"begin-blob64"</code> followed by the base64 form of
 * its bytes. The encoded body holds no whitespace, so it contains neither the parameter separator
 * <code>'\n'</code> nor <code>'\0'</code>, and it is one token of a JDP/1.1 request line.
 * </p>
 */
public final class EciEncode {

  private EciEncode() {
  }

  /** Returns true if <code>s</code> is an encoded text element. */
  public static boolean isEncodedText( String s ) {
    return s != null && s.startsWith( EciPar.ECI_ENCODED_PAR );
  }

  /** Returns true if <code>s</code> is an encoded blob element. */
  public static boolean isEncodedBlob( String s ) {
    return s != null && s.startsWith( EciPar.ECI_BLOB_PAR );
  }

  /** Returns true if <code>s</code> is an encoded text or blob element. */
  public static boolean isEncoded( String s ) {
    return isEncodedText( s ) || isEncodedBlob( s );
  }

  /**
   * Returns true if Java supports the encoding <code>enc</code>. "Default" is not an encoding
   * name here: the ECI takes it for file.encoding.
   */
  public static boolean isValidEncoding( String enc ) {
    try {
      return enc != null && !enc.equals( "Default" ) && Charset.isSupported( enc );
    } catch ( IllegalArgumentException e ) {
      return false;
    }
  }

  /** Encodes the text <code>s</code> in the encoding <code>enc</code> as a text element. */
  public static String eci_uuencode( String s, String enc ) throws UnsupportedEncodingException {
    return eci_uuencode( s, enc, EciPar.ECI_ENCODED_PAR );
  }

  /** Encodes the text <code>s</code> in the encoding <code>enc</code> behind <code>header</code>. */
  public static String eci_uuencode( String s, String enc, String header ) throws UnsupportedEncodingException {
    if ( enc == null ) {
      throw new UnsupportedEncodingException( "null" );
    }
    return header + Base64.getEncoder().encodeToString( s.getBytes( enc ) );
  }

  /** Encodes <code>data</code> as a blob element. */
  public static String eci_uuencode( byte[] data ) {
    return EciPar.ECI_BLOB_PAR + Base64.getEncoder().encodeToString( data );
  }

  /** Encodes the contents of the file <code>f</code> as a blob element. */
  public static String eci_uuencode( File f ) throws FileNotFoundException {
    try {
      return eci_uuencode( Files.readAllBytes( f.toPath() ) );
    } catch ( IOException e ) {
      throw new FileNotFoundException( f + ": " + e.getMessage() );
    }
  }

  /** Decodes a text or blob element to its bytes. */
  public static byte[] eci_uudecToArray( String s ) throws DecodingFailedException {
    if ( isEncodedText( s ) ) {
      return decode( s, EciPar.ECI_ENCODED_PAR );
    }
    return decode( s, EciPar.ECI_BLOB_PAR );
  }

  /** Decodes a text or blob element into the file <code>f</code>. */
  public static void eci_uudecToFile( String s, File f ) throws IOException, DecodingFailedException {
    Files.write( f.toPath(), eci_uudecToArray( s ) );
  }

  /** Decodes a text element whose bytes are in the encoding <code>enc</code>. */
  public static String eci_uudecToString( String s, String enc )
      throws DecodingFailedException, UnsupportedEncodingException {
    return eci_uudecToString( s, enc, EciPar.ECI_ENCODED_PAR );
  }

  /** Decodes an element behind <code>header</code> whose bytes are in the encoding <code>enc</code>. */
  public static String eci_uudecToString( String s, String enc, String header )
      throws DecodingFailedException, UnsupportedEncodingException {
    return new String( decode( s, header ), enc );
  }

  private static byte[] decode( String s, String header ) throws DecodingFailedException {
    if ( s == null || !s.startsWith( header ) ) {
      throw new DecodingFailedException( "Missing header " + header, -1 );
    }
    try {
      return Base64.getMimeDecoder().decode( s.substring( header.length() ).replaceAll( "\\s", "" ) );
    } catch ( IllegalArgumentException e ) {
      throw new DecodingFailedException( "Bad base64 data: " + e.getMessage() );
    }
  }

  /** Returns the base64 form of the UTF-8 bytes of <code>s</code>. */
  public static String encodeBase64( String s ) {
    return Base64.getEncoder().encodeToString( s.getBytes( StandardCharsets.UTF_8 ) );
  }

  /** Decodes what {@link #encodeBase64(String)} made; a "begin-base64" header is skipped. */
  public static String decodeBase64( String s ) {
    if ( isEncodedText( s ) ) {
      s = s.substring( EciPar.ECI_ENCODED_PAR.length() );
    }
    return new String( Base64.getMimeDecoder().decode( s ), StandardCharsets.UTF_8 );
  }

  /**
   * Decodes the value of a UTF-8 language field that arrived in the connection encoding
   * <code>enc</code>. A value that is no valid UTF-8 is returned unchanged.
   */
  public static String decodeUTF( String value, String enc ) {
    if ( value == null ) {
      return null;
    }
    try {
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput( CodingErrorAction.REPORT )
          .onUnmappableCharacter( CodingErrorAction.REPORT ).decode( ByteBuffer.wrap( value.getBytes( enc ) ) )
          .toString();
    } catch ( CharacterCodingException | UnsupportedEncodingException e ) {
      return value;
    }
  }

  /**
   * Encodes the value of a UTF-8 language field for sending in the connection encoding
   * <code>enc</code>: the inverse of {@link #decodeUTF(String, String)}. Characters outside
   * the BMP, which the ECI does not support, become '?'.
   */
  public static String encodeUTF( String value, String enc ) {
    if ( value == null ) {
      return null;
    }
    try {
      return new String( value.replaceAll( "[\\x{10000}-\\x{10FFFF}]", "?" ).getBytes( StandardCharsets.UTF_8 ), enc );
    } catch ( UnsupportedEncodingException e ) {
      return value;
    }
  }

} // EciEncode
