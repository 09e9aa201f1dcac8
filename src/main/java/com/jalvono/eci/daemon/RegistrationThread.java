package com.jalvono.eci.daemon;

import com.jalvono.share.trace.Trace;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;

/**
 * Listens to Socket requests, build the message and creates a thread for handling that request.
 *
 */
class RegistrationThread extends Thread {
	private EciDaemon      theDaemon;
	private ServerSocket   serverSocket;
	private Executor       theExecutor;
	
	/**
	 * Up to this many incoming connections wait in the socket's queue before accept takes them.
	 */
	protected static final int BACKLOG_DEPTH = 100;
	
  /**
   * Constructor
   * 
   * @param daemon the daemon to use with that thread.
   * @param port the port where to listen to requests.
   * @param executor the java.util.concurrent.Executor
   * @throws IOException if the server socket cannot be created
   */
  RegistrationThread(EciDaemon daemon, int port, Executor executor) throws IOException {  
	  theDaemon = daemon;
	  theExecutor = executor;
	  setName("RegistrationThread");
	  // As a daemon thread it does not keep the JVM alive once other threads end.
	  setDaemon(true);
	  
	  // Start the server socket
	  serverSocket = new ServerSocket(port, BACKLOG_DEPTH);
	}
  
 
  @Override
  public void run() {
    Socket client = null;
    
    infoMsg("Waiting for requests\n");

    // The running flag is checked only between accepts. accept blocks, so a stop takes effect
    // after the next connection or accept failure.
    while(theDaemon.isRunning()) {
    	try {
	    	// Get the request
	    	try {
	    		client = serverSocket.accept();
	    	}
			catch (IOException e) {
				errMsg("Socket.accept failed: " + e + "\n");
				Trace.printStackTrace(this, e);
				// Rethrown to the outer catch, which logs again and keeps looping. An accept
				// failure never ends the thread by itself.
				throw e;
			}
			catch (Throwable t) {
				errMsg("Socket.accept failed: " + t + "\n");
				Trace.printStackTrace(this, t);
				throw t;
			}
			
			try {
				EciDaemonThread runIt = new EciDaemonThread(theDaemon, client);
				// Connections on this port may only make register requests.
				runIt.allowRequest(JDPRequests.REQ_REGISTER);
				theExecutor.execute(runIt);
			}
			catch(Throwable t) {
				errMsg("Unable to execute request: " + t);
				Trace.printStackTrace(this, t);
				// If the handler cannot be handed to the executor, the client socket is closed
				// here, since nothing else owns it.
				try { client.close(); } catch (IOException e) { /* ignore */ }
			}
			
    	}
    	catch(Throwable t) {
    		errMsg("RegistrationThread main loop caught " + t + "\n");
    		Trace.printStackTrace(this, t);
    	}
    }

	try {
	    // Reached only after the daemon stops running. Close errors are ignored.
	    serverSocket.close();
	}
	catch(Throwable t) {
		// don't care here ..	
	}
    infoMsg("Stopped waiting for requests\n");
  };
  
	/**
	 * Returns the RCS ID of this class
	 * 
	 * @return the corresponding RCS ID
	 */
	public String getRCSId() {
  		return getClassRCSId();
  	}
	
	/**
	 * Returns the RCS ID of this class
	 * 
	 * @return Returns the RCS ID
	 */
	public static String getClassRCSId() { return "$Id: RegistrationThread.java,v 34.4 2007/03/05 16:25:14 brg Exp $"; }
  	
	/*-----------------------------------------------------------------------
	 * Trace Message Methods
	 *-----------------------------------------------------------------------*/
	
	/**
	 * Issue a fatal tracer message.
	 */
	protected void fatalMsg(String msg) {
		Trace.fatalMsg(this, msg);
	}
	
	/**
	 * Issue an error tracer message.
	 */
	protected void errMsg(String msg) {
		Trace.errMsg(this, msg);
	}
	
	/**
	 * Issue a warning tracer message.
	 */
	protected void warnMsg(String msg) {
		Trace.warnMsg(this, msg);
	}
	
	/**
	 * Issue an information tracer message.
	 */
	protected void infoMsg(String msg) {
		Trace.infoMsg(this, msg);
	}
	
	/**
	 * Issue a trace message.
	 */
	protected void trcMsg(String msg) {
		Trace.trcMsg(this, msg);
	}
	
	/**
	 * Issue a debug message.
	 */
	protected void dbgMsg(String msg) {
		Trace.dbgMsg(this, msg);
	}
	
	/**
	 * Issue an enter-method tracer message.
	 * 
	 * @param method  the method name
	 * @param params  the parameter values
	 */
	protected void enter(String method, String params) {
		Trace.enter(this, method, params);
	}
	
	/**
	 * Issue a leave-method tracer message with return value.
	 * 
	 * @param method  the method name
	 * @param msg  the return Message.
	 */
	protected void leave(String method, String msg) {
		Trace.leave(this, method, msg);
	}
	
	/**
	 * Issue a leave-method tracer message with return value.
	 * 
	 * @param method  the method name
	 * @param e  the returned exception
	 */
	protected void leave(String method, Exception e) {
		Trace.leave(this, method, e);
	}
	
	/**
	 * Returns <code>true</code> if tracing is enabled for this class.
	 * 
	 * @return whether tracing is enabled
	 */
	protected boolean isTraced() {
		return Trace.isTraced(this);
	}
	
	/**
	 * Returns <code>true</code> if debugging is enabled for this class.
	 * 
	 * @return whether debugging is enabled.
	 */
	protected boolean isDebugged() {
		return Trace.isDebugged(this);
	}
}
