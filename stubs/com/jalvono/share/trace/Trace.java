// Stand-in for the maker's utility library com.jalvono.share (not available): Trace.
package com.jalvono.share.trace;

import com.jalvono.share.util.TypedProperties;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static trace facility. Mask bit 1 is trace, bit 2 is debug. A mask is set globally or per
 * type; a per-type mask applies to every source whose class is assignable to that type.
 */
public final class Trace {

  public static final int TRACE = 1;
  public static final int DEBUG = 2;

  private static volatile int theMask = 0;
  private static final Map<Class<?>, Integer> theTypeMasks = new ConcurrentHashMap<>();
  private static final Map<Class<?>, Integer> theCache = new ConcurrentHashMap<>();
  private static volatile PrintStream theOut = System.err;

  private Trace() {
  }

  public static void addMask( int mask ) {
    theMask |= mask;
  }

  public static void addMask( Class<?> cls, int mask ) {
    theTypeMasks.merge( cls, mask, ( a, b ) -> a | b );
    theCache.clear();
  }

  private static Class<?> classOf( Object src ) {
    return src == null ? Object.class : src instanceof Class ? (Class<?>)src : src.getClass();
  }

  private static int maskOf( Object src ) {
    if ( theTypeMasks.isEmpty() ) {
      return theMask;
    }
    Class<?> cls = classOf( src );
    Integer m = theCache.get( cls );
    if ( m == null ) {
      int v = 0;
      for ( Map.Entry<Class<?>, Integer> e : theTypeMasks.entrySet() ) {
        if ( e.getKey().isAssignableFrom( cls ) ) {
          v |= e.getValue();
        }
      }
      theCache.put( cls, m = v );
    }
    return theMask | m;
  }

  public static boolean isTraced( Object src ) {
    return ( maskOf( src ) & TRACE ) != 0;
  }

  public static boolean isDebugged( Object src ) {
    return ( maskOf( src ) & DEBUG ) != 0;
  }

  private static void print( String level, Object src, String msg ) {
    if ( msg != null && msg.endsWith( "\n" ) ) {
      msg = msg.substring( 0, msg.length() - 1 );
    }
    String name = src == null ? "" : classOf( src ).getSimpleName() + ": ";
    synchronized ( Trace.class ) {
      theOut.println( level + " [" + Thread.currentThread().getName() + "] " + name + msg );
    }
  }

  public static void enter( Object src, String method, String params ) {
    if ( isTraced( src ) ) {
      print( "ENTER", src, ( method == null ? "<init>" : method ) + "(" + params + ")" );
    }
  }

  public static void leave( Object src, String method, String msg ) {
    if ( isTraced( src ) ) {
      print( "LEAVE", src, ( method == null ? "<init>" : method ) + ": " + msg );
    }
  }

  public static void leave( Object src, String method, Throwable e ) {
    if ( isTraced( src ) ) {
      print( "LEAVE", src, ( method == null ? "<init>" : method ) + ": " + e );
    }
  }

  public static void fatalMsg( Object src, String msg ) {
    print( "FATAL", src, msg );
  }

  public static void errMsg( Object src, String msg ) {
    print( "ERROR", src, msg );
  }

  public static void errMsg( String msg ) {
    print( "ERROR", null, msg );
  }

  public static void warnMsg( Object src, String msg ) {
    print( "WARN ", src, msg );
  }

  public static void infoMsg( Object src, String msg ) {
    print( "INFO ", src, msg );
  }

  public static void trcMsg( Object src, String msg ) {
    if ( isTraced( src ) ) {
      print( "TRACE", src, msg );
    }
  }

  public static void dbgMsg( Object src, String msg ) {
    if ( isDebugged( src ) ) {
      print( "DEBUG", src, msg );
    }
  }

  public static void printStackTrace( Object src, Throwable t ) {
    if ( ( maskOf( src ) & ( TRACE | DEBUG ) ) != 0 ) {
      printStackTrace( t );
    }
  }

  public static void printStackTrace( Throwable t ) {
    synchronized ( Trace.class ) {
      t.printStackTrace( theOut );
    }
  }

  /**
   * Loads the trace settings: "trace.mask" (global mask) and "trace.file" (output file).
   */
  public static void loadState( TypedProperties props ) {
    try {
      String mask = props.getProperty( "trace.mask" );
      if ( mask != null ) {
        addMask( Integer.parseInt( mask.trim() ) );
      }
      String file = props.getProperty( "trace.file" );
      if ( file != null ) {
        theOut = new PrintStream( new FileOutputStream( file, true ), true );
      }
    } catch ( Exception e ) {
      errMsg( "Could not load trace state: " + e );
    }
  }

  public static Logger getLogger( Class<?> cls ) {
    return new Logger( cls );
  }

} // Trace
