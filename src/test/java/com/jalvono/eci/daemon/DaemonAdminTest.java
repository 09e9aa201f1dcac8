/*
 * Administers a running daemon through DaemonConnector, JavaDaemonConsole and the one-shot console
 * process. Each test starts its own DaemonProcess in setUp and stops it in tearDown, because tests
 * disable the daemon, change its properties, shut down its servers or end it. theAdmin logs in on
 * the daemon's client port with the admin password. connect opens a client through the same port,
 * so tests can watch the servers it starts.
 */
package com.jalvono.eci.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvono.eci.ConnectionException;
import com.jalvono.eci.DaemonProcess;
import com.jalvono.eci.EciClient;
import com.jalvono.eci.EciClientParams;
import com.jalvono.eci.EciConnectionFactory;
import com.jalvono.share.util.StringList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Administration of a running daemon through DaemonConnector and JavaDaemonConsole.
 */
public class DaemonAdminTest {

  private DaemonProcess theDaemon;
  private DaemonConnector theAdmin;

  @Before
  public void setUp() throws Exception {
    theDaemon = new DaemonProcess();
    // The connector uses the client port, not adminPort. A wrong password makes this constructor
    // throw, as wrongAdminPasswordIsRefused shows.
    theAdmin = new DaemonConnector( "localhost", theDaemon.port, DaemonProcess.ADMIN_PWD );
  }

  @After
  public void tearDown() throws Exception {
    theDaemon.stop();
  }

  private EciClient connect() {
    return EciConnectionFactory.connect( new EciClientParams( "localhost", String.valueOf( theDaemon.port ), "DEMOEP",
        "DEMOEP", "yin" ) );
  }

  @Test
  public void consoleChangesAPropertyThatGetpropShows() throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      // Scripted console input: a setprop on the console's own connection, an open with a wrong
      // password that must fail, getprop, a setprop of Port that must be refused, then q.
      System.setIn( new ByteArrayInputStream( ( "setprop Timeout_SD=7\nopen localhost " + theDaemon.adminPort
          + " wrong\ngetprop\nsetprop Port=1\nq\n" ).getBytes() ) );
      // System.in and System.out are swapped for the run and restored in finally, so later code
      // sees the real streams.
      System.setOut( new PrintStream( buf, true ) );
      new JavaDaemonConsole( "localhost", theDaemon.adminPort, DaemonProcess.ADMIN_PWD ).run();
    } finally {
      System.setIn( in );
      System.setOut( out );
    }
    String session = buf.toString();
    assertTrue( session, session.contains( "couldn't connect to : localhost " + theDaemon.adminPort ) );
    assertTrue( session, session.contains( "Timeout_SD=7\n" ) );
    assertTrue( session, session.contains( "Could not change daemon property" ) );
    // The change made through the console is visible through the separate connector as well.
    assertEquals( "7", theAdmin.getDaemonProperties().getProperty( "Timeout_SD" ) );
  }

  @Test
  public void listInfoAndShutdownOfAStartedServer() throws Exception {
    EciClient con = connect();
    String sessionId = con.getSessionId();
    StringList list = theAdmin.getListServers();
    // Element 1 of the server list is the count. The list carries the session id and the user name
    // but no password.
    assertEquals( "1", list.get( 1 ) );
    assertTrue( list.contains( "SessionId=" + sessionId ) );
    assertTrue( list.contains( "USERNAME=DEMOEP" ) );
    assertTrue( !list.toString().contains( "PASSWORD" ) );
    StringList info = theAdmin.getServerInfo( sessionId );
    // A freshly connected server reports READY as its state.
    assertEquals( "ServerState=" + ServerStateEnum.READY.getInt(), info.get( 1 ) );

    assertEquals( "Successful request", DaemonConnector.getResultMessage( theAdmin.shutdownServer( sessionId ) ) );
    // No polling: the server's process must already be gone when the reply arrives, and the list
    // count must be 0.
    assertEquals( 0, theDaemon.servers() );
    assertEquals( "0", theAdmin.getListServers().get( 1 ) );
    assertEquals( "Error: no server with the requested ID",
        DaemonConnector.getResultMessage( theAdmin.getServerInfo( sessionId ) ) );
  }

  @Test
  public void disabledDaemonRefusesClientsUntilEnabled() throws Exception {
    assertTrue( DaemonConnector.successfulRequest( theAdmin.disableDaemon() ) );
    // A disabled daemon shows blocked at the head of its server list and refuses clients with code
    // 300.
    assertEquals( "blocked", theAdmin.getListServers().get( 0 ) );
    try {
      connect();
      fail( "a disabled daemon assigned a server" );
    } catch ( ConnectionException e ) {
      assertEquals( 300, e.getErrCode() );
      assertEquals( "Sorry, daemon not active", e.getMessage() );
    }
    assertTrue( DaemonConnector.successfulRequest( theAdmin.enableDaemon() ) );
    connect().close();
  }

  @Test
  public void oneShotConsoleFailsWithoutADaemon() throws Exception {
    // Starts the one-shot console as its own process against a port where nothing listens. It
    // feeds one line on stdin and expects exit code 1 within 20 s; the output is discarded.
    Process p = new ProcessBuilder( ( DaemonProcess.javaCmd( "com.jalvono.eci.daemon.DaemonConsole" ) + " localhost "
        + DaemonProcess.freePort() ).split( " " ) ).redirectErrorStream( true )
        .redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();
    p.getOutputStream().write( "admin\n".getBytes() );
    p.getOutputStream().close();
    assertTrue( p.waitFor( 20, TimeUnit.SECONDS ) );
    assertEquals( 1, p.exitValue() );
  }

  @Test
  public void wrongAdminPasswordIsRefused() throws Exception {
    try {
      new DaemonConnector( "localhost", theDaemon.port, "wrong" );
      fail( "wrong password accepted" );
    } catch ( Exception e ) {
      assertEquals( "Error: Wrong administration password", e.getMessage() );
    }
    // A raw request with a wrong password gets 900 in element 2 of the reply.
    StringList reply = theAdmin.execRequest( "JDP/1.0 996 wrong" );
    assertEquals( "900", reply.get( 2 ) );
  }

  @Test
  public void shutdownEndsTheDaemonAndItsServers() throws Exception {
    // The client stays open, so the daemon must end while one of its servers still runs.
    connect();
    StringList reply = theAdmin.shutdownDaemon( "AXALANTShutdown" );
    assertEquals( "Daemon shutdown regularly", DaemonConnector.getResultMessage( reply ) );
    // waitForEnd is true only if the daemon process exits within 20 s of the shutdown request.
    assertTrue( theDaemon.waitForEnd() );
  }
}
