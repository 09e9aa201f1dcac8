/*
 * Runs an interactive text console for the daemon: it reads lines from standard input, splits each
 * one into a command word and the rest, and dispatches it. The words open, help, exit, q and & are
 * handled locally, and the mnemonic admin requests are sent through a DaemonConnector only while
 * connected. Replies are string lists whose last element is a message and whose second-to-last is
 * a status code, where "0" means success, and the print helpers decode each request's layout.
 * Connection state lives in connector, theHost, thePort and theConnectedFlag; open replaces it and
 * shutdem clears the flag.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.util.StringList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Console program to send commands to the CADIM daemon.
 */
public class JavaDaemonConsole {
	/**
	 * displayPrompt appends either "host:port> " or "(not connected)> " to this prefix.
	 */
	private String prompt = "JavaDaemonConsole@";

	// list of internal commands to be handled by the console
	private static String[][] internalCmds = {{"open", "opens a connection to a daemon: open host port pass\n"}, 
											  {"help", "display the help\n"},
											  {"exit", "exit from the console\n"},
											  {"q"   , "exit from the console\n"},
											  {"&"   , "& JDP_message - sends a message to server in JDP format\n"}};
	
	// hash table with all mnemonics of the requests supported by the console 
	private static HashMap<String, JDPRequests> reqMnemonics = new HashMap<String, JDPRequests>();

	// hash table with brief informations about the requests supported
	private static HashMap<JDPRequests, String> reqInfo;

	private DaemonConnector connector;
	private String theHost;
	private int thePort;
	/**
	 * Decides whether mnemonic requests are dispatched and whether displayHelp lists them.
	 */
	private boolean theConnectedFlag;
	private boolean theWantToExitFlag = false;

	/**
	 * A failed connection is caught here and only printed, so the console still starts,
	 * unconnected, and the user can retry with open.
	 */
	public JavaDaemonConsole(String host, int port, String password) throws Exception {
		// connect to the daemon
		try {
			System.out.println("trying to connect to " + host + " ...");
			connect(host, port, password);
			theConnectedFlag = true;
		}
		catch (Exception ex) {
			System.out.println("couldn't connect to : " + host + " " + port + " err: " + ex);
			theConnectedFlag = false;
		}
	}

	/*
	 * Constructor for a console that is not yet connected
	 */
	public JavaDaemonConsole() {
		theConnectedFlag = false;
	}

	/**
	 * Exceptions pass to the caller, which decides the connected flag; theHost and thePort change
	 * only after the protocol version has been read.
	 */
	protected void connect(String host, int port, String password) throws Exception {
		// the client won't read a password from the console,
		// it will be provided as the arguments to main
		connector = new DaemonConnector(host, port, password);

		// have to read something for establish the communication
		String protocol = connector.getProtocolVersion();

		System.out.println("Protocol version: " + protocol);
		theHost = host;
		thePort = port;
	}

