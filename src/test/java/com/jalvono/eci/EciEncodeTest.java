/*
 * Checks EciEncode round trips for text with a given charset and for byte arrays, and that text
 * and blob encodings are told apart. It also checks that input without the expected header fails
 * with error code -1.
 */
package com.jalvono.eci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class EciEncodeTest {

  @Test
  public void textRoundTripKeepsNewlineAndNonAscii() throws Exception {
    String text = "Zeile 1\nGrüße äöü";
    String encoded = EciEncode.eci_uuencode( text, "ISO8859-1" );
    assertTrue( EciEncode.isEncodedText( encoded ) );
    // The encoded form must contain no whitespace or NUL, so the newline in the text cannot appear
    // in it.
    assertFalse( encoded.matches( "(?s).*[\\s\\x00].*" ) );
    assertEquals( text, EciEncode.eci_uudecToString( encoded, "ISO8859-1" ) );
  }

  @Test
  public void blobRoundTripAndNoTextDecoding() throws Exception {
    // NUL, line feed, carriage return and a byte with the high bit set must all survive the round
    // trip.
    byte[] data = { 0, 10, -1, 65, 13 };
    String encoded = EciEncode.eci_uuencode( data );
    assertTrue( EciEncode.isEncodedBlob( encoded ) );
    assertFalse( EciEncode.isEncodedText( encoded ) );
    assertArrayEquals( data, EciEncode.eci_uudecToArray( encoded ) );
  }

  @Test
  public void missingHeaderFailsDecoding() throws Exception {
    try {
      // Input lacking the encoding header is refused with DecodingFailedException.
      EciEncode.eci_uudecToString( "SGFsbG8=", "UTF-8" );
      fail( "decoded without header" );
    } catch ( DecodingFailedException e ) {
      assertEquals( -1, e.getErrorCode() );
    }
  }
}
