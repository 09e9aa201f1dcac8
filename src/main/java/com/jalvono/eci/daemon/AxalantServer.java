package com.jalvono.eci.daemon;

import com.jalvono.eci.CallException;
import com.jalvono.eci.ConTypeEnum;
import com.jalvono.eci.ConnectionException;
import com.jalvono.eci.EciCon;
import com.jalvono.eci.EciConParams;
import com.jalvono.eci.InterruptedCallException;
import com.jalvono.share.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * An axalant server process started and watched by the {@link EciDaemon}.
 * <p>
 * The process is started with the tokens of StartCmd (or of AccountStartCmd followed by the
 * account) and the arguments <code>sessionId daemonHost registrationPort port</code>; its
 * environment holds the server properties as <code>KEY=value</code>. It registers its port
 * with the JDP request 1001 <code>sessionId&amp;port</code>. Its exit code 84 means a wrong
 * password, 62 an unknown user.
 * </p>
 * Getters don't lock this object: the ControlThread locks the server, then the table.
 */
class AxalantServer {

	/**
	 * Volatile: the getters are read by other threads and take no lock.
	 */
	private final EciDaemon theDaemon;
	private final ServerTypeEnum theServerType;
	private final ServerProperties theProps;
	private final String theSessionId;
	private final Object theRegisterLock = new Object();
	private volatile ServerStateEnum theState = ServerStateEnum.BEGIN;
	private volatile int thePortNo = DaemonConstants.NO_PORT;
	private volatile int theLastNumberOfConn = DaemonConstants.NO_CONN;
	private volatile int theAssignNo = 0;
	private volatile long theTimeWithoutConn = DaemonConstants.NO_MARK;
	private volatile long theBusySince = DaemonConstants.NO_MARK;
	private volatile Process theProcess;
	private volatile EciCon theConnection;
	private String theHost;

	/**
	 * Creates the server and stores it in the daemon's table; the process is started by
	 * {@link #init()}.
	 */
	AxalantServer(EciDaemon daemon, ServerTypeEnum type, ServerProperties props) {
		theDaemon = daemon;
		theServerType = type;
		theProps = props;
		// The session id is passed to the process, names its log file and is the key the process
		// registers with.
		theSessionId = UUID.randomUUID().toString();
		props.set(AxalantPropTypeEnum.SESSION_ID, theSessionId);
		props.set(AxalantPropTypeEnum.START_DATE, new Date().toString());
		// The table is locked for the put, as the ControlThread locks the server first and then
		// the table.
		synchronized (daemon.getServerTable()) {
			daemon.getServerTable().putServer(this);
		}
	}