	/**
	 * Loops until exit or q sets theWantToExitFlag or standard input ends; any exception from
	 * reading stops the loop and prints its stack trace.
	 */
	public void run() {
		String cmd;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		try {
			while (!theWantToExitFlag) {
				displayPrompt();
				cmd = in.readLine();
				if (cmd == null) break; // end of input

				cmd = cmd.trim();
				// The blank is searched after trimming, so "  getinfo 42 " gives the command
				// "getinfo" and the arguments "42".
				int posBlank = cmd.indexOf(' ');

				if (cmd.length() > 0) {
					String cmdName;
					String args;

					// the line was already trimmed
					if (posBlank >= 0) {
						cmdName = cmd.substring(0, posBlank);
						args = cmd.substring(posBlank + 1);
					}
					else {
						cmdName = cmd;
						args = "";
					}

					// Local words are tried first; a mnemonic while unconnected, or any unknown
					// word, falls through to the help text.
					if (isInternalCommand(cmdName)) executeInternalCommand(cmdName, args);
					else if (theConnectedFlag && isExternalCommand(cmdName)) executeExternalCommand(cmdName, args);
					else displayHelp();
				}
			}
			// else theWantToExit is true
			in.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void displayPrompt() {
		if (theConnectedFlag) System.out.print(prompt + theHost + ":" + thePort + "> ");
		else
			System.out.print(prompt + "(not connected)> ");
	}

	private boolean isInternalCommand(String cmdName) {
		boolean ok = false;
		for (int i = 0; i < internalCmds.length; i++) {
			if (cmdName.equals(internalCmds[i][0])) {
				ok = true;
				break;
			}
		}
		return ok;
	}

	private boolean isExternalCommand(String cmdName) {
		return reqMnemonics.containsKey(cmdName);
	}

	private void executeInternalCommand(String cmdName, String args) {
		// The & command hands its whole argument text to the connector unparsed and prints every
		// element of the reply.
		if (cmdName.equals("help")) displayHelp();
		else if (cmdName.equals("open")) openConnection(args);
		else if (cmdName.equals("exit") || cmdName.equals("q")) theWantToExitFlag = true;
		else if (cmdName.equals("&")) { // send a raw JDP message
			try {
				StringList sl = connector.execRequest(args);
				printResult(sl);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Needs three whitespace-separated tokens, host, port and password, and ignores any extra
	 * tokens. A missing token or a non-numeric port prints the usage line, and a failed connect
	 * leaves the connected flag as it was.
	 */
	private void openConnection(String args) {
		String host = null;
		int port = 0;
		String pass = null;
		boolean ok = true;

		try {
			StringTokenizer st = new StringTokenizer(args);
			host = st.nextToken();
			port = Integer.parseInt(st.nextToken());
			pass = st.nextToken();
		}
		catch (Exception ex) {
			ok = false;
		}

		if (ok) {
			try {
				connect(host, port, pass);

				theHost = host;
				thePort = port;
				theConnectedFlag = true;
			}
			catch (Exception ex) {
				System.out.println("couldn't connect to : " + host + " " + port + " err: " + ex);
			}
		}
		else
			System.out.println("Usage: open host port password");
	}

	private void closeConnection() {
		theConnectedFlag = false;
	}

	/**
	 * cmdCode is never null here, because run dispatches only words found in reqMnemonics, and all
	 * eight of its constants have a case below.
	 */
	private void executeExternalCommand(String cmd, String args) {
		try {
			
			JDPRequests cmdCode = reqMnemonics.get(cmd);
			StringList result;

			switch (cmdCode) {
				case REQ_SHUT_DEM:
					result = connector.shutdownDaemon(args);
					// The flag is cleared whatever the reply says, so mnemonics show only help
					// until the next open.
					closeConnection();
					printSimpleResult(result);
					break;
				case REQ_SHUT_SERV:
					result = connector.shutdownServer(args);
					printSimpleResult(result);
					break;
				case REQ_GET_LIST:
					result = connector.getListServers();
					printListServers(result);
					break;
				case REQ_SET_PROP:
					String prop = "";
					String val = "";
					// The text is split at the first '=': "MaxThreads=10" sends "MaxThreads" and
					// "10", "a=b=c" sends "a" and "b=c", and text with no '=' sends two empty
					// strings.
					int idx = args.indexOf("=");
					if (idx != -1) {
						prop = args.substring(0, idx);
						val = args.substring(idx+1);
					}
					result = connector.setDaemonProperty(prop, val);
					printSimpleResult(result);
					break;
				case REQ_GET_INFO:
					result = connector.getServerInfo(args);
					printServerInfo(result);
					break;
				case REQ_ENB_DEM:
					result = connector.enableDaemon();
					printSimpleResult(result);
					break;
				case REQ_DIS_DEM:
					result = connector.disableDaemon();
					printSimpleResult(result);
					break;
				case REQ_GET_PROP:
					Properties r = connector.getDaemonProperties();
					printGetProp(r);
					break;
			}
			System.out.println();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void printResult(StringList sl) {
		while (sl.hasMoreElements())
			System.out.println(sl.getNext());
	}

	private void displayHelp() {
		System.out.println("List of commands for JavaDaemonConsole:\n");

		for (int i = 0; i < internalCmds.length; i++)
			System.out.println(formatMnemonic(internalCmds[i][0]) + internalCmds[i][1]);

		if (theConnectedFlag) printHelp();
		System.out.println();
	}

	public void printHelp() {
		String mne;
		JDPRequests req;

		// reqMnemonics is a HashMap, so the order of the help lines is not defined.
		for (String key : reqMnemonics.keySet()) {
			mne = formatMnemonic(key);
			req = reqMnemonics.get(key);
			System.out.println(mne + reqInfo.get(req));
		}
	}

	/**
	 * Pads with spaces to 20 characters, so "help" gets 16 spaces; longer names are returned
	 * unchanged.
	 */
	private static String formatMnemonic(String mne) {
		int n, i;

		n = 20 - mne.length();
		for (i = 0; i < n; i++)
			mne += " ";
		return mne;
	}

	/**
	 * Prints the last element when the list has at least two, and "No reply" for null, empty or
	 * one-element lists.
	 */
	private void printSimpleResult(StringList result) {
		String s;
		s = "No reply";
		if (result != null) {
			int i = result.size() - 1;
			if (i > 0) s = (String)result.get(i);
		}

		System.out.println(s);
	}

	/**
	 * The element returned by getFirst, the daemon status in the handler's layout, is not printed,
	 * and the next one is parsed as the server count. Lines are printed until the sentinel or
	 * null, and each marker line starts a new numbered server.
	 */
	private void printListServers(StringList result) {
		if (successfulRequest(result)) {
			String s;
			result.getFirst();
			s = result.getNext();
			int nrServ = Integer.parseInt(s);
			print("Nr_serv: " + nrServ);
			int i = 0;
			while (true) {
				s = result.getNext();
				if (s == null || s.equals("End of Servers")) break;
				else if (s.equals("-- listing properties --")) {
					i++;
					print("\nServer: " + i);
				}
				else
					print(s);
			}
		}
		else {
			print(getResultMessage(result));
		}
	}

	/**
	 * Reads four positional fields: type, state, connection count and time until shutdown. Each
	 * may be "key=value" and passes through getIntValue, and a shutdown value of -1 prints "No
	 * Shutdown planned".
	 */
	private void printServerInfo(StringList result) {
		if (successfulRequest(result)) {
			int nr, nrConn;
			String serverType, serverState, timeShut;

			String value;

			value = (String)result.get(0);
			nr = getIntValue(value);
			serverType = ServerTypeEnum.fromInt(nr).getDescription();
			value = (String)result.get(1);
			nr = getIntValue(value);
			serverState = ServerStateEnum.fromInt(nr).getDescription();
			value = (String)result.get(2);
			nrConn = getIntValue(value);

			value = (String)result.get(3);
			nr = getIntValue(value);
			timeShut = (nr == -1) ? "No Shutdown planned" : String.valueOf(nr);

			print("Server Type: " + serverType);
			print("Server State: " + serverState);
			print("Number of Connections: " + nrConn);
			print("Time until shutdown: " + timeShut);
		}
		else
			print(getResultMessage(result));
	}

	/**
	 * A null map is taken to mean that the connector could not fetch the properties.
	 */
	private void printGetProp(Properties result) {
		if (result != null) {
			Enumeration<?> it = result.keys();
			String key;

			while (it.hasMoreElements()) {
				key = (String)it.nextElement();
				print(key +"="+ result.get(key));
			}
		}
		else
			print("Could not retrive the properties");
	}

	private static void print(Object o) {
		System.out.println(o);
	}

	/*
	 *
	 * Static Methods
	 */

	public static boolean successfulRequest(StringList result) {
		boolean ok = false;
		String s;

		if (result != null) {
			int i = result.size() - 2;
			if (i > 0) {

				s = (String)result.get(i);
				ok = s.equals("0");
			}
		}
		return ok;
	}

	/**
	 * The same rule as printSimpleResult: the last element if there are at least two, otherwise
	 * "No reply".
	 */
	public static String getResultMessage(StringList result) {
		String s;
		s = "No reply";
		if (result != null) {
			int i = result.size() - 1;
			if (i > 0) s = (String)result.get(i);
		}

		return s;
	}

	/**
	 * Parses the text after the first '=', or the whole string when there is none, because indexOf
	 * then returns -1: "Port=42" gives 42, and any unparsable or null input gives 0.
	 */
	public static int getIntValue(String value) {
		int nr = 0;
		try {
			int idx = value.indexOf("=");
			value = value.substring(idx+1);
			nr = Integer.parseInt(value);
		}
		catch (Exception ex) {}
		return nr;
	}

	/**
	 * A non-numeric port is caught below and reported as "Couldn't connect to daemon".
	 */
	public static void main(String[] arg) {
		if (arg.length < 3) {
			System.out.println("Usage: java JavaConsole host port password");
			System.exit(1);
		}

		try {
			int port = Integer.parseInt(arg[1]);
			new JavaDaemonConsole(arg[0], port, arg[2]).run();
		}
		catch (Exception ex) {
			System.out.println("Couldn't connect to daemon");
		}
	}
	
	static {

		// Only these eight words reach executeExternalCommand, each matching one case of its
		// switch.
		reqMnemonics.put("shutdem",  JDPRequests.REQ_SHUT_DEM);
		reqMnemonics.put("setprop",  JDPRequests.REQ_SET_PROP);
		reqMnemonics.put("shutserv", JDPRequests.REQ_SHUT_SERV);
		reqMnemonics.put("getinfo",  JDPRequests.REQ_GET_INFO);
		reqMnemonics.put("disdem", JDPRequests.REQ_DIS_DEM);
		reqMnemonics.put("enbdem", JDPRequests.REQ_ENB_DEM);
		reqMnemonics.put("getprop",  JDPRequests.REQ_GET_PROP);
		reqMnemonics.put("getlist",  JDPRequests.REQ_GET_LIST);

		// Holds the help text for the same eight constants, looked up by printHelp.
		reqInfo = new HashMap<JDPRequests, String>();
		
		reqInfo.put(JDPRequests.REQ_SHUT_DEM,  "Shutdown daemon request:\n\t\t\tshutdem AXALANTShutdown|AXALANTStayalive\n");
		reqInfo.put(JDPRequests.REQ_SET_PROP,  "Set daemon property request:\n\t\t\tsetprop {[Port=port] [StartCmd=cmd]\n\t\t\t[Mapping=class] [MaxThreads=nr] [Timeout_SD]\n\t\t\t[Timeout_DC=nr] [AdminPwd=pwd] [ControlFreq=nr]}\n");
		reqInfo.put(JDPRequests.REQ_SHUT_SERV, "Shutdown single CADIM server request:\n\t\t\tshutserv sessionID\n");
		reqInfo.put(JDPRequests.REQ_GET_INFO,  "Get CADIM server info request:\n\t\t\tgetinfo sessionID\n");
		reqInfo.put(JDPRequests.REQ_DIS_DEM, "Disable daemon request\n");
		reqInfo.put(JDPRequests.REQ_ENB_DEM, "Enable daemon request\n");
		reqInfo.put(JDPRequests.REQ_GET_PROP,  "Get daemon property request\n");
		reqInfo.put(JDPRequests.REQ_GET_LIST,  "Get list of all CADIM servers request\n");
	}
	
	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {
		return "$Id: JavaDaemonConsole.java,v 34.4 2007/03/05 16:25:14 brg Exp $";
	}
}
