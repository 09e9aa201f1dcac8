package com.jalvono.eci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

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
    static final java.util.concurrent.atomic.AtomicInteger CALLS = new java.util.concurrent.atomic.AtomicInteger();

    public String getName() {
      return "count";
    }

    public EciPar callEci( EciServerConnection con, String func, EciPar in ) {
      EciParBuffer out = new EciParBuffer();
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
    if ( theCon.isConnected() ) {
      theCon.close();
    }
    theServer.terminate();
  }

  @Test
  public void terminateClosesOpenConnectionsButNotTheCallersThread() throws Exception {
    theServer.terminate();
    assertFalse( Thread.interrupted() );
    try {
      theCon.call( "reverse", "x" );
      fail( "connection still open" );
    } catch ( ConnectionException e ) {
      assertFalse( theCon.isConnected() );
    }
  }

  @Test
  public void callsRegisteredCallableWithSeveralParameters() throws Exception {
    EciParBuffer par = new EciParBuffer();
    par.add( new String[] { "a", "b" } );
    par.addNew( "multi\nline" );
    par.addNew( "" );
    EciPar ret = theCon.call( "reverse", par );
    assertEquals( 3, ret.getParNum() );
    assertEquals( "", ret.get( 1 ) );
    assertEquals( "MULTI\nLINE", ret.get( 2 ) );
    assertEquals( 2, ret.getList( 3 ).size() );
    assertEquals( "B", ret.getList( 3 ).getString( 1 ) );
  }

  @Test
  public void cacheAnswersARepeatedMetadataCall() throws Exception {
    theCon.setCache( new EciCache() );
    int first = theCon.call( "eci_dbi_get_typ", "PART" ).getInt( 1 );
    assertEquals( first, theCon.call( "eci_dbi_get_typ", "PART" ).getInt( 1 ) );
    assertEquals( first + 1, theCon.call( "eci_dbi_get_typ", "DOC" ).getInt( 1 ) );
  }

  @Test
  public void unknownFunctionGivesErrorAndConnectionGoesOn() throws Exception {
    try {
      theCon.call( "no_such" );
      fail( "no error" );
    } catch ( CallException e ) {
      assertEquals( 100, e.getRC() );
      assertEquals( "No such function: no_such", e.getMessage() );
    }
    assertEquals( "X", theCon.call( "reverse", "x" ).get( 1 ) );
  }
}
