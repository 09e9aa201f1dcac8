package com.jalvono.eci.daemon;

import com.jalvono.eci.DecodingFailedException;
import com.jalvono.eci.EciCon;
import com.jalvono.eci.EciEncode;
import com.jalvono.share.callable.CallableLoader;
import com.jalvono.share.callable.CallableManager;
import com.jalvono.share.callable.DefaultCallableManager;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible for the handling of a connection.
 * It is initiated in {@link EciDaemon} with an established socket connection.
 */
class EciDaemonThread implements Runnable
{
	   // --- THE STATIC VARIABLES ---
   private static final AtomicInteger theInstanceCount = new AtomicInteger();

	   // --- THE MEMBERS ---
	   /**
	    * save the given parameter of the constructor
	    */
private Socket theClientSocket;

	   /**
	    *  Save current connection's client host name
	    */
private String theClientHostName;

private EciDaemon daemon;

	   /**
	    * If this is true the running daemon is going to terminate
	    */
private static boolean daemonShuttingDown = false;
private boolean adminOnly;
/**
 * Once set, this set replaces the adminOnly rule: only the requests added through allowRequest are
 * accepted.
 */
private HashSet<JDPRequests> allowedRequests;

	   /**
	    * Package in which the request handlers are looked up.
	    */
	static final String PACKAGE = "com.jalvono.eci.daemon";

	   /**
	    * Handler for daemon requests
	    */
private static CallableManager<StringList> callManager;


	   // --- PUBLIC METHODS ---

	   // The constructor is only used in the same package
	   /**
	    * create an Instance of DaemonThread
	    * @param whichDaemon The daemon to which this request belongs
	    * @param clientConnection the established connection
	    */
	   EciDaemonThread(EciDaemon whichDaemon, Socket clientConnection)
	   {
	      // Not admin-only, so every request is accepted until allowRequest is called.
	      this(whichDaemon, clientConnection, false);
      }
      
	   EciDaemonThread(
	      EciDaemon whichDaemon, Socket clientConnection, boolean adminOnly)
	   {
	      daemon = whichDaemon;

	         // Save initialization parameter
	      theClientSocket = clientConnection;
	      this.adminOnly = adminOnly;

	         // Ensure that there is a callable manager
	      synchronized (EciDaemonThread.class)
	      {
	         // The manager is shared by all connection threads; the class lock makes sure only the
	         // first constructor creates it.
	         if (callManager == null)
	         {
	            trcMsg("Starting the callable manager\n");
	            callManager = new DefaultCallableManager();
	            callManager.setCallableLoader(new CallableLoader(PACKAGE));            
	         }
	      }
		}

		/**
		 * Allow a specific request on this thread.
		 * 
		 * @param request request to allow
		 */
		void allowRequest(JDPRequests request)
		{
			// The first call switches this thread from the adminOnly rule to an explicit list.
			if (allowedRequests == null)
			{
				allowedRequests = new HashSet<JDPRequests>();
			}
			allowedRequests.add(request);
		}
		
		/**
		 * Check if a specific requests is allowed to be executed on this request thread.
		 * 
		 * @param request request to check
		 * @return true if the request is allowed on this thread
		 */
		boolean isRequestAllowed(JDPRequests request) 
		{
			// With no list, a normal thread accepts everything and an admin-only thread accepts
			// only admin requests.
			return allowedRequests != null ? allowedRequests.contains(request) :
				!adminOnly || request.isAdminRequest();
		}

