// Stand-in for the vendor's axalant server program (not available), built on this project's
// EciServer. It is started by the EciDaemon (or by hand), checks its user against the data
// file stubs/axalant.properties and computes its replies from the requests and that file.
package com.jalvono.eci.standin;

import com.jalvono.eci.AbstractEciCallable;
import com.jalvono.eci.CallException;
import com.jalvono.eci.ConTypeEnum;
import com.jalvono.eci.DefaultEciCallableManager;
import com.jalvono.eci.EciConParams;
import com.jalvono.eci.EciPar;
import com.jalvono.eci.EciParBuffer;
import com.jalvono.eci.EciServer;
import com.jalvono.eci.EciServerConnection;
import com.jalvono.eci.EciServerListener;
import com.jalvono.share.callable.CallableParam;
import com.jalvono.share.trace.Trace;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in axalant server.
 * <p>
 * Started by the daemon: <code>AxalantStandIn [-data=&lt;file&gt;] sessionId daemonHost
 * registrationPort port</code>, with USERNAME and PASSWORD in the environment. Started by
 * hand: <code>AxalantStandIn [-data=&lt;file&gt;] -user=&lt;name&gt; -password=&lt;pwd&gt;
 * -port=&lt;port&gt;</code>. Exit code 62: unknown user, 84: wrong password.
 * </p>
 */
public class AxalantStandIn {

  static final Properties theData = new Properties();
  static final Map<String, String> theLogins = new ConcurrentHashMap<>();
  static String theUser;
  static EciServer theServer;
  static volatile boolean theShutdownFlag;

  public static void main( String[] args ) throws Exception {
    CallableParam par = new CallableParam( args );
    if ( par.getOption( "trace" ) != null ) {
      Trace.addMask( 1 );
    }
    String data = par.getOption( "data" ) != null ? par.getOption( "data" ) : "stubs/axalant.properties";
    try ( InputStreamReader in = new InputStreamReader( new FileInputStream( data ), StandardCharsets.UTF_8 ) ) {
      theData.load( in );
    }
    theUser = par.getOption( "user" ) != null ? par.getOption( "user" ) : System.getenv( "USERNAME" );
    String pwd = par.getOption( "password" ) != null ? par.getOption( "password" ) : System.getenv( "PASSWORD" );
    if ( user( theUser ) == null ) {
      System.err.println( "Unknown user " + theUser );
      System.exit( 62 );
    }
    if ( !user( theUser )[0].equals( pwd ) ) {
      System.err.println( "Wrong password for " + theUser );
      System.exit( 84 );
    }
    String port = par.getArgNum() > 3 ? par.getArg( 3 ) : par.getOption( "port" ) != null ? par.getOption( "port" ) : "0";
    DefaultEciCallableManager man = new DefaultEciCallableManager( Runnable::run );
    for ( String f : new String[] { "eci_chk_pwd", "eci_rea_edb_usr", "eci_set_enc", "eci_shutdown", "eci_get_con_cnt" } ) {
      man.register( f, Function.class );
    }
    theServer = new EciServer( new EciConParams( ConTypeEnum.TCPIP, "localhost", port, "<client>", "AxalantStandIn" ), man );
    theServer.addListener( new EciServerListener() {
      public void attached( EciServerConnection con ) {
      }

      public void detached( EciServerConnection con ) {
        theLogins.remove( con.getConnectionId() );
        if ( theShutdownFlag ) {
          System.exit( 0 );
        }
      }
    } );
    theServer.start();
    System.out.println( "AxalantStandIn for " + theUser + " listening on port " + theServer.getPort() );
    if ( par.getArgNum() > 2 && !register( par.getArg( 0 ), par.getArg( 1 ), par.getArg( 2 ) ) ) {
      System.exit( 1 );
    }
  }

  /**
   * Registers the port with the daemon: JDP request 1001 "sessionId&amp;port".
   */
  static boolean register( String sessionId, String host, String port ) throws Exception {
    try ( Socket s = new Socket( host, Integer.parseInt( port ) ) ) {
      s.setSoTimeout( 60000 );
      PrintWriter out = new PrintWriter( s.getOutputStream(), true );
      out.println( "JDP/1.0 1001 " + sessionId + "&" + theServer.getPort() );
      BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), StandardCharsets.ISO_8859_1 ) );
      String[] reply = new String[4];
      for ( int i = 0; i < 4; i++ ) {
        reply[i] = in.readLine();
      }
      System.out.println( "Registration: " + String.join( "/", reply ) );
      return "0".equals( reply[2] );
    }
  }

  /**
   * Returns password, group, user id, group id and manager flag of a user, or null.
   */
  static String[] user( String name ) {
    String u = name == null ? null : theData.getProperty( "user." + name );
    return u == null ? null : u.split( ",", -1 );
  }

  /**
   * The server functions; the function name selects what is done.
   */
  public static class Function extends AbstractEciCallable {

    public String getName() {
      return "AxalantStandIn.Function";
    }

    public EciPar callEci( EciServerConnection con, String func, EciPar in ) throws CallException {
      EciParBuffer out = new EciParBuffer();
      switch ( func ) {
        case "eci_chk_pwd": {
          String[] u = user( in.get( 1 ) );
          if ( u == null || !u[0].equals( in.get( 2 ) ) ) {
            throw new CallException( "Authentication failed", "Error: wrong user name or password", 900 );
          }
          theLogins.put( con.getConnectionId(), in.get( 1 ) );
          con.setAuthenticated( true );
          break;
        }
        case "eci_rea_edb_usr": {
          String name = theLogins.getOrDefault( con.getConnectionId(), theUser );
          String[] u = user( name );
          out.add( name );
          for ( int i = 1; i < u.length; i++ ) {
            out.addNew( u[i] );
          }
          break;
        }
        case "eci_set_enc":
          try {
            con.setEncoding( in.get( 1 ) );
          } catch ( UnsupportedEncodingException e ) {
            throw new CallException( "Unsupported encoding " + in.get( 1 ), 200 );
          }
          break;
        case "eci_shutdown":
          theShutdownFlag = true;
          out.add( "0" );
          break;
        case "eci_get_con_cnt":
          out.add( String.valueOf( theServer.connections().size() - 1 ) );
          break;
        default:
          throw new CallException( "No such function: " + func, 100 );
      }
      out.end();
      return new EciPar( out );
    }
  }

}
