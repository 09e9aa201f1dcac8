package com.jalvono.eci;

import com.jalvono.share.concurrent.PooledExecutor;
import com.jalvono.share.lang.InterruptableThread;
import com.jalvono.share.trace.Trace;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The EciServer class implements the core logic for accepting an ECI connection from a
 * client and to work on calls from that client thereafter.
 * <p>
 * The connection management is as follows:
 * <ul>
 * <li> EciServerConnection objects represent server-side clients
 * <li> These objects have an authenticated flag
 * <li> Objects are managed in an internal table using their connection ID
 * </ul>
 */
public class EciServer extends InterruptableThread
{
	/**
	 * Usual default connection delay in milliseconds
	 */
	public static final int DEFAULT_CONNECTION_DELAY = 100;
	/**
	 * Maximum allow value for the connection delay.
	 */
	public static final int MAX_CONNECTION_DELAY = 1000;
	/**
	 * Minimum connection delay.
	 */
	public static final int MIN_CONNECTION_DELAY = 0;
	/**
	 * The socket used for listening with the ECIServer.
	 */
	private ServerSocket theSocket;
	private EciConParams theParams;
	private EciCallableManager theCallManager;

	// Map containing all attached threads to an ID string
	private Map<String, WeakReference<EciServerConnection>> theMap;

	// List of listeners on that thread
	private Vector<EciServerListener> theListeners;

	// Enabled flag
	private boolean theEnabledFlag = true;

	// Delay in milliseconds
	private int theDelay = DEFAULT_CONNECTION_DELAY;

	private int thePort;

	private Object theContext;

	// Allows hosts. If the vector is empty, we allow all hosts which are
	// not denied
	private Vector<InetAddress> theAllowsHosts = new Vector<InetAddress>();

	// Denied hosts. The vector containing hosts that cannot connect.
	private Vector<InetAddress> theDeniedHosts = new Vector<InetAddress>();

	private EciCallbackListener theCallbackListener;
	
	private PooledExecutor theExecutor;
    
	/**
	 * Connection iterator class. Used as a return value for a call for all
	 * connections.
	 */
	public class ConnectionIterator implements Iterator<EciServerConnection>
	{

		private Iterator<EciServerConnection> it;
		private int theSize;

		/**
		 * Package constructor for iterator.
		 * 
		 * @param c
		 *            A collection of connections to iterate on
		 */
		ConnectionIterator(Collection<EciServerConnection> c)
		{
			it = c.iterator();
			// The size is fixed when the iterator is created and does not follow later changes.
			theSize = c.size();
		}

		/**
		 * Return the number of connections to iterate over.
		 */
		public int size()
		{
			return theSize;
		}

		/**
		 * hasNext() method to be used to loop over all connections.
		 */
		public boolean hasNext()
		{
			return it.hasNext();
		}

		/**
		 * next() method to return the next connection, which is an
		 * EciServerConnection object.
		 */
		public EciServerConnection next()
		{
			return it.next();
		}

		/**
		 * Strongly-typed next() method to return the next connection, which is
		 * an EciServerConnection object.
		 */
		public EciServerConnection nextConnection()
		{
			return it.next();
		}

		/**
		 * Remove is not supported.
		 * 
		 * @throws UnsupportedOperationException
		 */
		public void remove()
		{
			throw new UnsupportedOperationException("Not supported");
		}

	}


	/**
	 * This special IPC server runnable class is used to manage server
	 * connections. On close, it removes itself from the server's map and
	 * notifies the server listeners.
	 */
	private class EciServerRunnable extends IpcServerRunnable
	{
	    /**
		 * Constructor throws exceptions: Sockets may throw exceptions anyway,
		 * and the SecurityException may be thrown when trying to get the host,
		 * host address or port number.
		 */
		EciServerRunnable(EciConParams params, Socket socket, EciCallableManager callManager)
				throws IOException, SecurityException
		{
			super(params, socket, callManager);
		}