	   /*====================
	   //
	   //--- run ---
	   //-------------------------------------------------*/
	   /**
	    * Reads a single request from the client socket, handles it and
	    * sends the reply back to the client.
	    */
	public void run()
	{
		   // Add a name and priority to the thread.
		Thread.currentThread().setName("EciDaemonThread-" + theInstanceCount.incrementAndGet());
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

		// Taking the socket clears the field, so a second run() on the same instance finds null
		// and returns here without calling removeRequestThread.
		Socket activSock = takeClientSocket();

		if (activSock == null)
		{
			trcMsg("Socket has been taken, doing nothing\n");
			return;
		}

		String daemonEnc = "8859_1";
		BufferedReader inStream = null;
		PrintWriter outStream = null;
		StringList result = null;
                String dataEnc;

                // The request line is read and the reply written in EciCon's default encoding.
                daemonEnc = dataEnc = EciCon.getDefaultEncoding();
		
		try
		{
			theClientHostName = activSock.getInetAddress().getHostAddress();

			infoMsg("Request from " + theClientHostName);
			try
			{
				// Both defaults are 60000 ms; a read that waits longer fails with a
				// SocketTimeoutException, which takes the IOException path below.
				int timeout = daemon.getTimeoutProperty(
					DaemonPropertyEnum.TOUT_DC, 60000, 60000);
				activSock.setSoTimeout(timeout);
			}
			catch (NumberFormatException e)
			{
				// A bad property value is only logged; the socket keeps the timeout it already
				// had.
				errMsg(e.toString() + "\n");
			}

			inStream
				= new BufferedReader(
					new InputStreamReader(activSock.getInputStream(), daemonEnc));

			      // Read request line
			try
			{
				// Only one request line is served per connection; at end of stream this is null,
				// which handleRequest turns into a bad-format error.
				String message = inStream.readLine();

				// If the daemon is shutting down, do not handle any further
				// requests, just send back an error.
				if (daemonShuttingDown)
				{
					result
						= AbstractHandler.buildErrorResult(DaemonConstants.ERR_UNKNOWN,
							"Daemon is shutting down");
				}
				else
				{
					result = handleRequest(message);
				}

				try
				{
					// Closing this writer flushes the reply and also closes the socket's output
					// stream, which closes the socket.
					outStream = new PrintWriter(
						new OutputStreamWriter(activSock.getOutputStream(),
						dataEnc), true);
					int n = result.size();
					for (int i = 0; i < n; ++i)
					{
						outStream.println((String)result.get(i));
					}
					outStream.close();
				}
				catch (Throwable t)
				{
					// A failed reply is only logged; the thread still closes its streams and
					// deregisters.
					errMsg("Could not send reply to client: " + t + "\n");
				}
			}
			catch (IOException e)
			{
				errMsg("Error: can't get request string from client!\n");

				result = AbstractHandler.buildErrorResult(DaemonConstants.ERR_IPC_NO_COMMAND,
					"Error: can't get request string from client");
			}
			try
			{inStream.close();} catch(Throwable t) {}
			try
			{activSock.close();} catch(Throwable t) {}
		}
		catch (Exception e)
		{
			// Catches failures while opening the streams, so removeRequestThread below is still
			// reached.
			errMsg(e.getMessage());
		}

		infoMsg("Thread terminating\n");

		daemon.removeRequestThread(this);
	}

