/*
 * Exercises the client API end to end against a server that the daemon hands out. One
 * DaemonProcess serves the whole class: it is started in startDaemon() and stopped in
 * stopDaemon(). Each test gets a fresh connection from connect(), opened through the daemon's port
 * with SCOPE=PRIVATE, ISO8859-1 encoding and a 10000 timeout, and close() ends it afterwards. The
 * expected values, such as config parameters, project rows, messages, defaults and user data, come
 * from the data that server serves.
 */
package com.jalvono.eci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvono.share.util.StringArray;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client API against a server from the daemon: the stand-in with its data file.
 */
public class ClientApiTest {

  /**
   * Shared by every test of the class. It is started once because the DaemonProcess constructor
   * blocks, for up to 20 s, until the daemon's port accepts connections.
   */
  private static DaemonProcess theDaemon;
  /**
   * A new connection for each test, set in connect() and closed in close().
   */
  private EciClient theCon;

  @BeforeClass
  public static void startDaemon() throws Exception {
    theDaemon = new DaemonProcess();
  }

  @AfterClass
  public static void stopDaemon() throws Exception {
    theDaemon.stop();
  }

  @Before
  public void connect() throws Exception {
    // The daemon's port is passed as text. SCOPE=PRIVATE in the options string is read back in
    // connectionParamsKeepTheirOptionsAndHashAsTheyCompare.
    EciClientParams params = new EciClientParams( "localhost", String.valueOf( theDaemon.port ), "DEMOEP", "DEMOEP",
        "yin", "SCOPE=PRIVATE" );
    params.setEncoding( "ISO8859-1" );
    theCon = EciConnectionFactory.connect( params );
    theCon.setTimeout( 10000 );
  }

  @After
  public void close() throws Exception {
    theCon.close();
  }

  @Test
  public void testConnectionSteps() throws Exception {
    // The server reports its JVM encoding in Java's underscore spelling. That name is then set on
    // the connection for the values read later.
    String jvmEnc = theCon.getConfigParam( "EDB-CHR-ENC-JVM" );
    assertEquals( "ISO8859_1", jvmEnc );
    theCon.setEncoding( jvmEnc );
    assertEquals( "RUS", theCon.getConfigParam( "EDB-NLS-LNG" ) );
    // An unknown parameter yields null, not an exception.
    assertNull( theCon.getConfigParam( "NO-SUCH-PARAM" ) );
    // The two-argument form asks for one language's variant of the parameter, here the German one.
    assertEquals( "Projektverwaltung", theCon.getConfigParam( "EDB-TITLE", "GER" ) );
    assertEquals( "GER", theCon.getUserLanguage() );
    // German values come as they are, while Russian ones are encoded. That is why the Russian
    // project name below goes through decodeValues.
    assertTrue( !theCon.isEncodedLanguage( "GER" ) && theCon.isEncodedLanguage( "RUS" ) );

    String[] retNames = { "T_PRO_DAT.C_ID", "T_PRO_DAT.PROJ_NAME_RUS" };
    // The field and condition arrays pair by position, so this selects projects with C_ID greater
    // than 0 and returns the id and the Russian name.
    EciResultSet rs = theCon.readEntity( "EDB-PROJECT", new String[] { "T_PRO_DAT.C_ID" }, new String[] { ">0" },
        retNames );
    assertEquals( 3, rs.size() );
    // decodeValues gets the column names along with row 0, so it can tell which value (the _RUS
    // one) to decode.
    assertEquals( "[1, Мост]", theCon.decodeValues( new StringArray( retNames ), rs.getRow( 0 ) ).toString() );
  }

  @Test
  public void selectionsWithWildcardsAndNoMatch() throws Exception {
    String[] ret = { "T_PRO_DAT.PROJ_NAME_ENG" };
    // The wildcard characters come from the connection rather than being hard-coded, so the
    // patterns follow whatever the server uses.
    String multi = String.valueOf( theCon.getMultiWildcard() );
    String single = String.valueOf( theCon.getSingleWildcard() );
    // Two conditions hold together: the name starts with T and C_ID is at most 2. That leaves two
    // rows.
    EciResultSet rs = theCon.readEntity( "EDB-PROJECT", new String[] { "T_PRO_DAT.PROJ_NAME_ENG", "T_PRO_DAT.C_ID" },
        new String[] { "T" + multi, "<=" + "2" }, ret );
    assertEquals( 2, rs.size() );
    assertEquals( "Tower", rs.getString( 1, 0 ) );
    // T, then one single-character wildcard, then wer: exactly one project matches.
    rs = theCon.readEntity( "EDB-PROJECT", new String[] { "T_PRO_DAT.PROJ_NAME_ENG" }, new String[] { "T" + single
        + "wer" }, ret );
    assertEquals( 1, rs.size() );
    // A selection with no hit gives an empty result set rather than an error; readEntityData below
    // throws instead.
    rs = theCon.readEntity( "EDB-PROJECT", new String[] { "T_PRO_DAT.C_ID" }, new String[] { ">100" }, ret );
    assertEquals( 0, rs.size() );
    assertTrue( rs.isEmpty() );
    assertFalse( rs.hasNext() );
  }