		/**
		 * Close method. Removes in addition the server thread from the map.
		 * The thread is detached.
		 */
		@Override
		public void close()
		{
			try
			{
				// If closing fails, the error is logged, and the map removal and detached event
				// still run.
				super.close();
			}
			catch (IOException e)
			{
				EciServer.this.errMsg("Caught " + e + " while closing thread\n");
				Trace.printStackTrace(EciServer.this, e);
			}
			EciServer.this.trcMsg("Removing thread with ID " + getConnectionId() + " from the map\n");
			EciServer.this.theMap.remove(this.getConnectionId());
			EciServer.this.fireDetached(this);
		}
	}

	/**
	 * Constructs a server attaching to the port provided in the resource attribute
	 * of the ECI connection parameters. The host is ignored.
	 * 
	 * @param params
	 *            The ECI connection parameters
	 * @throws NumberFormatException
	 *             if the port is invalid
	 * @throws IOException
	 *             if there is a problem opening socket
	 */
	public EciServer(EciConParams params) throws NumberFormatException,
			IOException
	{
	    this(params, new DefaultEciCallableManager());
	}

    
	/**
	 * Constructs a server attaching to the port provided in the resource attribute
	 * of the ECI connection parameters. The host is ignored.
	 * 
	 * @param params	The ECI connection parameters
	 * @param callManager	A callable manager to provide calls
	 * @throws NumberFormatException
	 *             if the port is invalid
	 * @throws IOException
	 *             if there is a problem opening socket
	 */
	public EciServer(EciConParams params, EciCallableManager callManager) throws NumberFormatException,
			IOException
	{
		enter(null, "params=" + params + ", callMan=" + callManager);
		theParams = params;
		theCallManager = callManager;
		// A non-numeric resource throws NumberFormatException before any socket is opened. With
		// port 0 the socket picks a free port: getPort() reports it, while thePort, and so
		// toString(), keeps 0.
		thePort = Integer.parseInt(params.getResource());
        theExecutor = new PooledExecutor();
	
		try
		{
			// Binding happens here, so a busy port fails the constructor rather than run().
			theSocket = new ServerSocket(thePort);
		}
		catch (IOException e)
		{
			errMsg("Could not listen on port " + thePort + "\n");
	        Trace.printStackTrace(this, e);
			throw e;
		}

		// Initialize a simple hash map of weak references which are
		// used to store the attached clients
		theMap = new ConcurrentHashMap<String, WeakReference<EciServerConnection>>();
		theListeners = new Vector<EciServerListener>();
		leave(null, "");
	}


    /**
     * Set an EciCallbackListener that will be passed to all new server connections.
     * 
     * @param listener	The callback listener or null
     */
    public void setCallbackListener(EciCallbackListener listener)
    {
        theCallbackListener = listener;
		
	}


    /**
     * Return the currently set callback listener.
     *
     * @return The enabled callback listener or null
     */
    public EciCallbackListener getCallbackListener()
    {
    	return theCallbackListener;
    }


    /**
     * Set a new thread executor. 
     */
    public void setExecutor( PooledExecutor executor )
	{
		enter( "setExecutor", "executor=" + executor );
		
		// Rejected because run() and terminate() use the executor without a null check.
		if ( executor == null )
			throw new IllegalArgumentException( "Executor is null" );

		theExecutor = executor;
		leave( "setExecutor", "" );
	}


	/**
	 * Return the current thread executor.
	 */
	public PooledExecutor getExecutor()
	{
		return theExecutor;
	}


	/*********************************************************
	 * Thread main processing method
	 *********************************************************/