	   /*====================
	   //
	   //--- handleRequest ---
	   //-------------------------------------------------*/
	   /**
	    * Get information from the request.
	    * Create the DaemonHash and handle subject String.
	    * Each subject is related to a request and is used, to create
	    * a new object responsible for the handling of this request.
	    * @param request Request string comming from the client
	    * @return Reply for the client
	    */
	public StringList handleRequest(String request)
	{
		StringList result = null;
		String req;
		int idx;

		// Expected form "<protocol> <body>", e.g. "P 5 x" gives protocol "P" and body "5 x".
		idx = request != null ? request.indexOf(" ") : -1; // null: the client sent no line
		if (idx != -1)
		{
			String protocol = request.substring(0, idx);
			req = request.substring(idx + 1).trim();

			DaemonHash hash = null;
			try
			{
				// Version 1.0 bodies are always URL-decoded as 8859_1; version 1.1 names its own
				// encoding.
				if (protocol.equals(DaemonVerEnum.JDP1_0.getString()))
				{
					hash = buildHashContent10(req, "8859_1");
				}
				else if (protocol.equals(DaemonVerEnum.JDP1_1.getString()))
				{
					hash = buildHashContent11(req);
				}
				else
				{
					errMsg("handleRequest: protocol unknown: " + protocol);
					throw new EciDaemonRunException(
						"Error: unknown protocol", DaemonConstants.ERR_IPC_UNKNOWN_PROTOCOL);
				}

				/*  Add hostname of client to hashtable */
				String	propName = AxalantPropTypeEnum.STARTED_FROM.getString();
				// Stored as "name=host", replacing any entry of that name the client sent.
				hash.put(propName,
					propName + "=" + theClientHostName);

				result = handleRequest(hash);
			}
			catch (EciDaemonRunException ex)
			{
				errMsg(ex.getMessage());
				result
					= AbstractHandler.buildErrorResult(
						ex.getErrorCode(), ex.getMessage());
			}
			catch (Exception ex)
			{
				// Any other failure becomes a generic error reply carrying the exception message.
				errMsg(ex.getMessage());
				result = AbstractHandler.buildErrorResult(ex.getMessage());
			}
		}
		else
		{
			errMsg("Index space -1\n");
			result = AbstractHandler.buildErrorResult(
				DaemonConstants.ERR_IPC_BAD_COMMAND, "Error: bad format of request string");
		}

		return result;
	}

