/*
 * Listens on a TCP port for administration clients and passes each accepted connection to a new
 * EciDaemonThread, created with the third argument true and started on its own thread. The socket
 * is bound in the constructor, so a port already in use fails there with IOException rather than
 * in run. The accept loop keeps going while the parent daemon reports it is running, and the
 * server socket is closed once that stops.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.trace.Trace;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Thread that responds to administration requests from clients.
 */
class AdminThread extends Thread {
	private EciDaemon theDaemon;

	private ServerSocket theServerSocket;

	/**
	 * Queue length requested from ServerSocket for connections waiting while the loop is busy
	 * creating request threads.
	 */
	protected static final int BACKLOG_DEPTH = 100;

	/**
	 * 
	 * @param parentDaemon
	 *            EciDaemon reference;
	 * @param port
	 *            Port number to bind too.
	 * 
	 * @throws IOException
	 *             Failed to bind to the socket.
	 */

	AdminThread(EciDaemon parentDaemon, int port) throws IOException {

		theDaemon = parentDaemon;

		setName("AdminThread");
		// Marked as a daemon thread so that this thread, usually blocked in accept, does not keep
		// the JVM alive by itself.
		setDaemon(true);

		theServerSocket = new ServerSocket(port, BACKLOG_DEPTH);

	}

	public void run() {
		Socket clientSocket = null;

		infoMsg("Waiting for requests\n");

		// isRunning is tested only between accepts, and accept blocks, so a stop takes effect
		// after the next connection or accept failure.
		while (theDaemon.isRunning()) {
			try {
				try {
					clientSocket = theServerSocket.accept();
				} catch (IOException e) {
					errMsg("Socket.accept failed: " + e + "\n");
					Trace.printStackTrace(this, e);
					// Rethrown accept failures reach the outer catch, which logs them again and
					// continues the loop, so a failed accept does not end the thread.
					throw e;
				} catch (Throwable t) {
					errMsg("Socket.accept failed: " + t + "\n");
					Trace.printStackTrace(this, t);
					throw t;
				}

				try {
					Runnable reqThread = new EciDaemonThread(theDaemon,
							clientSocket, true);

					new Thread(reqThread).start();

				} catch (Throwable t) {
					errMsg("Unable to spawn request thread: " + t);
					Trace.printStackTrace(this, t);
				}
			} catch (Throwable t) {
				errMsg("AdminThread main loop caught " + t + "\n");
				Trace.printStackTrace(this, t);
			}
		}
		// Closing server socket
		try {
			theServerSocket.close();
		} catch (Throwable t) {
		}

		trcMsg("Stopped waiting for clients\n");
	}

	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {
		return "$Id: AdminThread.java,v 34.7 2007/03/05 16:25:13 brg Exp $";
	}

	// Convenience methods to Trace
	protected void fatalMsg(String sMsg) {
		Trace.fatalMsg(this, sMsg);
	}

	protected void errMsg(String sMsg) {
		Trace.errMsg(this, sMsg);
	}

	protected void warnMsg(String sMsg) {
		Trace.warnMsg(this, sMsg);
	}

	protected void infoMsg(String sMsg) {
		Trace.infoMsg(this, sMsg);
	}

	protected void trcMsg(String sMsg) {
		Trace.trcMsg(this, sMsg);
	}

	protected void dbgMsg(String sMsg) {
		Trace.dbgMsg(this, sMsg);
	}

	protected void enter(String sMethodName, String sParams) {
		Trace.enter(this, sMethodName, sParams);
	}

	protected void leave(String sMethodName, String sValue) {
		Trace.leave(this, sMethodName, sValue);
	}

	protected void leave(String sMethodName, Exception exception) {
		Trace.leave(this, sMethodName, exception);
	}

	protected boolean isTraced() {
		return Trace.isTraced(this);
	}

	protected boolean isDebugged() {
		return Trace.isDebugged(this);
	}

}
