// Stand-in for the vendor's axalant server program (not available), built on this project's
// EciServer. It is started by the EciDaemon (or by hand), checks its user against the data
// file stubs/axalant.properties and computes its replies from the requests and that file.
package com.jalvono.eci.standin;

import com.jalvono.eci.AbstractEciCallable;
import com.jalvono.eci.CallException;
import com.jalvono.eci.ConTypeEnum;
import com.jalvono.eci.DefaultEciCallableManager;
import com.jalvono.eci.EciCon;
import com.jalvono.eci.EciEncode;
import com.jalvono.eci.EciConParams;
import com.jalvono.eci.EciPar;
import com.jalvono.eci.EciParBuffer;
import com.jalvono.eci.EciServer;
import com.jalvono.eci.EciServerConnection;
import com.jalvono.eci.EciServerListener;
import com.jalvono.share.callable.CallableParam;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringList;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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
  static final List<EciCon> theCallbacks = new CopyOnWriteArrayList<>();
  static final String[] FUNCTIONS = { "eci_chk_pwd", "eci_rea_edb_usr", "eci_set_enc", "eci_get_enc", "eci_shutdown",
      "eci_get_con_cnt", "eci_get_wcd", "eci_rea_dfv", "eci_get_dfv", "eci_add_dfv", "eci_get_mes", "eci_mul_sel",
      "eci_rea_ent", "eci_dbi_get_lng_lis", "eci_set_pwd", "eci_mes_wri" };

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
    for ( String f : FUNCTIONS ) {
      man.register( f, Function.class );
    }
    theServer = new EciServer( new EciConParams( ConTypeEnum.TCPIP, "localhost", port, "<client>", "AxalantStandIn" ), man );
    theServer.setCallbackListener( con -> theCallbacks.add( con ) );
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
    return name == null ? null : split( theData.getProperty( "user." + name ) );
  }

  static String[] split( String s ) {
    return s == null ? null : s.split( "\\|", -1 );
  }

  static String[] data( String key, String what ) throws CallException {
    String v = theData.getProperty( key );
    if ( v == null ) {
      throw new CallException( "No such element", "Unknown " + what, 32 );
    }
    return split( v );
  }

  /**
   * Returns the rows of <code>entity</code> whose fields <code>names</code> match the
   * selection <code>values</code>, as the values of the fields <code>ret</code>.
   */
  static List<String[]> select( EciServerConnection con, String entity, StringList names, StringList values,
      StringList ret ) throws CallException {
    List<String> fields = Arrays.asList( data( "entity." + entity, "entity " + entity ) );
    int[] sel = index( fields, names );
    int[] out = index( fields, ret );
    List<String[]> rows = new ArrayList<>();
    String[] row;
    for ( int i = 1; ( row = split( theData.getProperty( "entity." + entity + "." + i ) ) ) != null; i++ ) {
      boolean match = true;
      for ( int j = 0; j < sel.length; j++ ) {
        match &= matches( row[sel[j]], values.getString( j ) );
      }
      if ( match ) {
        String[] r = new String[out.length];
        for ( int k = 0; k < out.length; k++ ) {
          r[k] = encode( con, ret.getString( k ), row[out[k]] );
        }
        rows.add( r );
      }
    }
    return rows;
  }

  static int[] index( List<String> fields, StringList names ) throws CallException {
    int[] idx = new int[names.size()];
    for ( int i = 0; i < idx.length; i++ ) {
      if ( ( idx[i] = fields.indexOf( names.getString( i ) ) ) < 0 ) {
        throw new CallException( "Illegal argument", "Unknown field " + names.getString( i ), 200 );
      }
    }
    return idx;
  }

  /**
   * Returns true if the field value matches the selection: a comparison (&gt;= &lt;= &lt;&gt; &lt;
   * &gt; =), numeric where both are numbers, or a pattern with the wildcards.
   */
  static boolean matches( String field, String value ) {
    for ( String op : new String[] { ">=", "<=", "<>", "<", ">", "=" } ) {
      if ( value.startsWith( op ) ) {
        String v = value.substring( op.length() ).trim();
        int c;
        try {
          c = Double.compare( Double.parseDouble( field ), Double.parseDouble( v ) );
        } catch ( NumberFormatException e ) {
          c = field.compareTo( v );
        }
        return op.equals( ">=" ) ? c >= 0 : op.equals( "<=" ) ? c <= 0 : op.equals( "<>" ) ? c != 0
            : op.equals( "<" ) ? c < 0 : op.equals( ">" ) ? c > 0 : c == 0;
      }
    }
    StringBuilder regex = new StringBuilder();
    for ( char ch : value.toCharArray() ) {
      String s = String.valueOf( ch );
      regex.append( s.equals( theData.getProperty( "wildcard.single" ) ) ? "."
          : s.equals( theData.getProperty( "wildcard.multi" ) ) ? ".*" : java.util.regex.Pattern.quote( s ) );
    }
    return field.matches( regex.toString() );
  }

  /**
   * Encodes the value of a field of a UTF8 language (name ending in _&lt;language&gt;) for
   * the connection's encoding.
   */
  static String encode( EciServerConnection con, String field, String value ) {
    int len = field.length();
    String lng = len > 4 && field.charAt( len - 4 ) == '_' ? theData.getProperty( "language." + field.substring( len - 3 ) ) : null;
    return lng != null && lng.matches( ".*\\|UTF-?8" ) ? EciEncode.encodeUTF( value, con.getEncoding() ) : value;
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
        case "eci_get_enc":
          out.add( con.getEncoding() );
          break;
        case "eci_get_wcd":
          out.add( theData.getProperty( "wildcard.single" ) );
          out.addNew( theData.getProperty( "wildcard.multi" ) );
          break;
        case "eci_rea_dfv":
          out.add( data( "default." + in.get( 1 ), "default " + in.get( 1 ) )[1] );
          break;
        case "eci_get_dfv": {
          String[] d = data( "default." + in.get( 1 ), "default " + in.get( 1 ) );
          out.add( new String[] { d[1], d[0] } );
          break;
        }
        case "eci_add_dfv": {
          String type = in.get( 2 );
          if ( type.matches( "\\d+" ) ) {
            type = String.valueOf( (char)Integer.parseInt( type ) );
          }
          theData.setProperty( "default." + in.get( 1 ), type + "|" + in.get( 3 ) );
          break;
        }
        case "eci_get_mes":
          out.add( data( "message." + in.get( 2 ) + in.get( 3 ), "message " + in.get( 2 ) + in.get( 3 ) )[0] );
          break;
        case "eci_mul_sel": {
          List<String[]> rows = select( con, in.get( 1 ), in.getList( 9 ), in.getList( 10 ), in.getList( 15 ) );
          out.add( rows.size() );
          for ( String[] row : rows ) {
            out.addNew( row );
          }
          break;
        }
        case "eci_rea_ent": {
          List<String[]> rows = select( con, in.get( 1 ), in.getList( 6 ), in.getList( 7 ), in.getList( 8 ) );
          if ( rows.isEmpty() ) {
            throw new CallException( "No such element", "No " + in.get( 1 ) + " matches", 32 );
          }
          out.add( rows.get( 0 ) );
          break;
        }
        case "eci_dbi_get_lng_lis": {
          TreeSet<String> keys = new TreeSet<>();
          theData.stringPropertyNames().stream().filter( k -> k.startsWith( "language." ) ).forEach( keys::add );
          out.add( keys.size() );
          for ( String k : keys ) {
            out.addNew( k.substring( "language.".length() ) );
            out.add( split( theData.getProperty( k ) ) );
          }
          break;
        }
        case "eci_set_pwd": {
          String[] u = user( in.get( 1 ) );
          if ( u == null || !u[0].equals( in.get( 2 ) ) ) {
            throw new CallException( "Authentication failed", "Error: wrong user name or password", 900 );
          }
          u[0] = in.get( 3 );
          theData.setProperty( "user." + in.get( 1 ), String.join( "|", u ) );
          break;
        }
        case "eci_mes_wri": {
          int delivered = 0;
          for ( EciCon callback : theCallbacks ) {
            try {
              callback.call( "mes_wri", in );
              delivered++;
            } catch ( RuntimeException e ) {
              theCallbacks.remove( callback );
            }
          }
          out.add( delivered );
          break;
        }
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