	/**
	* This method handles all requests, that use the daemon with
	* version 1.0, given as a <code>String</code>.
	* The <code>String</code> will be transmitted to a hashtable,
	* so it's handled in a universal way.
	* @param request A request from the client
	* @param encoding code character set
	* @return Hashtable containing the transmitted information
	* @throws EciDaemonRunException if anything went wrong
	* @see #handleRequest(HashMap)
	*/
	DaemonHash buildHashContent10(String request, String encoding)
		throws EciDaemonRunException
	{
		int idx;
		String cmd;
		String args;

		// The body is "<request number> <args>"; with no space the args are empty.
		idx = request.indexOf(" ");
		if (idx != -1)
		{
			cmd = request.substring(0, idx);
			args = request.substring(idx + 1).trim();
		}
		else
		{
			cmd = request;
			args = "";
		}
		infoMsg("Request nr: " + cmd);

		/* This hashtable contains the content (type and data) of the
		   delivered request */
		DaemonHash hash = null;
		EciDaemonRunException err = null;
		StringTokenizer st;
		try
		{
			st = null;

			JDPRequests cmdCode = null;
			try
			{
				/* If this request is not one of JDPRequests.REQ_* */
				cmdCode = JDPRequests.fromInt(Integer.parseInt(cmd));
			}
			catch (NoSuchElementException e)
			{
				err = new EciDaemonRunException("Error: Unknown request",
					DaemonConstants.ERR_IPC_UNKNOWN_REQUEST);
				errMsg(err.getMessage());
				throw err;
			}

			/* If this request is not allowed on this port */
			if (!isRequestAllowed(cmdCode))
			{
				err = new EciDaemonRunException(
					"Error: Request not allowed on this port",
					DaemonConstants.ERR_REQUEST_NOT_ALLOWED);
				errMsg(err.getMessage());
				throw err;
			}

			hash = new DaemonHash();
			/* For all different requests, the role (subject) is set.
			   In every case the response will be generated in
			   the same way, so no differentiation here. */
			hash.put("subject", cmdCode.getDescription());

			/* First in or out of service */
			if (!daemon.isActive())
			{
				// While inactive only assign requests are refused; admin requests such as enabling
				// still pass.
				if ((cmdCode == JDPRequests.REQ_ASSIGN_NEW)
						|| (cmdCode == JDPRequests.REQ_ASSIGN_EX))
				{
					    // Just send back a "Sorry, daemon not active" message
					cmdCode = JDPRequests.REQ_INTERN1;
				}
			}

			switch (cmdCode)
			{
				case REQ_ASSIGN_NEW :
				{
					/* Scan cmdline */
					st = new StringTokenizer(args, "&");
					String value;
						/* The keys are negative indexes (-1, -2, ...),
						   to be able to distinguish between key="3" and
						   value "3". */
					int i = -1;
					while (st.hasMoreTokens())
					{
						value = URLDecoder.decode(st.nextToken(), encoding);
						hash.put(String.valueOf(i), value);
						i--;
					}
					break;
				}
				case REQ_ASSIGN_EX :
				{
					hash.put("sessionID", URLDecoder.decode(args, encoding));
					break;
				}
				case REQ_INTERN1 :
				{
					// Collected here and thrown after the switch.
					err = new EciDaemonRunException("Sorry, daemon not active",
						DaemonConstants.ERR_DAEMON_DISABLED);
					break;
				}
				case REQ_INTERN2 :
				{
					break;
				}
				case REQ_REGISTER :
				{
					/* Scan cmdline ("sessionID&port") */
					st = new StringTokenizer(args, "&");
					// A missing second token throws NoSuchElementException, reported as a bad
					// command; extra tokens are ignored.
					try
					{
						String sessionID
							= URLDecoder.decode(st.nextToken(), encoding);
						String port
							= URLDecoder.decode(st.nextToken(), encoding);
						hash.put("sessionID", sessionID);
						hash.put("port", port);
					}
					catch (Exception ex)
					{
						err = new EciDaemonRunException(
							"Error: bad format of request string", DaemonConstants.ERR_IPC_BAD_COMMAND);
					}
					break;
				}
				case REQ_DIS_DEM :
				case REQ_ENB_DEM :
				case REQ_GET_PROP :
				case REQ_GET_PROP2 :
				case REQ_GET_LIST :
				{
					// The whole argument string, including any '&', is taken as the password.
					hash.put("password", URLDecoder.decode(args, encoding));
					break;
				}
				case REQ_SHUT_SERV :
				case REQ_GET_INFO :
				{
					/* Scan cmdline ("password&session_id") */
					st = new StringTokenizer(args, "&");
					try
					{
						String pass
							= URLDecoder.decode(st.nextToken(), encoding);
						String sessionID
							= URLDecoder.decode(st.nextToken(), encoding);
						hash.put("password", pass);
						hash.put("sessionID", sessionID);
					}
					catch (Exception ex)
					{
						err = new EciDaemonRunException(
							"Error: bad format of request string", DaemonConstants.ERR_IPC_BAD_COMMAND);
					}
					break;
				}
				case REQ_SET_PROP :
				{
					/* Scan cmdline ("password&property_name=property_value") */
					st = new StringTokenizer(args, "&");
					try
					{
						String pass
							= URLDecoder.decode(st.nextToken(), encoding);
						// Only text up to the next '=' is used: "pw&N=a=b" gives value "a", and
						// "pw&N=" fails for lack of a value token.
						st = new StringTokenizer(st.nextToken(), "=");
						String key = URLDecoder.decode(st.nextToken(), encoding);
						String value
							= URLDecoder.decode(st.nextToken(), encoding);
						hash.put("password", pass);
						hash.put("key", key);
						hash.put("value", value);
					}
					catch (Exception ex)
					{
						err = new EciDaemonRunException(
							"Error: bad format of request string", DaemonConstants.ERR_IPC_BAD_COMMAND);
					}
					break;
				}
				case REQ_SHUT_DEM :
				{
					/* Maybe command-line is
						"Administration-Password&<AXALANTShutdown|AXALANTStayalive>"
					   Here now we distinguish both possibilities. If no second
					   token is available, take default value "AXALANTStayalive" */
					idx = args.indexOf("&");
					String pass = args;
					String cadimcmd = "AXALANTStayalive";
					if (idx != -1)
					{
						/* Second parameter needed */
						String s = args.substring(idx + 1);
						if (s.equals("AXALANTShutdown"))
						{
							cadimcmd = "AXALANTShutdown";
						}
						pass = args.substring(0, idx);
					}
					hash.put("password", URLDecoder.decode(pass, encoding));
					hash.put("cadimcmd", cadimcmd);
					break;
				}
				default :
				{
					err
						= new EciDaemonRunException(
							"Error: request type doesn't exist",
							DaemonConstants.ERR_IPC_UNKNOWN_REQUEST);
					break;
				}
			}
		}
		catch (NumberFormatException ex)
		{
			err
				= new EciDaemonRunException(
					"Error: bad format of request string", DaemonConstants.ERR_IPC_BAD_COMMAND);
		}
		catch (UnsupportedEncodingException ex)
		{
			err
				= new EciDaemonRunException(
					"Error: Unsupported encoding in request string", DaemonConstants.ERR_IPC_BAD_COMMAND);
		}

		// Every error collected above leaves through this single throw.
		if (err != null)
		{
			errMsg(err.getMessage());
			throw err;
		}

		return hash;
	}

