/*
 * Tests how clients get their server through the daemon's port: login, a malformed request,
 * refusal, joining an existing session, and the end of a private server. One DaemonProcess serves
 * the whole class, started before all tests and stopped after them. params builds client
 * parameters for that daemon from user, password and options. The test that counts server
 * processes compares against the count taken before it connects, since servers of other tests may
 * still run.
 */
package com.jalvono.eci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Clients that get their server from the daemon.
 */
public class EciDaemonTest {

  private static DaemonProcess theDaemon;

  @BeforeClass
  public static void startDaemon() throws Exception {
    theDaemon = new DaemonProcess();
  }

  @AfterClass
  public static void stopDaemon() throws Exception {
    theDaemon.stop();
  }

  /**
   * Options such as SCOPE=PRIVATE or SCOPE=PUBLIC go in as the last argument; the empty string
   * passes none.
   */
  static EciClientParams params( String user, String pwd, String options ) {
    return new EciClientParams( "localhost", String.valueOf( theDaemon.port ), user, pwd, "yin", options );
  }

  @Test
  public void assignNewServerAndLogIn() throws Exception {
    EciClient con = EciConnectionFactory.connect( params( "GUEST", "guest", "" ) );
    try {
      // The daemon logs the client in as GUEST, so the server reports that user in element 1 and
      // GUESTS in element 2.
      EciPar user = con.call( "eci_rea_edb_usr" );
      assertEquals( "GUEST", user.get( 1 ) );
      assertEquals( "GUESTS", user.get( 2 ) );
      assertEquals( "GUEST", con.getUser() );
    } finally {
      con.close();
    }
  }

  @Test
  public void requestWithoutALineGetsAnErrorReply() throws Exception {
    // A raw socket checks the daemon's line protocol without the client library.
    try ( Socket s = new Socket( "localhost", theDaemon.port ) ) {
      s.setSoTimeout( 10000 );
      // Shutting down the output sends no request line at all. The daemon must still answer, then
      // close its side.
      s.shutdownOutput();
      BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
      // The reply is four lines: 0, 0, 3 and the error text, followed by end of stream.
      assertEquals( "0", in.readLine() );
      assertEquals( "0", in.readLine() );
      assertEquals( "3", in.readLine() );
      assertEquals( "Error: bad format of request string", in.readLine() );
      assertNull( in.readLine() );
    }
  }

  @Test
  public void wrongPasswordIsRefusedWithTheDaemonsReason() throws Exception {
    try {
      EciConnectionFactory.connect( params( "DEMOEP", "wrong", "SCOPE=PRIVATE" ) );
      fail( "connected with a wrong password" );
    } catch ( ConnectionException e ) {
      // The refusal comes split into message, details and error code 104.
      assertEquals( "Error", e.getMessage() );
      assertEquals( "wrong password", e.getDetails() );
      assertEquals( 104, e.getErrCode() );
    }
  }

  @Test
  public void reconnectToTheSameSession() throws Exception {
    // The second client below joins this session by passing its id.
    EciClient first = EciConnectionFactory.connect( params( "DEMOEP", "DEMOEP", "SCOPE=PUBLIC" ) );
    try {
      String sessionId = first.getSessionId();
      assertNotNull( sessionId );
      EciClientParams again = params( "DEMOEP", "DEMOEP", "" );
      // With a known session id, the daemon hands out the existing server: the same id and the
      // same resource, and the server still answers for the same user.
      again.setSessionId( sessionId );
      EciClient second = EciConnectionFactory.connect( again );
      assertEquals( sessionId, second.getSessionId() );
      assertEquals( first.getParams().getResource(), second.getParams().getResource() );
      assertEquals( "DEMOEP", second.call( "eci_rea_edb_usr" ).get( 1 ) );
      // second is closed inside the try, so first is still closed in finally when an assertion
      // fails.
      second.close();
    } finally {
      first.close();
    }
  }

  @Test
  public void privateServerEndsWhenItsClientCloses() throws Exception {
    // Count of live server processes before connecting; the private connection must add exactly
    // one.
    long before = theDaemon.servers();
    EciClient con = EciConnectionFactory.connect( params( "DEMOEP", "DEMOEP", "SCOPE=PRIVATE" ) );
    String sessionId = con.getSessionId();
    assertEquals( before + 1, theDaemon.servers() );
    con.close();
    // The server process may outlive close for a while, so the count is polled every 100 ms for up
    // to 15 s.
    long end = System.currentTimeMillis() + 15000;
    while ( theDaemon.servers() > before && System.currentTimeMillis() < end ) {
      Thread.sleep( 100 );
    }
    assertEquals( before, theDaemon.servers() );
    // the daemon no longer knows the session: the client falls back to a new server
    EciClientParams again = params( "DEMOEP", "DEMOEP", "SCOPE=PRIVATE" );
    again.setSessionId( sessionId );
    // With a session id the daemon no longer has, the connect still succeeds but yields a
    // different session.
    EciClient other = EciConnectionFactory.connect( again );
    assertNotEquals( sessionId, other.getSessionId() );
    other.close();
  }
}
