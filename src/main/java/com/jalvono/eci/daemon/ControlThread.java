/*
 * Runs a periodic health pass over the daemon's servers. run sleeps for the configured interval,
 * walks theParentDaemon.servers(), and calls checkServer on each server, leaving those that were
 * BUSY during the walk until the end of the pass. checkServer holds the server's monitor while it
 * resets assignment counts, shuts down servers in error states, pings prestarted servers and
 * removes those that fail, and shuts down idle non-prestarted servers whose timeout has run out.
 * setRunning(false) is seen only after the current sleep and pass finish.
 */
package com.jalvono.eci.daemon;

import com.jalvono.eci.CallException;
import com.jalvono.eci.ConnectionException;
import com.jalvono.share.trace.Trace;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Thread that controls the status of the servers.
 * 
 * @see com.jalvono.eci.daemon.EciDaemon
 */
class ControlThread extends Thread {

	public static final int DEFAULT_FREQ = 60000; // msec

	private EciDaemon theParentDaemon = null;

	/**
	 * Volatile so that a setRunning call from another thread is seen by the loop; if the
	 * constructor receives false, run returns without any pass.
	 */
	private volatile boolean theRunningFlag = false;

	ControlThread(EciDaemon parentDaemon, boolean enabledFlag) {
		setName("ControlThread");
		setDaemon(true);

		theParentDaemon = parentDaemon;
		theRunningFlag = enabledFlag;
	}

	/**
	 * This method is supposed to check servers, shutdown server when timeout is
	 * occurred etc.
	 */
	private void checkServer(AxalantServer server) {
		dbgMsg("Server at port: " + server.getPortNo());

		synchronized (server) {
			try {

				// Reset assignment number if more than zero
				if (server.getAssignNo() > 0 && server.getState() == ServerStateEnum.READY) {
					dbgMsg("Reset number of assignments" + "\n");
					server.setAssignNo(0);
				}

				// If server has error state, try to shut it down.
				if (server.getState().getInt() >= 100) {
					trcMsg("Server in error state " + server.getState().getInt() + "\n");
					// ...and shutdown it
					try {
						trcMsg("Shuting down the server" + "\n");
						server.shutdown();
					} catch (CallException e) {
						warnMsg("Shutdown call failed: " + e.getMessage() + "\n");
					} catch (ConnectionException e) {
						warnMsg("Shutdown call failed: " + e.getMessage() + "\n");
					}
				}

				// Check if the daemon can call a prestarted server
				if (server.getServerType() == ServerTypeEnum.PRESTART) {
					trcMsg("Server prestarted" + "\n");
					if (server.getState() == ServerStateEnum.READY) {
						try {
							// Any exception from this call, not only a connection error, is
							// treated as a dead server and removes it from the daemon.
							server.getConnToServer().call("eci_rea_edb_usr");
						} catch (Exception e) {
							// If call fails remove Server. It's probably dead
							trcMsg("Removing server from hashtable" + "\n");
							theParentDaemon.removeAxalantServer(server);
						}
					}
				}

				// Check if this NON-PRESTARTED server will shutdown or not.
				if (server.getServerType() == ServerTypeEnum.NON_PRESTART
						&& (server.getState() == ServerStateEnum.READY || server.getState()
								== ServerStateEnum.BUSY) && server.getNumberOfConn() == 0) {

					// Only a non-prestarted READY or BUSY server with no connections reaches this
					// point; in every other case the else branch clears the idle mark, so the idle
					// time must be continuous to reach shutdown.
					trcMsg("Server on port " + server.getPortNo() + " candidate for shutdown" + "\n");

					boolean doShutdown = false;

					// NO_MARK means no idle period is being timed; the first pass that finds the
					// server unused stamps the current time, and later passes keep that stamp.
					if (server.getTimeWithoutConn() == DaemonConstants.NO_MARK) {
						// Set new no connection time in the server
						server.setTimeWithoutConn(System.currentTimeMillis());
					}

					long lDiff = server.getTimeUntilShutdown();
					trcMsg("Time until shutdown : " + lDiff + "\n");

					// Only shut down the server once its timeout has expired
					doShutdown = lDiff <= 0;
					if (doShutdown) {
						trcMsg("Timeout exceeded" + "\n");
					}

					if (doShutdown) {
						try {
							trcMsg("Shutting down the server" + "\n");
							server.shutdown();
						} catch (CallException e) {
							warnMsg("Shutdown call failed: " + e.getMessage() + "\n");
						} catch (ConnectionException e) {
							warnMsg("Shutdown call failed: " + e.getMessage() + "\n");
						}
					}

				} else {
					// reset the timer...
					server.setTimeWithoutConn(DaemonConstants.NO_MARK);
				}

			} catch (ServerLostException e) {
				// Thrown by any server call above; the server is removed from the daemon, and the
				// checks that were left are skipped.
				trcMsg("Removing server from hashtable" + "\n");
				theParentDaemon.removeAxalantServer(server);
			}
		}
	}

	public void run() {
		enter("run", "");

		Enumeration<AxalantServer> it;
		Vector<AxalantServer> busyServers = new Vector<AxalantServer>();
		while (theRunningFlag) {
			try {
				int sleepTime = DEFAULT_FREQ;
				String freq = theParentDaemon.getDaemonProperty(DaemonPropertyEnum.CONFREQ);

				// An unset or empty CONFREQ keeps the 60000 ms default; "30000" sleeps 30 s, and a
				// non-numeric value such as "abc" is logged as a warning and falls back to 60000.
				if (freq != null && freq.length() > 0) {
					try {
						sleepTime = Integer.parseInt(freq);
					} catch (NumberFormatException e) {
						warnMsg("Illegal control thread frequency " + freq + ", using default" + "\n");
					}
				}

				sleep(sleepTime);
			} catch (InterruptedException e) {
			}

			// Check and clean up servers; busy servers are checked last
			busyServers.clear();

			// Each server's state is read once here, so a server is checked in the group it was
			// placed in, even if its state changes before its check runs.
			it = theParentDaemon.servers();
			while (it.hasMoreElements()) {
				AxalantServer server = it.nextElement();
				if (server.getState() != ServerStateEnum.BUSY) {
					checkServer(server);
				} else {
					busyServers.add(server);
				}
			}

			it = busyServers.elements();
			while (it.hasMoreElements()) {
				AxalantServer server = it.nextElement();
				checkServer(server);
			}

			busyServers.clear();
		}

		leave("run", "");
	}

	public void setRunning(boolean newValue) {
		theRunningFlag = newValue;
	}

	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {
		return "$Id: ControlThread.java,v 34.5 2007/03/05 16:25:14 brg Exp $";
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