	   /*====================
	   //
	   //--- buildHashContent11 ---
	   //-------------------------------------------------*/
	   /**
	    * This method handles all requests, that use the daemon with
	    * version 1.1, given as a <code>String</code>.
	    * The <code>String</code> will be transmitted to a hashtable,
	    * so it's handled in a universal way.
	    * @param request A request from the client
	    * @return Hashtable containing the transmitted information
	    * @throws EciDaemonRunException if anything went wrong
	    * @see #handleRequest(HashMap)
	    */
	DaemonHash buildHashContent11(String request)
		throws EciDaemonRunException
	{
		// Expected form "<encoding> <payload>"; a missing token ends in the generic bad-format
		// catch, and a third token is ignored.
		StringTokenizer st = new StringTokenizer(request);
		String encoding = null;

		try
		{
			encoding = st.nextToken();
			request = st.nextToken();

			/* Convert body to usual "begin-base64 ..." string */
			request = "begin-base64" + request;

			// Decode the body
			request = EciEncode.eci_uudecToString(request, encoding, "begin-base64");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new EciDaemonRunException(
                                "Error: Unsupported encoding name " +
                                "'" + encoding + "'", DaemonConstants.ERR_IPC_BAD_COMMAND);
		}
		catch (DecodingFailedException e)
		{
			throw new EciDaemonRunException(
				"Error: Invalid message body", DaemonConstants.ERR_IPC_BAD_COMMAND);
		}
		catch (Exception e)
		{
			throw new EciDaemonRunException(
				"Error: bad format of request string", DaemonConstants.ERR_IPC_BAD_COMMAND);
		}

		// The decoded text is parsed as a 1.0 request, URL-decoded with the client's encoding.
		return buildHashContent10(request, encoding);
	}

	   /*====================
	   //
	   //--- handleRequest ---
	   //-------------------------------------------------*/
	   /**
	    * This method is responsible for handling the requests given
	    * via the stream.
	    * These requests are handled in an universal way.
	    * @param hashContent Parameters of transmitted request.
	    * @return Answer in text for the client.
	    */
	StringList handleRequest(HashMap<String, String> hashContent)
	{
		StringList result = null;

		// A hash from handleRequest(String) is a DaemonHash, so its toString masks passwords in
		// this dump.
		if (isDebugged())
		{
			dbgMsg("Daemon hash content: " + hashContent + "\n");
		}

		if (hashContent.containsKey("subject"))
		{
			String subject = hashContent.get("subject");
			result = callManager.call(daemon, subject, hashContent);
			// A null result from the manager is reported as a bad command.
			if (result == null)
			{
				result
					= AbstractHandler.buildErrorResult(
						DaemonConstants.ERR_IPC_BAD_COMMAND, "Error: bad format of request string");
			}
		}
		else
		{
			errMsg("No subject");
			result
				= AbstractHandler.buildErrorResult(
					DaemonConstants.ERR_IPC_BAD_COMMAND, "Error: bad format of request string");
		}

		return result;
	}