  @Test
  public void connectionParamsKeepTheirOptionsAndHashAsTheyCompare() {
    assertEquals( "PRIVATE", theCon.getParams().getOption( "SCOPE" ) );
    // The longer constructor adds user and password, yet both objects compare equal and hash
    // alike, so these two fields take no part in either.
    EciConParams withUser = new EciConParams( ConTypeEnum.TCPIP, "localhost", "1", "p", "Test", "DEMOEP", "x" );
    EciConParams noUser = new EciConParams( ConTypeEnum.TCPIP, "localhost", "1", "p", "Test" );
    assertEquals( withUser, noUser );
    assertEquals( withUser.hashCode(), noUser.hashCode() );
  }

  @Test
  public void readEntityDataAndLanguageManager() throws Exception {
    // readEntityData returns the one matching row directly, so getString(0) is the locale of the
    // RUS country entry.
    assertEquals( "ru", theCon.readEntityData( "EDB-COUNTRY", new String[] { "T_CTY_DAT.EDB_DTV_LNG" },
        new String[] { "RUS" }, new String[] { "T_CTY_DAT.EDB_ISO_LOCALE" } ).getString( 0 ) );
    try {
      // With no match, readEntityData throws CallException with return code 32.
      theCon.readEntityData( "EDB-COUNTRY", new String[] { "T_CTY_DAT.EDB_DTV_LNG" }, new String[] { "XXX" },
          new String[] { "T_CTY_DAT.EDB_ISO_LOCALE" } );
      fail( "no error for no match" );
    } catch ( CallException e ) {
      assertEquals( 32, e.getRC() );
    }
    // The parse and format pair below must round-trip a value written in this day-month-year mask.
    assertEquals( "D.M.Y H:M:S", theCon.getDateFormat() );
    DtvLanguageManager man = theCon.getLanguageMan();
    // The user locale matches the GER user language checked in testConnectionSteps.
    assertEquals( new Locale( "de" ), man.getUserLocale() );
    Date date = man.getDtvMaskDateFormat().parseDate( "24.12.2026 18:30:00" );
    assertEquals( "24.12.2026 18:30:00", man.getDtvMaskDateFormat().format( date, DtvMaskDateFormat.LONG ) );
  }

  @Test
  public void messagesWithArguments() throws Exception {
    // The StringArray fills the message's placeholder with 4711.
    assertEquals( "Object 4711 not found", theCon.getMessage( "X-eci-500", new StringArray( "4711" ) ) );
    // Element 1 of getErrorMessage's list is the raw format, with its %s placeholders still
    // unfilled.
    assertEquals( "Function %s failed: %s", theCon.getErrorMessage( 7 ).get( 1 ) );
    // An unknown message id gives an empty text rather than an exception.
    assertEquals( "", theCon.getMessage( "NO-SUCH-MESSAGE" ) );
  }

  @Test
  public void defaultsSetAndReadBack() throws Exception {
    // With type I, the value comes back as a number that equals the int 500.
    assertEquals( 500, theCon.getDefault( "MAX_HITS", "I", false ) );
    // A default set on the connection can be read back at once, both as a number and as an
    // EciDefault with its type and text value.
    theCon.setDefault( new EciDefault( "MY_LIMIT", "42", 'I' ) );
    assertEquals( 42, theCon.getDefault( "MY_LIMIT", "I", false ) );
    EciDefault d = theCon.getDefault( "MY_LIMIT", false );
    assertEquals( 'I', d.getType() );
    assertEquals( "42", d.getValue() );
    try {
      // An unknown default fails with return code 32, the same code as a readEntityData miss.
      theCon.getDefault( "NO_SUCH_DEFAULT", false );
      fail( "no error for an unknown default" );
    } catch ( CallException e ) {
      assertEquals( 32, e.getRC() );
    }
  }