	/**
	 * Starts the server process, waits for its registration and logs in to it once.
	 *
	 * @throws ServerStartUpException if the server could not be started
	 */
	void init() throws ServerStartUpException {
		enter("init", "sessionId=" + theSessionId);
		try {
			// The states advance in this order; fail() replaces the current one with an error
			// state.
			theState = ServerStateEnum.FREEPORT;
			int port = findFreePort();

			theState = ServerStateEnum.SERVPROP;
			try {
				// The same host name goes to the process as daemonHost and is used by connect().
				theHost = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				fail(ServerStateEnum.ERR_HOST, new ServerStartUpException("Error: unknown host name", DaemonConstants.ERR_NO_HOST_NAME));
			}
			// Without RegistrationPort the process registers on the daemon's own Port.
			String regPort = theDaemon.getDaemonProperty(DaemonPropertyEnum.REGPORT, theDaemon
					.getDaemonProperty(DaemonPropertyEnum.PORT));
			String account = theProps.get(AxalantPropTypeEnum.ACCOUNT);
			String accountCmd = theDaemon.getDaemonProperty(DaemonPropertyEnum.ACCOUNT_START_CMD, "");
			List<String> cmd = new ArrayList<String>();
			// AccountStartCmd is used only if both it and the account are non-empty. Example:
			// "run.sh -x" with account "u1" gives [run.sh, -x, u1, sessionId, host, regPort,
			// port].
			if (account.length() > 0 && accountCmd.length() > 0) {
				// Tokens are split on whitespace, so a single token can't hold a space.
				cmd.addAll(Arrays.asList(accountCmd.trim().split("\\s+")));
				cmd.add(account);
			} else {
				cmd.addAll(Arrays.asList(theDaemon.getDaemonProperty(DaemonPropertyEnum.START_CMD).trim().split("\\s+")));
			}
			// The process reads these four arguments in exactly this order.
			cmd.addAll(Arrays.asList(theSessionId, theHost, regPort, String.valueOf(port)));
			ProcessBuilder builder = new ProcessBuilder(cmd);
			Map<String, String> env = builder.environment();
			// Every server property, the password included, is exported to the process as
			// KEY=value.
			for (Enumeration<?> it = theProps.propertyNames(); it.hasMoreElements();) {
				String key = (String) it.nextElement();
				env.put(key, theProps.get(key));
			}
			String logDir = theDaemon.getDaemonProperty(DaemonPropertyEnum.LOGDIR, "");
			// The process output must go somewhere: an unread pipe can fill up and block the
			// process. It is appended to <LogDir>/<sessionId>.log, or discarded without LogDir.
			builder.redirectErrorStream(true);
			builder.redirectOutput(logDir.length() > 0 ? ProcessBuilder.Redirect.appendTo(new File(logDir,
					theSessionId + ".log")) : ProcessBuilder.Redirect.DISCARD);

			theState = ServerStateEnum.START;
			trcMsg("Starting " + cmd + "\n");
			try {
				theProcess = builder.start();
			} catch (IOException e) {
				fail(ServerStateEnum.ERR_START, new ServerStartUpException(
						"Error: could not start axalant server", e.getMessage(), DaemonConstants.ERR_SRV_STARTUP));
			}
			theProps.set(AxalantPropTypeEnum.PID, String.valueOf(theProcess.pid()));
			// The deadline uses TOUT_STARTUP, or 50000 ms if that is not positive.
			long end = System.currentTimeMillis()
					+ timeout(DaemonPropertyEnum.TOUT_STARTUP, 50000);
			synchronized (theRegisterLock) {
				// The loop ends on registration, process exit or the deadline. Each wait is at
				// most 200 ms, so an exit is seen without a notify; it is at least 1 ms, as
				// wait(0) would never return.
				while (thePortNo <= 0 && theProcess.isAlive() && System.currentTimeMillis() < end) {
					theRegisterLock.wait(Math.max(1, Math.min(200, end - System.currentTimeMillis())));
				}
			}
			if (thePortNo <= 0) {
				// A live process here means a timeout. fail() throws, so exitValue() is only
				// reached for an ended process.
				if (theProcess.isAlive()) {
					theProcess.destroy();
					fail(ServerStateEnum.ERR_START, new ServerStartUpException("Error: server start-up timed out", DaemonConstants.ERR_SRV_STARTUP));
				}
				int exit = theProcess.exitValue();
				// Exit codes 84 and 62 are reported as their own errors, any other as the code.
				fail(ServerStateEnum.ERR_START, exit == 84 ? new ServerStartUpException("Error: wrong password", DaemonConstants.ERR_SRV_WRONG_PASSWORD)
						: exit == 62 ? new ServerStartUpException("Error: unknown user", DaemonConstants.ERR_SRV_UNKNOWN_USER)
								: new ServerStartUpException("Error: server terminated with exit code: " + exit,
										DaemonConstants.ERR_SRV_TERMINATED));
			}

			theState = ServerStateEnum.TESTCON;
			try {
				// A single login checks the server. A PRESTART server keeps this connection as the
				// daemon's; the others close it.
				EciCon con = connect(timeout(DaemonPropertyEnum.TOUT_STARTUP, 50000));
				if (theServerType == ServerTypeEnum.PRESTART) {
					theConnection = con;
				} else {
					con.close();
				}
			} catch (RuntimeException e) {
				fail(ServerStateEnum.ERR_CON, new ServerStartUpException("Error: connection to server failed",
						e.getMessage(), DaemonConstants.ERR_SRV_CONNECTION_FAILED));
			}

			// VIEW, PRODDATE and LANGUAGE reach the server through its environment.
			theState = ServerStateEnum.FURPROP;

			// READY comes last, so a failure in any earlier step leaves an error state instead.
			theTimeWithoutConn = DaemonConstants.NO_MARK;
			theAssignNo = 1;
			theState = ServerStateEnum.READY;
			leave("init", "port=" + thePortNo);
		} catch (InterruptedException e) {
			fail(ServerStateEnum.ERR_START, new ServerStartUpException("Error: start-up interrupted", DaemonConstants.ERR_SRV_STARTUP));
		}
	}