		// ------------------
		// --- Getters ---
		// ------------------

	   /**
	    * Sets whether the daemon is being shut down
	    */
	static void setDaemonShuttingDown(boolean shutdownFlag)
	{
		// Static, so the flag applies to the next check in every connection thread.
		daemonShuttingDown = shutdownFlag;
	}

	   /**
	    * Returns whether this thread serves administration requests only.
	    * @return true if this is an admin-only handler.
	    */
	boolean isAdminHandler()
	{
		return adminOnly;
	}

	   /**
	    * Returns the daemon for which this thread is started
	    */
	EciDaemon getDaemon()
	{
		return daemon;
	}

	   /**
	    * Uses synchronize to access the socket connection with the client
	    * @return Socket with which a connection to the client is established.
	    */
	synchronized Socket takeClientSocket()
	{
		Socket socket = theClientSocket;
		theClientSocket = null;
		return socket;
	}

	   /**
	    * Internal class to hold the hash contents as stringmap.
	    * Passwords are replaced by stars when this hash is logged.
	    */
	class DaemonHash extends HashMap<String, String>
	{
		public String toString()
		{
			Iterator<String> keys = keySet().iterator();

			String s = "DH: {";
			while (keys.hasNext())
			{
				String key = keys.next();
				String value;
				// Keys named "password" in any case are masked; a value containing upper-case
				// "PASSWORD" is replaced as a whole, e.g. "PASSWORD=x" becomes "PASSWORD=*****".
				if (key.toLowerCase().equals("password"))
				{
					value = "*****"; /* Replace passwords */
				}
				else
				{
					value = get(key);
					if (value.indexOf("PASSWORD") != -1)
					{
						value = "PASSWORD=*****"; /* Replace passwords */
					}
				}
				s += key + "=" + value + " ";
			}
			s += "}";

			return s;
		}
	}

	   // --- private/protected Methods
	   // --------------------------------------------------------------------------

	   // --- Tracing methods -----------------------------------------------

	   /** the following methods write error tracefiles. */
	protected void fatalMsg(String msg)
	{
		Trace.fatalMsg(this, msg);
	}

	   /** the following methods write error tracefiles. */
	protected void errMsg(String msg)
	{
		Trace.errMsg(this, msg);
	}

	   /** the following methods write error tracefiles. */
	protected void warnMsg(String msg)
	{
		Trace.warnMsg(this, msg);
	}

	   /** the following methods write error tracefiles. */
	protected void infoMsg(String msg)
	{
		Trace.infoMsg(this, msg);
	}

	   /** the following methods write error tracefiles. */
	protected void trcMsg(String msg)
	{
		Trace.trcMsg(this, msg);
	}

	   /** the following methods write error tracefiles. */
	protected void dbgMsg(String msg)
	{
		Trace.dbgMsg(this, msg);
	}

	   /** entering the given method. */
	protected void enter(String method, String params)
	{
		Trace.enter(this, method, params);
	}

	   /** leaving the given method (successfull or not). */
	protected void leave(String method, String msg)
	{
		Trace.leave(this, method, msg);
	}

	   /** leaving the given method (successfull or not). */
	protected void leave(String method, Exception e)
	{
		Trace.leave(this, method, e);
	}

	   /** feedback, if this class is trace-enabled. */
	protected boolean isTraced()
	{
		return Trace.isTraced(this);
	}

	   /** feedback, if this class is debug-enabled. */
	protected boolean isDebugged()
	{
		return Trace.isDebugged(this);
	}

	   /**
	    * the RCS-id
	    * @return the RCS-id, including revision and date
	    */
	public String getRCSId()
	{
		return getClassRCSId();
	}

	   /**
	    * the RCS-id
	    * @return the RCS-id, including revision and date
	    */
	public static String getClassRCSId()
	{
		return "$Id: EciDaemonThread.java,v 34.10 2007/03/05 16:25:14 devuser Exp $";
	}
}
