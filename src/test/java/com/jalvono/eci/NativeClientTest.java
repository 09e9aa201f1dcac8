/*
 * Runs the server from EciServerTest.startServer, but connects with ConTypeEnum.DDE, so calls go
 * through the native client library. Each test gets its own server and connection; tearDown closes
 * the connection and then terminates the server.
 */
package com.jalvono.eci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Native connections (ConTypeEnum.DDE) through the libepclt_eci stand-in to a Java EciServer.
 */
public class NativeClientTest {

  private EciServer theServer;
  private EciConnection theCon;

  @Before
  public void setUp() throws Exception {
    theServer = EciServerTest.startServer();
    theCon = EciConnectionFactory.connect( new EciConParams( ConTypeEnum.DDE, "localhost",
        String.valueOf( theServer.getPort() ), "partner", "Test" ) );
  }

  @After
  public void tearDown() throws Exception {
    theCon.close();
    theServer.terminate();
  }

  @Test
  public void callGoesThroughTheNativeLibraryInSeveralPackets() throws Exception {
    // 9000 characters make the request large enough to be sent in several packets. äbc checks that
    // non-ASCII text survives the native layer.
    char[] big = new char[9000];
    Arrays.fill( big, 'x' );
    EciParBuffer par = new EciParBuffer();
    par.add( "äbc" );
    par.addNew( new String( big ) );
    EciPar ret = theCon.call( "reverse", par );
    assertEquals( 9000, ret.get( 1 ).length() );
    assertEquals( "ÄBC", ret.get( 2 ) );
  }

  @Test
  public void unknownFunctionGivesTheServersError() throws Exception {
    try {
      theCon.call( "no_such" );
      fail( "no error" );
    } catch ( CallException e ) {
      assertEquals( 100, e.getRC() );
      // The server's error reaches the caller unchanged: code 100 and its message.
      assertEquals( "No such function: no_such", e.getMessage() );
    }
  }

  @Test
  public void callByNameOnly() throws Exception {
    // call with only a function name sends no parameters; the reply carries the function name
    // back.
    assertEquals( "reverse", ( (EciCon)theCon ).getProtocolHandler().call( "reverse" ).getFunction() );
  }
}