	/**
	 * The run method listens at the port and hands each incoming connection
	 * to the executor.
	 */
	@Override
	public void run()
	{
		enter("run", "");
		setName("EciServer");
		// The loop ends on interrupt, or when accept() throws IOException, as it does after
		// terminate() closes the socket.
		while (!isInterrupted())
		{
			try
			{
				trcMsg("Waiting for client\n");
				Socket clientSocket = theSocket.accept();

				try
				{
					// Check for deactivation setting. If disabled, then we
					// close the connection before any data is written to
					// the socket.
					if (!isEnabled())
					{
						trcMsg("Rejecting client request from " + clientSocket
								+ ", server is disabled\n");

						// When disabled, the socket is closed before any data is written to it.
						clientSocket.close();
						continue;
					}

					// Check for denied or not allowed hosts
					if (!isHostAllowed(clientSocket.getInetAddress()))
					{
						trcMsg("Rejecting client request from " + clientSocket
								+ ", host not allowed to connect\n");

						clientSocket.close();
						continue;
					}

					trcMsg("Accepting client request from " + clientSocket
							+ "\n");

					// Initialize the server and setup all additional data for
                    // connection management
                    EciServerRunnable server = new EciServerRunnable(theParams,
                            clientSocket, theCallManager);
					// Context and callback listener are set before the connection is mapped or
					// run, so it starts with them.
					server.setContext(theContext);
					server.setCallbackListener(theCallbackListener);

					// Add the thread to the map, and save the reference
					// object
					trcMsg("Adding thread with ID " + server.getConnectionId()
							+ " to the map\n");

					// The entry is added before the connection is handed to the executor. This
					// way, the removal in EciServerRunnable.close() always finds it. Entries hold
					// weak references, so the map does not keep a connection alive. Entries whose
					// referent is cleared are skipped by connections() but still counted by
					// toString().
					theMap.put(server.getConnectionId(), new WeakReference<EciServerConnection>(server));
					
					// Notify listeners
					fireAttached(server);

					// Run the connection in the executor's thread pool.
					theExecutor.execute( server );
					
					// Make a pause between connections
					if (theDelay > 0)
						sleep(theDelay);

				}
				catch (InterruptedException e)
				{
					// Only logged. The loop condition decides whether to stop.
					trcMsg("EciServer has been interrupted");
				}
				catch (Throwable t)
				{
					errMsg("Unable to start IPC thread: " + t + "\n");
			        Trace.printStackTrace(this, t);
					// A failed setup closes only this client socket, and the server keeps
					// accepting.
					try { clientSocket.close(); } catch (IOException ioe) { /* ignore */ }
				}
			}

			// Catch interruption and terminate
			catch (IOException e)
			{
				trcMsg("Terminating loop: " + e + "\n");
				// Marks the thread interrupted so the loop condition ends it.
				interrupt();
			}
		}

		// This may already be null if terminate() ran first.
		if (theSocket != null)
		{
			try
			{
				theSocket.close();
			}
			catch (Throwable t)
			{
				trcMsg("Caught " + t + " while closing server socket\n");
				Trace.printStackTrace(this, t);
			}
			theSocket = null;
		}

		leave("run", "");
	}

	/*********************************************************
	 * Public methods for the server thread
	 *********************************************************/

	/**
	 * This method sets the enabled flag of the server.
	 */
	public void setEnabled(boolean enabled)
	{
		enter("setEnabled", "enabled=" + enabled);

		theEnabledFlag = enabled;

		leave("setEnabled", "");
	}

	/**
	 * Test for the enabled flag of this server.
	 */
	public boolean isEnabled()
	{
		return theEnabledFlag;
	}

	/**
	 * This method sets the number of milliseconds to wait after a new
	 * connection is accepted. This defaults to 100 milliseconds.
	 */
	public void setConnectionDelay(int delay) throws IllegalArgumentException
	{
		enter("setConnectionDelay", "delay=" + delay);

		// The accepted range is 0 to 1000 ms inclusive. 0 skips the pause after each accepted
		// connection.
		if (delay < MIN_CONNECTION_DELAY || delay > MAX_CONNECTION_DELAY)
			throw new IllegalArgumentException("Illegal connection delay "
					+ delay + "\n");

		theDelay = delay;

		leave("setConnectionDelay", "");
	}

	/**
	 * Method for optional access to the call manager to set and get callables
	 * to and from the server.
	 * 
	 * @return The currently assigned callable manager of the server
	 */
    @Deprecated
	public EciCallableManager getCallMan()
	{
		return theCallManager;
	}

	/**
	 * Method for optional access to the call manager to set and get callables
	 * to and from the server.
	 * 
	 * @return The currently assigned callable manager of the server
	 */
    public EciCallableManager getCallableManager()
    {
        return theCallManager;
    }
    