	/**
	 * Always throws, so no code after a call to fail() runs.
	 */
	private void fail(ServerStateEnum state, ServerStartUpException e) throws ServerStartUpException {
		theState = state;
		leave("init", e);
		throw e;
	}

	/**
	 * Returns a free port of the PortRange "lo-hi", or 0 if no range is set.
	 */
	private int findFreePort() throws ServerStartUpException {
		String range = theDaemon.getDaemonProperty(DaemonPropertyEnum.PORT_RANGE, "");
		if (range.length() == 0) {
			return DaemonConstants.NO_PORT;
		}
		try {
			// A value without '-' such as "5000" fails at substring(0, -1) and ends as ERR_PORT,
			// like a non-number.
			int idx = range.indexOf('-');
			int hi = Integer.parseInt(range.substring(idx + 1).trim());
			for (int port = Integer.parseInt(range.substring(0, idx).trim()); port <= hi; port++) {
				boolean used = false;
				for (Enumeration<AxalantServer> it = theDaemon.servers(); it.hasMoreElements();) {
					used |= it.nextElement().getPortNo() == port;
				}
				if (!used) {
					// The probe socket is closed again before the process binds the port.
					try (ServerSocket s = new ServerSocket(port)) {
						return port;
					} catch (IOException e) {
						// in use, try the next
					}
				}
			}
		} catch (RuntimeException e) {
			errMsg("Illegal PortRange " + range + "\n");
		}
		fail(ServerStateEnum.ERR_PORT, new ServerStartUpException("Error: no free port", DaemonConstants.ERR_NO_FREE_PORT));
		// Never reached: fail() throws.
		return 0;
	}

	/**
	 * Opens an ECI connection to the server as its user.
	 */
	private EciCon connect(int connTimeout) throws ConnectionException {
		return connect(connTimeout, theProps.get(AxalantPropTypeEnum.USERNAME));
	}

	/**
	 * Opens an ECI connection to the server, logged in if <code>user</code> isn't null.
	 */
	private EciCon connect(int connTimeout, String user) throws ConnectionException {
		// The password is passed even when user is null.
		EciConParams params = new EciConParams(ConTypeEnum.TCPIP, theHost, String.valueOf(thePortNo),
				theSessionId, "EciDaemon", user, theProps.get(AxalantPropTypeEnum.PASSWORD));
		String version = theDaemon.getDaemonProperty(DaemonPropertyEnum.SERVER_VERSION, "");
		if (version.length() > 0) {
			params.setServerVersion(version);
		}
		// The connect timeout comes from the caller; calls use TOUT_CALL, 30000 ms by default.
		return new EciCon(params, connTimeout, timeout(DaemonPropertyEnum.TOUT_CALL, 30000));
	}

	/**
	 * Returns a timeout property of the daemon in ms, <code>def</code> if it is not positive.
	 */
	private int timeout(DaemonPropertyEnum p, int def) {
		return theDaemon.getTimeoutProperty(p, def, def);
	}

