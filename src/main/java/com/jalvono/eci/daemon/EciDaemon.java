package com.jalvono.eci.daemon;

import com.jalvono.eci.EciCon;
import com.jalvono.share.callable.CallableParam;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.TypedProperties;
import com.jalvono.share.util.TypedSysProperties;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The ECI daemon. It listens on its port for JDP requests of clients, starts axalant servers
 * for them and hands their port and session ID back.
 * <p>
 * Its settings are properties named as {@link DaemonPropertyEnum#getString()}, read from
 * the file given with <code>-i=&lt;iniFile&gt;</code> on top of the system properties.
 * </p>
 */
public class EciDaemon {

	private static final Properties theServerDefaults = new Properties();

	/** Properties the administration may not change. */
	private static final Set<DaemonPropertyEnum> READ_ONLY = Set.of(DaemonPropertyEnum.PORT,
			DaemonPropertyEnum.ADMPORT, DaemonPropertyEnum.REGPORT, DaemonPropertyEnum.VERSION);

	/** Properties holding a number. */
	private static final Set<DaemonPropertyEnum> NUMERIC = Set.of(DaemonPropertyEnum.MAX_THR,
			DaemonPropertyEnum.MAX_REQ, DaemonPropertyEnum.THREAD_DELAY, DaemonPropertyEnum.TOUT_CALL,
			DaemonPropertyEnum.TOUT_DC, DaemonPropertyEnum.TOUT_STARTUP, DaemonPropertyEnum.TOUT_TERMINATE,
			DaemonPropertyEnum.TOUT_BUSY, DaemonPropertyEnum.CONFREQ);

	private final Properties theProps = new Properties();
	private final ServerHashtable theServerTable = new ServerHashtable();
	private volatile UserMapping theMapping;
	private volatile boolean theActiveFlag;
	private volatile boolean theRunningFlag;
	private ControlThread theControlThread;

	/**
	 * Constructs the daemon with its settings and checks them.
	 *
	 * @param props the settings
	 * @throws IllegalArgumentException if Port or StartCmd is missing or a value is invalid
	 */
	EciDaemon(Properties props) throws IllegalArgumentException {
		String[][] defaults = { { "Mapping", DefaultMapping.class.getName() }, { "MaxThreads", "20" },
				{ "MaxRequests", "50" }, { "ThreadDelay", "0" }, { "Timeout_SD", "30" },
				{ "Timeout_Call", "30000" }, { "Timeout_DC", "60000" }, { "Timeout_Startup", "50000" },
				{ "Timeout_Terminate", "5000" }, { "Timeout_Busy", "300000" },
				{ "ControlFreq", String.valueOf(ControlThread.DEFAULT_FREQ) }, { "Version", DaemonConstants.DAEMON_PROTOCOL } };
		for (String[] d : defaults) {
			theProps.setProperty(d[0], d[1]);
		}
		for (DaemonPropertyEnum p : DaemonPropertyEnum.values()) {
			String v = props.getProperty(p.getString());
			if (v != null && p != DaemonPropertyEnum.VERSION) {
				theProps.setProperty(p.getString(), v.trim());
			} else if (!theProps.containsKey(p.getString()) && p != DaemonPropertyEnum.ADMPWD) {
				theProps.setProperty(p.getString(), "");
			}
		}
		if (getDaemonProperty(DaemonPropertyEnum.START_CMD).length() == 0) {
			throw new IllegalArgumentException("StartCmd is missing");
		}
		Integer.parseInt(getDaemonProperty(DaemonPropertyEnum.PORT));
		for (DaemonPropertyEnum p : DaemonPropertyEnum.values()) {
			String v = getDaemonProperty(p);
			if (v != null && v.length() > 0) {
				checkValue(p, v);
				applyValue(p, v);
			}
		}
	}

	/**
	 * Command line entry point.
	 *
	 * @param args command line arguments: [-h] [-trace] [-debug] [-i=&lt;iniFile&gt;]
	 */
	public static void main(String[] args) {
		CallableParam par = new CallableParam(args);
		if (par.getOption("h") != null || par.getOption("?") != null) {
			System.err.println("Usage: EciDaemon [-h] [-trace] [-debug] [-i=<iniFile>]");
			System.exit(0);
		}
		if (par.getOption("trace") != null) {
			Trace.addMask(1);
		}
		if (par.getOption("debug") != null) {
			Trace.addMask(2);
		}
		EciDaemon daemon;
		try {
			String ini = par.getOption("i");
			daemon = new EciDaemon(ini != null ? new TypedSysProperties(new File(ini)) : new TypedSysProperties());
		} catch (Exception e) {
			Trace.errMsg("Config file does not exist or wrong parameter: " + e);
			System.exit(DaemonConstants.ERR_DAEMON_INI_FILE);
			return;
		}
		System.exit(daemon.run());
	}

	/**
	 * Runs the daemon until it is shut down.
	 *
	 * @return the exit code: 0 after a shutdown, ERR_RUN_DAEMON if a port can't be bound
	 */
	int run() {
		enter("run", "");
		setRunning(true);
		setActive(true);
		ServerSocket socket;
		ThreadPoolExecutor executor;
		try {
			socket = new ServerSocket(Integer.parseInt(getDaemonProperty(DaemonPropertyEnum.PORT)),
					AdminThread.BACKLOG_DEPTH);
			String port = getDaemonProperty(DaemonPropertyEnum.ADMPORT);
			if (port.length() > 0) {
				new AdminThread(this, Integer.parseInt(port)).start();
			}
			port = getDaemonProperty(DaemonPropertyEnum.REGPORT);
			if (port.length() > 0) {
				new RegistrationThread(this, Integer.parseInt(port), Executors.newCachedThreadPool()).start();
			}
		} catch (IOException e) {
			errMsg("Could not listen: " + e + "\n");
			setRunning(false);
			leave("run", e);
			return DaemonConstants.ERR_RUN_DAEMON;
		}
		int threads = Integer.parseInt(getDaemonProperty(DaemonPropertyEnum.MAX_THR));
		executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(Math.max(1, Integer.parseInt(getDaemonProperty(DaemonPropertyEnum.MAX_REQ)))),
				r -> {
					try {
						Thread.sleep(Integer.parseInt(getDaemonProperty(DaemonPropertyEnum.THREAD_DELAY)));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return new Thread(r);
				});
		startControlThread();
		infoMsg("Listening on port " + socket.getLocalPort());
		while (isRunning()) {
			try {
				Socket client = socket.accept();
				synchronized (this) {
					try {
						executor.execute(new EciDaemonThread(this, client));
					} catch (RejectedExecutionException e) {
						new Thread(new BusyReplyHandler(this, client)).start();
					}
				}
			} catch (IOException e) {
				errMsg("Socket.accept failed: " + e + "\n");
			}
		}
		theControlThread.setRunning(false);
		executor.shutdown();
		try {
			executor.awaitTermination(getTimeoutProperty(DaemonPropertyEnum.TOUT_DC, 60000, 60000),
					TimeUnit.MILLISECONDS);
			socket.close();
		} catch (Exception e) {
			errMsg("Could not stop: " + e + "\n");
		}
		leave("run", "shut down");
		return 0;
	}

	private synchronized void startControlThread() {
		if (theControlThread != null) {
			theControlThread.setRunning(false);
			theControlThread.interrupt();
		}
		theControlThread = new ControlThread(this, Integer.parseInt(getDaemonProperty(DaemonPropertyEnum.CONFREQ)) > 0);
		theControlThread.start();
	}

	/**
	 * Returns the default properties of a server request.
	 */
	static Properties getServerDefaults() {
		return theServerDefaults;
	}

	/**
	 * Returns a daemon property, or null if it is not set. The administration password is
	 * null when it is empty.
	 */
	String getDaemonProperty(DaemonPropertyEnum p) {
		String v = theProps.getProperty(p.getString());
		return p == DaemonPropertyEnum.ADMPWD && "".equals(v) ? null : v;
	}

	/**
	 * Returns a daemon property, or <code>def</code> if it is not set or empty.
	 */
	String getDaemonProperty(DaemonPropertyEnum p, String def) {
		String v = getDaemonProperty(p);
		return v == null || v.length() == 0 ? def : v;
	}

	/**
	 * Returns a timeout property in ms: <code>def</code> if it is not set, <code>zeroVal</code>
	 * if it is not positive.
	 */
	int getTimeoutProperty(DaemonPropertyEnum p, int def, int zeroVal) throws NumberFormatException {
		int v = Integer.parseInt(getDaemonProperty(p, String.valueOf(def)));
		return v > 0 ? v : zeroVal;
	}

	/**
	 * Changes a daemon property.
	 *
	 * @throws IllegalArgumentException if the property is unknown, read-only or the value is invalid
	 */
	void setDaemonProperty(DaemonPropertyEnum p, String v) throws IllegalArgumentException {
		enter("setDaemonProperty", p + "=" + (p == DaemonPropertyEnum.ADMPWD ? "*****" : v));
		if (p == null || v == null || READ_ONLY.contains(p)) {
			throw new IllegalArgumentException("Property can't be changed: " + p);
		}
		checkValue(p, v);
		applyValue(p, v);
		theProps.setProperty(p.getString(), v);
		if (p == DaemonPropertyEnum.CONFREQ) {
			startControlThread();
		}
		leave("setDaemonProperty", "");
	}

	private void checkValue(DaemonPropertyEnum p, String v) {
		if (NUMERIC.contains(p)) {
			Integer.parseInt(v);
		} else if (p == DaemonPropertyEnum.TOUT_SD) {
			Float.parseFloat(v);
		}
	}

	private void applyValue(DaemonPropertyEnum p, String v) {
		try {
			if (p == DaemonPropertyEnum.ENCODING) {
				EciCon.setDefaultEncoding(v);
			} else if (p == DaemonPropertyEnum.MAPPING) {
				theMapping = (UserMapping)Class.forName(v).getDeclaredConstructor().newInstance();
			} else if (p == DaemonPropertyEnum.LOGFILE) {
				TypedProperties trace = new TypedProperties();
				trace.setProperty("trace.file", v);
				Trace.loadState(trace);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid " + p.getString() + ": " + v, e);
		}
	}

	UserMapping getMapping() {
		return theMapping;
	}

	ServerHashtable getServerTable() {
		return theServerTable;
	}

	/**
	 * Returns a snapshot of the servers.
	 */
	Enumeration<AxalantServer> servers() {
		return theServerTable.servers();
	}

	/**
	 * Finds a running shared server whose properties match the request.
	 *
	 * @return the server, or null if none matches
	 * @throws ServerPropertiesException if a server matches but the password differs
	 */
	AxalantServer getAxalantServer(ServerProperties req) throws ServerPropertiesException {
		Enumeration<AxalantServer> it = servers();
		while (it.hasMoreElements()) {
			AxalantServer server = it.nextElement();
			ServerStateEnum state = server.getState();
			if (state.getInt() < 100 && state != ServerStateEnum.BUSY && server.matches(req)) {
				server.assigned();
				return server;
			}
		}
		return null;
	}

	/**
	 * Returns the server with the session ID, or null if there is none.
	 *
	 * @param ignoreBusy if false, a busy, starting or failed server is refused
	 */
	AxalantServer getServerWithSessionId(String id, boolean ignoreBusy)
			throws ServerBusyException, ServerLostException {
		AxalantServer server = id == null ? null : theServerTable.getServer(id);
		if (server == null) {
			return null;
		}
		ServerStateEnum state = server.getState();
		if (state == ServerStateEnum.ERR_LOST || (!server.isAlive() && (state == ServerStateEnum.READY
				|| state == ServerStateEnum.BUSY || state == ServerStateEnum.CHECK))) {
			server.setState(ServerStateEnum.ERR_LOST);
			throw new ServerLostException("Lost server " + id);
		}
		if (!ignoreBusy) {
			if (state.getInt() >= 100) {
				throw new ServerLostException("Server " + id + " in state " + state.getDescription());
			}
			if (state == ServerStateEnum.BUSY || state.getInt() < ServerStateEnum.READY.getInt()) {
				throw new ServerBusyException("Server " + id + " in state " + state.getDescription());
			}
			server.assigned();
		}
		return server;
	}

	/**
	 * Removes the server from the table and ends its process if it still runs.
	 */
	void removeAxalantServer(AxalantServer server) {
		theServerTable.removeServer(server);
		server.close();
	}

	void removeAxalantServer(String sessionId) {
		AxalantServer server = theServerTable.getServer(sessionId);
		if (server != null) {
			removeAxalantServer(server);
		}
	}

	boolean isActive() {
		return theActiveFlag;
	}

	void setActive(boolean active) {
		theActiveFlag = active;
	}

	boolean isRunning() {
		return theRunningFlag;
	}

	void setRunning(boolean running) {
		theRunningFlag = running;
	}

	void removeRequestThread(EciDaemonThread t) {
		Trace.trcMsg(this, "Request finished\n");
	}

	// Module trace mechanism
	protected void errMsg(String msg) {Trace.errMsg(this, msg);}
	protected void infoMsg(String msg) {Trace.infoMsg(this, msg);}
	protected void enter(String method, String params) {Trace.enter(this, method, params);}
	protected void leave(String method, String msg) {Trace.leave(this, method, msg);}
	protected void leave(String method, Exception e) {Trace.leave(this, method, e);}
}