	/**
	 * This method allows to assign an object to the server. It will be passed
	 * to new client connections. Using this feature, a server can
	 * record the correspondence between EciServerConnection objects and business
	 * layer data.
	 * 
	 * @param context
	 *            The object to associate to the server
	 */
	public void setContext(Object context)
	{
	    setContext(context, false);
	}


	public synchronized void setContext( Object context, boolean propagateContext )
	{
		theContext = context;
		 
		// Only connections alive now are updated. Later connections receive theContext when
		// accepted.
		if( propagateContext )
		{	
			ConnectionIterator it = connections();
		
			while( it.hasNext() )
			{
				// The cast holds because only run() adds entries, and they are always
				// EciServerRunnable.
				EciServerRunnable next =(EciServerRunnable)it.nextConnection();
				next.setContext(theContext);
			}
		}
	}

	/**
	 * Returns the object associated with the server. Initially, the associated
	 * object is null.
	 * 
	 * @return The associated object or null if none
	 */
	public Object getContext()
	{
		return theContext;
	}

	/**
	 * Get the port number the server is currently listening on, or -1 if
	 * the server socket is closed.
	 */
	public int getPort()
	{
        // The field is read once because terminate() may set it to null between a check and the
        // call.
        ServerSocket s = theSocket;
		return s == null ? -1 : s.getLocalPort();
	}

	/**
	 * This method terminates the server. It closes the ServerSocket, which
	 * ends the listening thread, and all open connections. Since this
	 * destroys the ServerSocket, this method can be only used once for a given
	 * socket.
	 */
	public void terminate()
	{
		enter("terminate", "");

		// A second call finds the socket null and does nothing.
		if (theSocket != null)
		{
            trcMsg( "Closing ServerSocket on port " + theSocket.getLocalPort() + "\n" );
			try
			{
				theSocket.close();
				// The field is cleared, and the thread interrupted, only when close succeeds. If
				// close fails, a later terminate() tries again.
				theSocket = null;
	            interrupt(true);
			}
			catch (Throwable t)
			{
				errMsg("Unable to close ServerSocket: " + t + "\n");
		        Trace.printStackTrace(this, t);
			}

			// Now also close all pending connections.
			ConnectionIterator it = connections();
			// Works on a snapshot. Each EciServerRunnable.close() removes itself from the map and
			// fires detached. The executor is drained only after these closes.
			while (it.hasNext())
			{
			    try
			    {
    				EciServerConnection con = it.nextConnection();
                    trcMsg( "Closing connection " + con + "\n" );
    				con.close();
			    }
			    catch( IOException e )
			    {
			        trcMsg( "Could not close: " + e + "\n" );
			    }
			}
            
            // Drain the executor.
            theExecutor.drain();
		}

		leave("terminate", "");
	}

	/**
	 * Get a connection by looking up a connection ID.
	 * 
	 * @param id
	 *            The connection ID
	 * @return The connection or null if no such connection exists
	 */
	public EciServerConnection getConnection(String id)
	{
        WeakReference<EciServerConnection> r = theMap.get( id );
		// Null for an unknown ID, and also for a connection whose weak reference has been cleared.
		return ( r != null) ? r.get() : null;
	}

	/**
	 * Resets the authentication status of all connections.
	 * 
	 */
	public void resetAuthenticated()
	{
		enter("resetAuthenticated", "");

		ConnectionIterator it = connections();
		// Only connections still reachable are reset.
		while (it.hasNext())
			it.next().setAuthenticated(false);

		leave("resetAuthenticated", "");
	}