	/**
	 * Takes the port of the started server and wakes up {@link #init()}.
	 *
	 * @return false if the port is invalid or the server failed
	 */
	boolean register(int port) {
		// States with code 100 or more are failures, so a late registration after a failed start
		// is refused.
		if (port <= 0 || theState.getInt() >= 100) {
			return false;
		}
		synchronized (theRegisterLock) {
			// Set under the lock that init() waits on, so the notify can't be missed.
			thePortNo = port;
			theRegisterLock.notifyAll();
		}
		return true;
	}

	/**
	 * Asks the server to shut down, ends its process and removes it from the daemon.
	 */
	void shutdown() throws CallException, ConnectionException {
		enter("shutdown", "sessionId=" + theSessionId);
		// A PRESTART server's connection is reused; otherwise a connection is opened just for the
		// shutdown.
		EciCon con = theConnection;
		try {
			if (isAlive()) {
				if (con == null) {
					con = connect(timeout(DaemonPropertyEnum.TOUT_CALL, 30000));
				}
				try {
					// If eci_shutdown fails, eci_stp_edb is tried; an error from that one
					// propagates after the finally.
					con.call("eci_shutdown");
				} catch (CallException e) {
					con.call("eci_stp_edb");
				}
			}
		} finally {
			// The connection is closed, the process gets up to TOUT_TERMINATE (5000 ms) to end,
			// and the server is removed from the daemon even if the calls failed.
			try {
				if (con != null) {
					con.close();
				}
				if (theProcess != null) {
					theProcess.waitFor(timeout(DaemonPropertyEnum.TOUT_TERMINATE, 5000),
							TimeUnit.MILLISECONDS);
				}
			} catch (Exception e) {
				trcMsg("Could not close: " + e + "\n");
			}
			theDaemon.removeAxalantServer(this);
			leave("shutdown", "");
		}
	}

	/**
	 * Closes the daemon's connection and ends the process if it still runs.
	 */
	void close() {
		EciCon con = theConnection;
		// Cleared first, so getConnToServer() won't hand out a connection that is being closed.
		theConnection = null;
		try {
			if (con != null) {
				con.close();
			}
		} catch (RuntimeException e) {
			trcMsg("Could not close connection: " + e + "\n");
		}
		Process process = theProcess;
		if (process != null && process.isAlive()) {
			// A polite destroy, then a forced one after TOUT_TERMINATE or at once on interrupt.
			process.destroy();
			try {
				if (!process.waitFor(timeout(DaemonPropertyEnum.TOUT_TERMINATE, 5000),
						TimeUnit.MILLISECONDS)) {
					process.destroyForcibly();
				}
			} catch (InterruptedException e) {
				process.destroyForcibly();
			}
		}
	}

	/**
	 * Asks the server for the number of its client connections.
	 *
	 * @throws ServerLostException if the process ended, or the server was busy too long
	 */
	int getNumberOfConn() throws ServerLostException {
		if (!isAlive()) {
			theState = ServerStateEnum.ERR_LOST;
			throw new ServerLostException("Server process ended");
		}
		EciCon con = null;
		try {
			// no login: the user may have changed the password in the meantime
			con = connect(timeout(DaemonPropertyEnum.TOUT_CALL, 30000), null);
			// Parameter 1 of the reply is the connection count.
			theLastNumberOfConn = con.call("eci_get_con_cnt").getInt(1);
			// A good answer ends a busy period.
			theBusySince = DaemonConstants.NO_MARK;
			theState = ServerStateEnum.READY;
		} catch (InterruptedCallException e) {
			if (theBusySince == DaemonConstants.NO_MARK) {
				theBusySince = System.currentTimeMillis();
			}
			theState = ServerStateEnum.BUSY;
			if (System.currentTimeMillis() - theBusySince > timeout(DaemonPropertyEnum.TOUT_BUSY, 300000)) {
				theState = ServerStateEnum.ERR_LOST;
				throw new ServerLostException("Server busy too long");
			}
			// A busy server reports at least 1, so it still counts as in use; a last count of 0
			// gives 1.
			return Math.max(theLastNumberOfConn, 1);
		} catch (RuntimeException e) {
			theState = ServerStateEnum.ERR_LOST;
			throw new ServerLostException("Server lost: " + e.getMessage());
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (RuntimeException e) {
				trcMsg("Could not close: " + e + "\n");
			}
		}
		return theLastNumberOfConn;
	}

