/*
 * Runs a Java EciServer inside the test JVM and calls it through the connection factory, the
 * protocol handler, IpcClient and the packet writer and reader. startServer registers Reverse
 * under reverse and Count under eci_dbi_get_typ with a DefaultEciCallableManager. Each test gets a
 * fresh server and a connection with a 10000 timeout in setUp. tearDown closes the connection only
 * if the test left it connected, then terminates the server.
 */
package com.jalvono.eci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Java ECI server job: a registered callable called by a client through the factory.
 */
public class EciServerTest {

  /** Replies the parameters in reverse order, each list upper-cased. */
  public static class Reverse extends AbstractEciCallable {
    public String getName() {
      return "reverse";
    }

    public EciPar callEci( EciServerConnection con, String func, EciPar in ) throws CallException {
      EciParBuffer out = new EciParBuffer();
      // Parameters are numbered from 1, so this walks from getParNum() down to 1. Each parameter
      // becomes one upper-cased list in the reply, ended by end(). For the parameters a,b /
      // multi\nline / empty, the reply is empty / MULTI\nLINE / A,B.
      for ( int i = in.getParNum(); i > 0; i-- ) {
        for ( String s : in.getList( i ) ) {
          out.add( s.toUpperCase() );
        }
        out.end();
      }
      return new EciPar( out );
    }
  }

  /** Counts its calls. */
  public static class Count extends AbstractEciCallable {
    /**
     * Static because the manager creates instances from the class. Atomic because calls may arrive
     * on several connection threads.
     */
    static final java.util.concurrent.atomic.AtomicInteger CALLS = new java.util.concurrent.atomic.AtomicInteger();

    public String getName() {
      return "count";
    }

    public EciPar callEci( EciServerConnection con, String func, EciPar in ) {
      EciParBuffer out = new EciParBuffer();
      // Replies with the running count, so a call answered from a cache shows as an unchanged
      // number.
      out.add( CALLS.incrementAndGet() );
      return new EciPar( out );
    }
  }

  private EciServer theServer;
  private EciConnection theCon;

  /** Starts a server on a free port with the callables "reverse" and "eci_dbi_get_typ". */
  static EciServer startServer() throws Exception {
    DefaultEciCallableManager man = new DefaultEciCallableManager();
    man.register( "reverse", Reverse.class );
    man.register( "eci_dbi_get_typ", Count.class );
    // The resource 0 is given here, and the real port is read back with getPort.
    EciServer server = new EciServer( new EciConParams( ConTypeEnum.TCPIP, "localhost", "0", "<client>", "Test" ), man );
    server.start();
    return server;
  }

  @Before
  public void setUp() throws Exception {
    theServer = startServer();
    theCon = EciConnectionFactory.connect( new EciConParams( ConTypeEnum.TCPIP, "localhost",
        String.valueOf( theServer.getPort() ), "partner", "Test" ) );
    theCon.setTimeout( 10000 );
  }

  @After
  public void tearDown() throws Exception {
    // Some tests close or drop the connection themselves, so it is closed only while still
    // connected.
    if ( theCon.isConnected() ) {
      theCon.close();
    }
    theServer.terminate();
  }

  @Test
  public void terminateClosesOpenConnectionsButNotTheCallersThread() throws Exception {
    // terminate must close the clients' connections without interrupting the calling thread.
    // Thread.interrupted also clears the flag if it was set.
    theServer.terminate();
    assertFalse( Thread.interrupted() );
    try {
      // The next call fails with ConnectionException and leaves the connection marked as not
      // connected.
      theCon.call( "reverse", "x" );
      fail( "connection still open" );
    } catch ( ConnectionException e ) {
      assertFalse( theCon.isConnected() );
    }
  }