	/**
	 * Allow host specified by the host name or internet address to connect.
	 * Once at least one host is allowed this way, only allowed hosts are able
	 * to connect. Errors during the allow operation (unknown host, security
	 * errors etc.) are logged and qualify the operation as failed.
	 * 
	 * @param host
	 *            String naming an allowed connection partner.
	 * @return true if the host could properly be allowed by this call
	 */
	public boolean allowHost(String host)
	{
		enter("allowHost", "host=" + host);

		// This stays false on any failure. If nothing was allowed yet, the finally block then adds
		// a null entry. null never equals a real address, so every host is refused until some
		// allowHost call succeeds.
		boolean bSuccess = false;
	
		try
		{
			InetAddress[] addr = InetAddress.getAllByName(host);
	
			for (int i = 0; i < addr.length; ++i)
			{
				// Every address of the host is added, skipping duplicates.
				if (!theAllowsHosts.contains(addr[i]))
				{
					trcMsg("Allowing connections from " + addr[i] + "\n");
	
					theAllowsHosts.add(addr[i]);
				}
			}
	
			bSuccess = true;
		}
		catch (UnknownHostException e)
		{
			errMsg("Unknown host: " + host + "\n");
		}
		catch (SecurityException e)
		{
			errMsg("No rights to look for host addresses: " + e + "\n");
		}
		catch (Throwable t)
		{
			errMsg("Unable to determine host address: " + t
					+ "\n");
		}
		finally
		{
			// If no hosts are allowed, we add at least the null
			// address to the host vector, so that the allowed list is
			// no longer empty and does not allow every host.
			if (!bSuccess && theAllowsHosts.isEmpty())
				theAllowsHosts.add(null);
		}

		leave("allowHost", "success=" + bSuccess);
	
		return bSuccess;
	}

	/**
	 * Deny host specified by the host name or internet address to connect.
	 * These hosts are denied before allowed hosts are checked.
	 * 
	 * @param host
	 *            String naming a denied connection partner.
	 * @return true if the host could properly be denied by this call
	 */
	public boolean denyHost(String host)
	{
		enter("denyHost", "host=" + host);

		boolean bSuccess = false;

		try
		{
			// On failure nothing is added, so a failed deny leaves access unchanged. This differs
			// from allowHost.
			InetAddress[] addr = InetAddress.getAllByName(host);

			for (int i = 0; i < addr.length; ++i)
			{
				if (!theDeniedHosts.contains(addr[i]))
				{
					trcMsg("Denying connections from " + addr[i] + "\n");

					theDeniedHosts.add(addr[i]);
				}
			}

			bSuccess = true;
		}
		catch (UnknownHostException e)
		{
			errMsg("Unknown host: " + host + "\n");
		}
		catch (Throwable t)
		{
			errMsg("Unable to determine host address: "
					+ t + "\n");
		}

		leave("denyHost", "success=" + bSuccess);
		return bSuccess;
	}

	/**
	 * Return an iterator over all connected clients.
	 * 
	 * @return	ConnectionIterator
	 */
	public ConnectionIterator connections()
	{
		ArrayList<EciServerConnection> l = new ArrayList<EciServerConnection>();
        // A snapshot of live connections. Later map changes are not seen by the returned iterator.
        for ( WeakReference<EciServerConnection> r : theMap.values() )
        {
            EciServerConnection con = r.get();
            if ( con != null )
                l.add( con );
        }
		
		return new ConnectionIterator(l);
	}

	/**
	 * Add a server listener to the server. It will be notified when a client
	 * connects to or has been disconnected from the attached process.
	 * 
	 * @param listener
	 *            The EciServerListener to notify
	 */
	public synchronized void addListener(EciServerListener listener) throws IllegalArgumentException
	{
		theListeners.add(listener);
	}

	/**
	 *  Remove an existing listener from the listener list.
	 * 
	 * @param listener
	 *            The EciServerListener to remove
	 */
	public synchronized void removeListener(EciServerListener listener)
			throws IllegalArgumentException
	{
		theListeners.remove(listener);
	}

	/**
	 * {@inheritDoc}
	 * @aglocalcode Implements the {@link java.lang.Object} interface.
	 */
	@Override
	public String toString()
	{
		// thePort is the configured port, and the count includes cleared entries.
		return ("EciServer[port=" + thePort
				+ ", enabled=" + theEnabledFlag
				+ ", #connections=" + theMap.size() + "]");
	}

	/****
	 **** Static methods ****
	 ****/

	/**
	 * Return the RCS Id for this object.
	 */
	public String getRCSId()
	{
		return getClassRCSId();
	}

	/**
	 * Return the RCS Id for this class.
	 * 
	 * @return	This class' RCS Id
	 */
	public static String getClassRCSId()
	{
		return "$Id: EciServer.java,v 34.14 2007/02/23 14:46:56 brg Exp $";
	}
	