	/**
	 * Returns true if the server properties match the request.
	 */
	boolean matches(ServerProperties req) throws ServerPropertiesException {
		return theProps.matches(req);
	}

	/**
	 * Counts an assignment of the server to a client.
	 */
	void assigned() {
		theAssignNo++;
		// An assignment clears the idle mark that getTimeUntilShutdown() counts from.
		theTimeWithoutConn = DaemonConstants.NO_MARK;
		theProps.set(AxalantPropTypeEnum.ACCESS_DATE, new Date().toString());
	}

	boolean isAlive() {
		return theProcess != null && theProcess.isAlive();
	}

	/**
	 * Returns a copy of the properties without the password.
	 */
	Properties getProp() {
		Properties props = new Properties();
		for (Enumeration<?> it = theProps.propertyNames(); it.hasMoreElements();) {
			String key = (String) it.nextElement();
			props.setProperty(key, theProps.get(key));
		}
		props.remove(AxalantPropTypeEnum.PASSWORD.getString());
		return props;
	}

	/**
	 * Returns -1 without an idle mark. The TIMEOUT property is taken in ms as is, while TOUT_SD is
	 * in minutes: with no TIMEOUT and TOUT_SD "2", 120000 ms, and after 50000 ms idle, 70000 is
	 * left. The result never goes below 0.
	 */
	long getTimeUntilShutdown() {
		long start = theTimeWithoutConn;
		if (start == DaemonConstants.NO_MARK) {
			return -1;
		}
		String timeout = theProps.get(AxalantPropTypeEnum.TIMEOUT);
		// A value that is not a number throws NumberFormatException.
		float ms = timeout.length() > 0 ? Float.parseFloat(timeout) : Float.parseFloat(theDaemon
				.getDaemonProperty(DaemonPropertyEnum.TOUT_SD, "30")) * 60000;
		return Math.max(0, (long) ms - (System.currentTimeMillis() - start));
	}

	int getExitValue() {
		Process process = theProcess;
		// -1 while the process runs or before it was started.
		return process == null || process.isAlive() ? -1 : process.exitValue();
	}

	EciCon getConnToServer() throws ConnectionException {
		// The connection is opened on first use and then kept.
		if (theConnection == null) {
			theConnection = connect(timeout(DaemonPropertyEnum.TOUT_CALL, 30000));
		}
		return theConnection;
	}

	String getSessionId() {return theSessionId;}
	int getPortNo() {return thePortNo;}
	ServerStateEnum getState() {return theState;}
	void setState(ServerStateEnum state) {theState = state;}
	ServerTypeEnum getServerType() {return theServerType;}
	Process getProcess() {return theProcess;}
	int getLastNumberOfConn() {return theLastNumberOfConn;}
	long getTimeWithoutConn() {return theTimeWithoutConn;}
	void setTimeWithoutConn(long time) {theTimeWithoutConn = time;}
	int getAssignNo() {return theAssignNo;}
	void setAssignNo(int no) {theAssignNo = no;}

	public String toString() {
		return "AxalantServer[" + theSessionId + ", port " + thePortNo + ", " + theState.getDescription() + "]";
	}

	// Module trace mechanism
	protected void errMsg(String msg) {Trace.errMsg(this, msg);}
	protected void trcMsg(String msg) {Trace.trcMsg(this, msg);}
	protected void enter(String method, String params) {Trace.enter(this, method, params);}
	protected void leave(String method, String msg) {Trace.leave(this, method, msg);}
	protected void leave(String method, Exception e) {Trace.leave(this, method, e);}
}