  @Test
  public void setPasswordChecksTheOldOneAndTheNextLoginUsesTheNew() throws Exception {
    try {
      // The old password is checked first. A wrong one fails with 900, and the change with the
      // correct one below still goes through.
      theCon.setPassword( "wrong", "secret" );
      fail( "wrong old password accepted" );
    } catch ( CallException e ) {
      assertEquals( 900, e.getRC() );
    }
    theCon.setPassword( "DEMOEP", "secret" );
    EciConParams p = theCon.getParams();
    // The next login reuses the current server resource with a fresh parameter set that carries
    // the new password. Connecting and closing must both succeed.
    EciConParams next = new EciConParams( ConTypeEnum.TCPIP, "localhost", p.getResource(), "p", "Test", "DEMOEP",
        "secret" );
    EciConnectionFactory.connect( next ).close();
    try {
      // The old password is now refused at login with a ConnectionException, not a CallException.
      EciConnectionFactory.connect( new EciConParams( ConTypeEnum.TCPIP, "localhost", p.getResource(), "p", "Test",
          "DEMOEP", "DEMOEP" ) );
      fail( "old password still accepted" );
    } catch ( ConnectionException e ) {
      assertEquals( "Error: wrong user name or password", e.getMessage() );
    }
  }

  @Test
  public void poolClonesConnectionsToTheSameServer() throws Exception {
    // Built from theCon; the connections it hands out are separate objects, not theCon itself.
    EciConPool pool = new EciConPool( theCon, 2, 3 );
    EciConnection c1 = pool.getConnection();
    EciConnection c2 = pool.getConnection();
    // While none is freed, each getConnection hands out a distinct connection. They still point at
    // the same server resource as theCon.
    assertNotSame( c1, c2 );
    assertNotSame( theCon, c1 );
    assertEquals( theCon.getParams().getResource(), c1.getParams().getResource() );
    ExecutorService ex = Executors.newFixedThreadPool( 2 );
    try {
      // Both pooled connections are used from two threads at once. Each reply must arrive within
      // 10 s with the user name in element 1.
      Future<EciPar> f1 = ex.submit( () -> c1.call( "eci_rea_edb_usr" ) );
      Future<EciPar> f2 = ex.submit( () -> c2.call( "eci_rea_edb_usr" ) );
      assertEquals( "DEMOEP", f1.get( 10, TimeUnit.SECONDS ).get( 1 ) );
      assertEquals( "DEMOEP", f2.get( 10, TimeUnit.SECONDS ).get( 1 ) );
    } finally {
      // Runs in finally, so the worker threads are stopped even when an assertion or a timeout
      // fails.
      ex.shutdownNow();
    }
    pool.freeConnection( c1 );
    // A freed connection is handed out again: the pool gives back c1 rather than a new clone.
    assertSame( c1, pool.getConnection() );
    // pool.call runs the function on one of the pool's connections and returns its reply.
    assertEquals( "DEMO", pool.call( "eci_rea_edb_usr" ).get( 2 ) );
    // Closing the connection the pool was built from makes the pool report itself invalid.
    theCon.close();
    assertTrue( !pool.isValid() );
  }

  @Test
  public void executeReturnsTheResultAsynchronously() throws Throwable {
    // execute returns a result object; getResult gives the function's reply, and element 3 is
    // checked.
    EciCallableResult result = theCon.execute( "eci_rea_edb_usr", new EciPar() );
    assertEquals( "4711", result.getResult().get( 3 ) );
  }

  @Test
  public void callbackDeliversTheServersMessage() throws Exception {
    // The queue is static because the manager is given only the Received class and creates the
    // instance itself. Clearing it drops anything left from an earlier run.
    LinkedBlockingQueue<EciPar> received = Received.QUEUE;
    received.clear();
    DefaultEciCallableManager man = new DefaultEciCallableManager();
    man.register( "mes_wri", Received.class );
    // The callback server lets the server call back into this client. It is started before the
    // call that triggers the callback.
    EciCallbackServer callbacks = EciConnectionFactory.createCallbackServer( theCon, man );
    callbacks.start();
    EciParBuffer par = new EciParBuffer();
    par.add( "MESSAGE" );
    par.addNew( "Hello from the test" );
    // eci_mes_wri with a MESSAGE list and the text makes the server call mes_wri back on this
    // client. The call itself returns 1.
    assertEquals( 1, theCon.call( "eci_mes_wri", par ).getInt( 1 ) );
    // poll waits up to 10 s for the callback. Element 2 of the received parameters is the text
    // sent.
    assertEquals( "Hello from the test", received.poll( 10, TimeUnit.SECONDS ).get( 2 ) );
  }

  /** Callback function that keeps what it gets. */
  public static class Received extends AbstractEciCallable {
    /**
     * A LinkedBlockingQueue, because the callback adds from a server thread while the test thread
     * waits in poll.
     */
    static final LinkedBlockingQueue<EciPar> QUEUE = new LinkedBlockingQueue<>();

    /**
     * Matches the name registered with the manager in callbackDeliversTheServersMessage.
     */
    public String getName() {
      return "mes_wri";
    }

    /**
     * Keeps the incoming parameters for the test and answers with an empty parameter set.
     */
    public EciPar callEci( EciServerConnection con, String func, EciPar par ) {
      QUEUE.add( par );
      return new EciPar();
    }
  }
}