  @Test
  public void clientsThatLeaveAtOnceLeaveNoConnectionBehind() throws Exception {
    // With no connection delay, the server meets the 100 connects, each closed at once, as fast as
    // they come.
    theServer.setConnectionDelay( 0 );
    for ( int i = 0; i < 100; i++ ) {
      new Socket( "localhost", theServer.getPort() ).close();
    }
    // Connections of the closed sockets are cleaned up in the background. The count is polled
    // every 50 ms for up to 10 s until only one is left.
    long end = System.currentTimeMillis() + 10000;
    int left;
    do {
      Thread.sleep( 50 );
      left = 0;
      // The iterator is advanced in the loop header; only the number of steps matters.
      for ( EciServer.ConnectionIterator it = theServer.connections(); it.hasNext(); it.next() ) {
        left++;
      }
    } while ( left > 1 && System.currentTimeMillis() < end );
    assertEquals( 1, left ); // the test's own connection
  }

  @Test
  public void clientClosesAfterTheServerDroppedTheConnection() throws Exception {
    // A plain ServerSocket plays the server, so the test controls how the connection drops.
    try ( ServerSocket peer = new ServerSocket( 0 ) ) {
      IpcClient client = new IpcClient( new EciConParams( ConTypeEnum.TCPIP, "localhost",
          String.valueOf( peer.getLocalPort() ), "partner", "Test" ), 10000 );
      Socket s = peer.accept();
      // Linger on with 0 makes close send a reset instead of a normal close.
      s.setSoLinger( true, 0 );
      s.close(); // the peer drops the connection with a reset: the exit packet can't be written
      // Gives the reset time to reach the client before it tries to write.
      Thread.sleep( 200 );
      try {
        client.close();
      } catch ( IOException e ) {
        // the socket is closed all the same
      }
      // Whether close threw or not, toString must show the client closed.
      assertEquals( "IpcClient[host=localhost, closed]", client.toString() );
    }
  }

  @Test
  public void connectsAgainAfterClose() throws Exception {
    EciConParams params = theCon.getParams();
    theCon.close();
    ( (EciCon)theCon ).connect( params );
    assertEquals( "X", theCon.call( "reverse", "x" ).get( 1 ) );
  }

  @Test
  public void oneClientCarriesTheCallsOfTwoThreads() throws Exception {
    // Both threads share one protocol handler, so each reply must reach the call that sent it.
    // Values like a17 or b254 show which call got which answer.
    EciProtocolHandler client = ( (EciCon)theCon ).getProtocolHandler();
    ExecutorService ex = Executors.newFixedThreadPool( 2 );
    try {
      List<Future<String>> results = new ArrayList<>();
      for ( String name : new String[] { "a", "b" } ) {
        results.add( ex.submit( () -> {
          for ( int i = 0; i < 300; i++ ) {
            EciParBuffer par = new EciParBuffer();
            par.add( name + i );
            EciPar ret = client.call( "reverse", new EciPar( par ) ).getPar();
            // Returns a text describing the first mismatch instead of throwing, so the future's
            // value names the failing call.
            if ( !( name + i ).toUpperCase().equals( ret.get( 1 ) ) ) {
              return "call " + name + i + " got " + ret;
            }
          }
          return "ok";
        } ) );
      }
      for ( Future<String> f : results ) {
        // Up to 60 s for each thread's 300 calls.
        assertEquals( "ok", f.get( 60, TimeUnit.SECONDS ) );
      }
    } finally {
      ex.shutdownNow();
    }
  }

