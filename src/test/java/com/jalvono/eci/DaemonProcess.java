package com.jalvono.eci;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An EciDaemon started from its main on free ports, with the stand-in axalant server as StartCmd.
 */
public class DaemonProcess {

  public static final String ADMIN_PWD = "admin";

  /**
   * Each port is free when chosen but is closed again before the daemon binds it.
   */
  public final int port = freePort();
  public final int adminPort = freePort();
  public final int regPort = freePort();
  private final Process theProcess;

  /**
   * Starts the daemon; <code>settings</code> are further "Key=Value" lines of its ini file.
   */
  public DaemonProcess( String... settings ) throws Exception {
    File ini = new File( "target/daemon-" + port + ".ini" );
    try ( Writer w = new FileWriter( ini ) ) {
      // The ini file sets the three ports, the admin password, ControlFreq and the startup and
      // call timeouts.
      w.write( "Port=" + port + "\nAdminPort=" + adminPort + "\nRegistrationPort=" + regPort
          + "\nAdminPwd=" + ADMIN_PWD + "\nControlFreq=300\nTimeout_Startup=20000\nTimeout_Call=10000\n"
          + "StartCmd=" + javaCmd( "com.jalvono.eci.standin.AxalantStandIn" ) + " -data=stubs/axalant.properties\n" );
      for ( String s : settings ) {
        w.write( s + "\n" );
      }
    }
    // The command is split on single spaces into its tokens.
    theProcess = new ProcessBuilder( ( javaCmd( "com.jalvono.eci.daemon.EciDaemon" ) + " -i=" + ini ).split( " " ) )
        .redirectErrorStream( true ).redirectOutput( new File( "target/daemon-" + port + ".log" ) ).start();
    long end = System.currentTimeMillis() + 20000;
    // The daemon is ready once it accepts on Port; this gives up after 20 s or when its process
    // ends.
    while ( true ) {
      try ( Socket s = new Socket( "localhost", port ) ) {
        break;
      } catch ( IOException e ) {
        if ( System.currentTimeMillis() > end || !theProcess.isAlive() ) {
          throw new IllegalStateException( "daemon did not start", e );
        }
        Thread.sleep( 100 );
      }
    }
  }

  public static String javaCmd( String mainClass ) {
    return System.getProperty( "java.home" ) + "/bin/java -cp " + new File( "target/classes" ).getAbsolutePath() + " "
        + mainClass;
  }

  public static int freePort() {
    try ( ServerSocket s = new ServerSocket( 0 ) ) {
      return s.getLocalPort();
    } catch ( IOException e ) {
      throw new IllegalStateException( e );
    }
  }

  /** Waits up to 20 s for the daemon process to end; returns false if it still runs. */
  public boolean waitForEnd() throws InterruptedException {
    return theProcess.waitFor( 20, java.util.concurrent.TimeUnit.SECONDS );
  }

  /** Ends the daemon and every server it started. */
  public void stop() throws InterruptedException {
    // Descendants are ended first: once the daemon is gone, its children are no longer found as
    // its descendants.
    theProcess.descendants().forEach( ProcessHandle::destroyForcibly );
    theProcess.destroyForcibly();
    theProcess.waitFor();
  }

  /** Number of server processes the daemon runs now. */
  public long servers() {
    // Every live descendant is counted.
    return theProcess.descendants().filter( ProcessHandle::isAlive ).count();
  }
}