	/**
	 * Main program for debugging. Start an ECI server at the port given
	 * as parameter.
	 *
	 * @param args	Array containing the port number.
	 */
	public static void main(String args[])
	{
		if ( args.length != 1 )
		{
			System.out.println( "Usage: com.jalvono.eci.EciServer <port-number>" );
			return;
		}

		// Enable trace masks 1 and 2
		Trace.addMask(1);
		Trace.addMask(2);
		// The single argument becomes the resource string, parsed as the port.
		EciConParams params = new EciConParams( ConTypeEnum.TCPIP,
                                                "localhost",
                                                args[ 0 ],
                                                "<client>",
                                                "EciServer" );

		// Get a new EciServer on the local port specified by the parameter
		// and start it as a separate thread in background
		try
		{
			new EciServer( params ).start();
		}
		catch( Throwable t )
		{
			Trace.errMsg( "Exception caught: " + t + "\n" );
			Trace.printStackTrace( t );
		}
	}

	/**
	 * Method for determining whether a certain client host can connect.
	 * This checks the allowed and denied hosts status.
	 * 
	 * @param host	The host to test for
	 * @return true if the host is allowed to connect
	 */
	protected boolean isHostAllowed(InetAddress host)
	{
	    // Denial wins over allowance.
	    boolean isDenied = theDeniedHosts.contains(host);

        // An empty allow list admits every host that is not denied.
        boolean isAllowed =  theAllowsHosts.isEmpty()
				|| theAllowsHosts.contains(host);
		return !isDenied && isAllowed;
	}

	/**
	 * Notifies listeners that a new server connection has been attached.
	 * 
	 * @param con	The attached connection
	 */
	private void fireAttached(EciServerConnection con)
    {
		// Clone the vector since we have no locking for it anymore.
    	Vector<EciServerListener> v = (Vector<EciServerListener>)theListeners.clone();
		
		// Fire attached event to all listeners 
        for ( EciServerListener l : v )
        {
            try
            {
                // Listeners are notified from a clone of the list, so adding or removing listeners
                // during notification does not disturb the loop. Each listener's exception is
                // logged and does not stop the others.
                l.attached(con);
            }
			catch (Throwable t)
			{
				errMsg("Caught " + t + " while fireing ATTACHED event\n");
		        Trace.printStackTrace(this, t);
			}
        }
    }

    /**
     * Notifies listeners that a server connection has been detached.
     * 
     * @param con	The detached connection
     */
    private void fireDetached(EciServerConnection con)
    {
        // Clone the vector since we have no locking for it anymore.
        Vector<EciServerListener> v = (Vector<EciServerListener>)theListeners.clone();
        
        // Fire detached event to all listeners 
        for ( EciServerListener l : v )
        {
            // Same as fireAttached: a snapshot of the list, with each listener's failure isolated.
            try
            {
                l.detached(con);
            }
			catch (Throwable t)
			{
				errMsg("Caught " + t + " while firing DETACHED event\n");
		        Trace.printStackTrace(this, t);
			}
        }
    }


    /*********************************************************
	 * Traceability
	 *********************************************************/

    protected void fatalMsg( String msg )
    {
        Trace.fatalMsg( this, msg );
    }
    
    protected void errMsg( String msg )
    {
        Trace.errMsg( this, msg );
    }
    
    protected void warnMsg( String msg )
    {
        Trace.warnMsg( this, msg );
    }
    
    protected void infoMsg( String msg )
    {
        Trace.infoMsg( this, msg );
    }
    
    protected void trcMsg( String msg )
    {
        Trace.trcMsg( this, msg );
    }
    
    protected void dbgMsg( String msg )
    {
        Trace.dbgMsg( this, msg );
    }

    protected void enter( String method, String params )
    {
        Trace.enter( this, method, params );
    }

    protected void leave( String method, String msg )
    {
        Trace.leave( this, method, msg );
    }

    protected void leave( String method, Exception e )
    {
        Trace.leave( this, method, e );
    }

    protected boolean isTraced()
    {
    	return Trace.isTraced(this);
    }
    
    protected boolean isDebugged()
    {
    	return Trace.isDebugged(this);
    }

}