  @Test
  public void compressedPacketIsReadToItsLastByte() throws Exception {
    // Three values, each followed by NUL and newline. The reader must give them back as three
    // parameters.
    byte[] data = "hello\0\nhello\0\nhello\0\n".getBytes( "ISO8859_1" );
    Deflater deflater = new Deflater();
    deflater.setInput( data );
    deflater.finish();
    byte[] zipped = new byte[100];
    // deflate returns the whole stream's length. The zlib stream ends with a 4-byte Adler-32
    // checksum, so size covers header and compressed data only.
    int size = deflater.deflate( zipped ) - 4; // without the checksum its last byte inflates to several
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    IpcBytePacketWriter writer = new IpcBytePacketWriter( "localhost", "localhost", "1", "ISO8859_1", out );
    writer.getConnectionParameters().executeHandshake( new IpcConParams( 2, 4096, 0, 0 ) );
    writer.setCompressedVolume( size );
    writer.writeHeader( "reply", size, 1, 1 );
    writer.writeBytes( zipped, 0, size );
    writer.flush();
    // Built with the same host, resource and charset arguments as the writer, it reads the packet
    // back from the bytes written.
    EciPacket p = new IpcBytePacketReader( "localhost", "localhost", "1", "ISO8859_1",
        new ByteArrayInputStream( out.toByteArray() ) ).readPacket();
    assertEquals( 3, p.getPar().getParNum() );
    assertEquals( "hello", p.getPar().get( 3 ) );
  }

  @Test
  public void parameterListsKeepTheirPositions() {
    // set and remove take 0-based positions. After index 1 becomes c and index 0 is removed, only
    // c is left.
    EciStringArray list = new EciStringArray( "ISO8859_1", new String[] { "a", "b" } );
    list.set( 1, "c" );
    list.remove( 0 );
    assertEquals( "[c]", list.toString() );
    try {
      // A file that cannot be read makes add throw IllegalArgumentException with the file name in
      // its message.
      new EciParBuffer().add( new File( "target/no-such-file" ) );
      fail( "a file that can't be read added nothing" );
    } catch ( IllegalArgumentException e ) {
      assertTrue( e.getMessage().contains( "no-such-file" ) );
    }
  }

  @Test
  public void callsRegisteredCallableWithSeveralParameters() throws Exception {
    EciParBuffer par = new EciParBuffer();
    par.add( new String[] { "a", "b" } );
    par.addNew( "multi\nline" );
    par.addNew( "" );
    // Reverse turns the three parameters around: the empty one first, the two-line one in the
    // middle, the list a,b last.
    EciPar ret = theCon.call( "reverse", par );
    assertEquals( 3, ret.getParNum() );
    assertEquals( "", ret.get( 1 ) );
    assertEquals( "MULTI\nLINE", ret.get( 2 ) );
    assertEquals( 2, ret.getList( 3 ).size() );
    // Positions within a list are 0-based, unlike parameter numbers: index 1 is B.
    assertEquals( "B", ret.getList( 3 ).getString( 1 ) );
  }

  @Test
  public void cacheAnswersARepeatedMetadataCall() throws Exception {
    // With a cache, repeating the call with the same argument is answered without reaching Count,
    // so the number stays the same. A new argument reaches Count and raises it by one.
    theCon.setCache( new EciCache() );
    int first = theCon.call( "eci_dbi_get_typ", "PART" ).getInt( 1 );
    assertEquals( first, theCon.call( "eci_dbi_get_typ", "PART" ).getInt( 1 ) );
    assertEquals( first + 1, theCon.call( "eci_dbi_get_typ", "DOC" ).getInt( 1 ) );
  }

  @Test
  public void unknownFunctionGivesErrorAndConnectionGoesOn() throws Exception {
    try {
      // An unregistered name gives return code 100 and the server's message.
      theCon.call( "no_such" );
      fail( "no error" );
    } catch ( CallException e ) {
      assertEquals( 100, e.getRC() );
      assertEquals( "No such function: no_such", e.getMessage() );
    }
    try {
      // A built-in function called with bad arguments fails as well, yet the connection stays
      // usable, as the last call shows.
      theCon.call( "eci_set_con_mode", "x" );
      fail( "no error" );
    } catch ( CallException e ) {
      assertEquals( "Illegal arguments", e.getMessage() );
    }
    assertEquals( "X", theCon.call( "reverse", "x" ).get( 1 ) );
  }
}
