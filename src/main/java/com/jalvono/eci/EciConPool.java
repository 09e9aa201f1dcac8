package com.jalvono.eci;

import com.jalvono.share.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Vector;

/**
   ECI connection pool.
   
   This class maintains a list of connections to the server that reduces the
   number of times a low-level connection has to be created and destroyed.
   Any number of threads can use the pool simultaneously.
*/
public class EciConPool {
  /**
   * Hard ceiling. Constructors clamp a larger maxSize down to this value.
   */
  public static final int MAX_CONNECTIONS = 13;

  /**
     List of additional connections.  Not all may be busy.  The pool maintains
     a separate list of free and busy connections.  Free connections can be
     used by other threads. Busy connections cannot be used by other threads.
  */
  private Vector<EciConnection> thePool;

  /**
     List of busy connections.  Busy connections cannot be used by other
     threads.
  */
  private Vector<EciConnection> theBusyCons;

  /**
     Parent connection.  Even if the parent connection isn't used it is 
     maintained so that server events can be listened for.
  */
  private EciConnection theParentCon;

  /**
     Valid flag.
  */
  private boolean theValidFlag;

  /**
     Desired pool size.  The pool grows beyond this value only if necessary.
  */
  private int theDesiredSize;

  /**
     Maximum Pool Size.  The pool does not grow beyond this value, regardless
     of the desired pool size.
  */
  private int theMaxSize;

  /**
     This is the listener that monitors events sent by the server
     connections in the pool.
  */
  private class ConListener extends EciServerConAdapter {
  /**
       Close connection.
     
       @param con connection that is closed
    */
    public void closed(EciServerConnection con) {
      // Closing the parent disposes the whole pool. A closed EciCon is dropped from both lists.
      // Other connection types that close stay listed.
      if (con == theParentCon)
        dispose(false);
      else if (con instanceof EciCon)
        removeConnection((EciCon)con);
    }

    /**
       Clone connection.

       @param con original connection
       @param newCon clone
     */
    public void cloned(EciServerConnection con, EciServerConnection newCon) {
      if (con instanceof EciCon) {
        // Clones of an EciCon get this same listener, so their closing is noticed too.
        newCon.addListener(this);
      }
    }
  }

  /**
     Construct a connection pool with desired and maximum size both 13.

     @param parent parent connection that is cloned to create the pool 
        connections.  It's destruction incurs the destruction of the pool.
     @throws NullPointerException if the parent connection is null
  */
  public EciConPool(EciConnection parent) {
    this(parent, MAX_CONNECTIONS, MAX_CONNECTIONS);
  }
  

  /**
     Construct a connection pool of the desired size with maximum size defaulting
     to 13.

     @param parent parent connection that is cloned to create the pool connections.  It's destruction incurs the destruction of the pool.
     @param desiredSize desired pool size
     @throws IllegalArgumentException if desired size is negative
     @throws NullPointerException if the parent connection is null
  */
  public EciConPool(EciConnection parent, int desiredSize) {
    this(parent, desiredSize, MAX_CONNECTIONS);
  }
  

  /**
     Construct a connection pool of the desired and maximum size.  The maximum
     size is restricted to 13.

     @param parent parent connection that is cloned to create the pool 
        connections.  It's destruction incurs the destruction of the pool.
     @param desiredSize desired pool size
     @param maxSize maximum pool size
     @throws IllegalArgumentException if the maximum size is less than 1 or
        the desired size is negative
     @throws NullPointerException if the parent connection is null
  */
  public EciConPool(EciConnection parent, int desiredSize, int maxSize)
    throws IllegalArgumentException {
    
    // Traced before validation, so rejected arguments still appear in the trace.
    enter(null, "parent=" + parent + ", desiredSize=" + desiredSize + ", maxSize=" + maxSize);

    // The clamp runs before the lower check: maxSize 20 becomes 13, and maxSize 0 throws.
    // desiredSize is not clamped, so desired 20 with max 13 is kept.
    if (maxSize > MAX_CONNECTIONS) {
      trcMsg("Maximum size restricted to " + MAX_CONNECTIONS + "\n");
      maxSize = MAX_CONNECTIONS;
    }
    
    if (maxSize < 1)
      throw new IllegalArgumentException("maxSize must be >= 1");
    if (desiredSize < 0)
      throw new IllegalArgumentException("desiredSize must be >= 0");
    
    theParentCon = parent;
    theDesiredSize = desiredSize;
    theMaxSize = maxSize;

    // Listen for connection events
    parent.addListener(new ConListener());
    
    // Create vectors for the pool and busy connections
    thePool = new Vector<EciConnection>(maxSize);
    // Capacity is maxSize, the most createConnection will ever add.
    theBusyCons = new Vector<EciConnection>(maxSize);

    // Set last, after both lists exist.
    theValidFlag = true;
    leave(null, "");
  }

  /**
     Construct printable version of this connection pool.

     @return String representation
  */
  public String toString() {
    // The busy count is shown only while valid.
    return "EciConPool[size=" + getSize() + ", maxSize=" + getMaxSize() + (isValid() ? ", busy=" + theBusyCons.size() : ", disposed") + "]\n";
  }

  /**
     Is the connection pool valid?  This method can return false if the pool has
     been dispose()-ed or the parent connection dropped to the server.
     
     @return true if valid, false otherwise
  */
  public boolean isValid() {
    // A parent that dropped its link makes the pool invalid without dispose having run.
    return theValidFlag && theParentCon != null && theParentCon.isConnected();
  }

  /**
     Get pool size.

     @return pool size
   */
  public int getSize() {
    return thePool.size();
  }

  /**
     Get maximum pool size.

     @return maximum pool size
   */
  public int getMaxSize() {
    return theMaxSize;
  }

  /**
     Get desired pool size.

     @return desired pool size
   */
  public int getDesiredSize() {
    return theDesiredSize;
  }

  /**
     Dispose of the pool, that is, close all associated connections. This 
     shouldn't be called unless you're finished with the connections in the
     pool.  Calls to connections from the <code>EciConPool</code> will likely 
     fail.
     
     @param silent true to close connections silently ignoring errors, 
        false to report nicely
     @see com.jalvono.eci.EciServerConnection#dispose()
   */
  protected synchronized void dispose(boolean silent) {
    // Synchronized on this object, not on thePool, which the other methods lock.
    enter("dispose", "");
    
	// A second call does nothing but trace.
	if ( theValidFlag ) {
		// Clone the vector incase we need to remove elements
		Vector<EciCon> v = (Vector) thePool.clone();
		
		// Close all the connections in the connection pool... The additional
		// connections do not affect the parent connection
		Iterator<EciCon> it = v.iterator();
		// Iterates a copy of the pool.
		while ( it.hasNext() ) {
			EciCon con = it.next();
			
			try {
				// A failing close does not stop the loop. silent only suppresses the logging.
				closeConnection(con);
			} catch (Throwable t) {
				if ( !silent ) {
					errMsg("Could not closed connection " + con + ": " + t + "\n");
					Trace.printStackTrace(this, t);
				}
			}
		}
	  
		// Both lists are cleared whether or not every close succeeded.
		thePool.clear();
		theBusyCons.clear();
	  
		// From here call() throws IllegalStateException and isValid returns false.
		theValidFlag = false;
    }
    
    leave("dispose", "");
  }

/**
     Set the encoding for communication between the client and server.

     @param enc either a Java representation or EDB equivalent
     @throws UnsupportedEncodingException if the encoding is not supported

     @see com.jalvono.eci.EciConnection#setEncoding(java.lang.String)
   */
  public void setEncoding(String enc)
    throws UnsupportedEncodingException {

    enter("setEncoding", "enc=" + enc);
    
    // On an invalid pool the encoding change is skipped without an error.
    if ( isValid() ) {
		// Set the pool connections
		synchronized (thePool) {
			// Parent first. If it throws, the pool connections keep their old encoding. A failure
			// part-way leaves the pool connections mixed.
			theParentCon.setEncoding(enc);
			for ( EciConnection con : thePool ) {
				con.setEncoding(enc);
			}
		}
    }
	
    leave("setEncoding", "");
  }

  /**
     Get updated user specific information for the pool connections.
  */
  public void getUserInfo() {
    enter("getUserInfo", "");

    if ( isValid() ) {
		// Get updated user info for the pool connections
		synchronized (thePool) { 
			try {
				// The first failure stops updates for the remaining connections. It is logged, not
				// rethrown.
				theParentCon.getUserInfo();
				Iterator<EciConnection> it = thePool.iterator();
				while ( it.hasNext() ) {
					EciConnection con = it.next();
					
					con.getUserInfo();
				}
			} catch (Throwable t) {
				errMsg("Unable to update user info: " + t.getMessage() + "\n");
				Trace.printStackTrace(this, t);
			}
		}
    }
    
    leave("getUserInfo", "");
  }
  
  /**
     Adopt authentication set by the parent connection.
  */
  public void adoptAuth() {
    enter("adoptAuth", "");

    if ( isValid() ) {
		// Adopt the parent's authentication on the pool connections
		synchronized (thePool) { 
			try {
				Iterator<EciConnection> it = thePool.iterator();
				while ( it.hasNext() ) {
					EciConnection con = it.next();
					// Only EciCon instances can adopt. The parent is the source, not a target.
					if ( con instanceof EciCon )
						((EciCon) con).adoptAuth(theParentCon);
				}
			} catch (Throwable t) {
				errMsg("Unable to adopt authentication: " + t.getMessage() + "\n");
				Trace.printStackTrace(this, t);
			}
		}
    }
    
    leave("adoptAuth", "");
  }
    
  /**
     Call an ECI function with the given name and no parameters on the server.

     @param function the ECI callable
     @return the returned parameter or null
     @throws CallException if function doesn't exist or cannot be called
     @throws IllegalStateException if the pool has been disposed
     @throws NullPointerException if function is null
     @throws ConnectionException if connection fails
  */
  public EciPar call(String function) throws
    CallException, ConnectionException, IllegalStateException {

    // An empty EciPar stands in for "no parameters".
    return call(function, new EciPar());
  }
  
  /**
     Call a server function with the given name and parameter buffer.

     @param function the ECI callable name
     @param par the parameter buffer (converted to an ECI parameter)
     @return the returned parameter or null
     @throws CallException if function doesn't exist or cannot be called
     @throws IllegalStateException if the pool has been disposed
     @throws NullPointerException if function is null
     @throws ConnectionException if there is a problem communicating with the
        server
     @see com.jalvono.eci.EciParBuffer
  */
  public EciPar call(String function, EciParBuffer par) throws
    CallException, ConnectionException, IllegalStateException {
    
    return call(function, new EciPar(par));
  }
  

  /**
     Call a server function with the given name and parameter.

     @param function the ECI callable name
     @param par the parameter
     @return the returned parameter or null
     @throws CallException if function doesn't exist or cannot be called
     @throws IllegalStateException if the pool has been disposed
     @throws NullPointerException if function is null
     @throws ConnectionException if there is a problem communicating with the
        server
     @see com.jalvono.eci.EciPar
  */
  public EciPar call(String function, EciPar par) throws
    CallException, ConnectionException, IllegalStateException {

    // Only the flag is tested here, not isValid, so a pool whose parent dropped still attempts the
    // call.
    if (!theValidFlag) {
      throw new IllegalStateException("Pool has been disposed\n");
    }
    
    EciPar retPar = null;

    // Get a spare connection from the pool; this returns the parent
    // connection if the pool is full.
    EciConnection con = getConnection();

    try {
      // con may be the parent when the pool is full; it is then shared with other threads.
      retPar = con.call(function, par);
    } catch (ConnectionException e) {
      // If the con isn't the parent, check the parent connection; if it
      // isn't connected either, shutdown the pool.
      if (con != theParentCon) {
        // A pool connection failing is not enough to dispose the pool; the parent must fail its
        // check too.
        try {
          theParentCon.check();
        } catch (Throwable t) {
          errMsg("Connection to server died: " + e);
          Trace.printStackTrace(this, e);
          dispose(true);
        }
      }
      // The original exception is rethrown whether or not the pool was disposed.
      throw e;
    } finally {
      // Runs on success and on every exception, so a pool connection is always released or closed.
      checkForClosing(con);
    }

    return retPar;
  }
  
  /**
     Release a pool connection after use: close it if enough free connections
     remain, otherwise mark it free again.  The parent connection is left alone.

     @param con connection that was used
  */
  private void checkForClosing(EciConnection con) {
	  // The parent is not in theBusyCons and is never closed here.
	  if (con != theParentCon) {
		  try {
			  boolean closeIt = false;
			  
			  synchronized (thePool) { 
				  // con is still counted as busy here. Desired 5, pool 6, busy 3 gives 3 free,
				  // more than 2: close it. Pool 4, below desired 5: free it. The decision is taken
				  // under the lock; acting on it is not.
				  closeIt = thePool.size() >= getDesiredSize() &&
				            thePool.size() - theBusyCons.size() > 2;
			  }
			  
			  // closeConnection itself does not touch thePool or theBusyCons.
			  if ( closeIt )
				  closeConnection(con);
			  else {
				  freeConnection(con);
			  }
		  } catch (Throwable t) {
			  errMsg("Unable to close connection " + con + ": " + t + "\n");
			  Trace.printStackTrace(this, t);

			  // Dropped from both lists so a connection that failed is not handed out again.
			  try {
				  removeConnection(con);
			  }
			  catch (Throwable t2) {
				  Trace.printStackTrace(this, t2);
			  }
		  }
	  }
  }

  /**
     Add an event listener to the pool.  The listener is added to the parent
     connection and to each of the server connections in the pool.
     
     @param listener listener to add
     @throws IllegalArgumentException if listener cannot be added
     @throws IllegalStateException if object is in a state where listeners
        cannot be added
  */
  public void addListener(EciServerConListener listener) throws
    IllegalArgumentException, IllegalStateException {

	  // The parent is first. If it rejects the listener, no pool connection receives it. Pool
	  // failures are logged and skipped.
	  synchronized (thePool) {
		  // Add listener to the parent connection and to each pool connection
		  theParentCon.addListener(listener);

		  Iterator<EciConnection> it = thePool.iterator();

		  while ( it.hasNext() ) {
			  EciConnection con = it.next();

			  try {
				  con.addListener(listener);
			  }
			  catch (Throwable t) {
				  errMsg("Unable to add listener " + listener
						  + " to connection " + con + "\n");
				  Trace.printStackTrace(this, t);
			  }
		  }
	  }
  }

  /** Remove an event listener.  Removal removes the event listener from
      all the pool connections.
      
      @param listener listener to remove
      @throws IllegalArgumentException if listener hasn't been added previously.
  */
  public void removeListener(EciServerConListener listener) throws
    IllegalArgumentException {
      
	  synchronized (thePool) {
		  theParentCon.removeListener(listener);

		  Iterator<EciConnection> it = thePool.iterator();

		  while ( it.hasNext() ) {
			  EciConnection con = it.next();

			  try {
				  // IllegalArgumentException means the listener was not on that connection; it is
				  // only traced.
				  con.removeListener(listener);
			  }
			  catch (IllegalArgumentException e) {
				  // Ignore, just trace it
				  trcMsg("Unable to remove listener " + listener
						  + " from connection " + con + "\n");
			  } catch (Throwable t) {
				  errMsg("Unable to remove listener " + listener
						  + " from connection " + con + "\n");
				  Trace.printStackTrace(this, t);
			  }
		  }
	  }
  }

  /**
     Attempt to create a new connection to the server and add it to the pool.
     
     @return additional connection, or null if the pool is full
     @throws ConnectionException if there is a problem communicating with the
        server
   */
  private EciConnection createConnection() throws ConnectionException {
    enter("createConnection", "");
    EciConnection con = null;
    
    // The caller must hold the thePool lock, as getConnection does, or two threads could both pass
    // this size check. Returns null at capacity.
    if ( thePool.size() < theMaxSize ) {
      // A failing connect throws before add, leaving the pool unchanged.
      con = EciConnectionFactory.connect(theParentCon);
      thePool.add(con);
    }
    
    leave("createConnection", "con=" + con);
    
    return con;
  }

  /**
     Get a connection from the pool for use by the calling thread.  If no
     free connection exists a new one is created in the pool, or, if the pool
     is full, the parent connection is returned.
     
     @return a connection to use
     @throws ConnectionException if there is a problem communicating with the
        server
  */
  public EciConnection getConnection() throws ConnectionException {
    enter("getConnection", "pool=" + this);
    EciConnection result = null;
    
    // Search, creation and marking busy happen under one lock, so two threads cannot take the same
    // free connection. Creating a connection blocks other callers meanwhile.
    synchronized (thePool) {
      Iterator<EciConnection> it = thePool.iterator();

      // Find a free connection
      while (it.hasNext()) {
        EciConnection con = it.next();
      
        // A linear scan, at most 13 entries.
        if (!theBusyCons.contains(con)) {
          result = con;
          break;
        }
      }
      
      // If couldn't find free then try to make one
      if (result == null) {
        result = createConnection();
      }
      
      if ( result == null ) {
        // No free connections and max size reached so return parent
        trcMsg("Maximum pool size reached, returning parent connection\n");
        // The parent is not marked busy, so several threads may use it at once.
        result = theParentCon;
      } else {
        // Only pool connections are tracked as busy.
        theBusyCons.add(result);
      }
    }

    leave("getConnection", "con=" + result + ", pool=" + this);
    return result;
  }

  /**
     Clear use of a connection from the pool by the calling thread.  This method
     allows for the connection to be reused.  It does nothing to the underlying
     connections.  This method should be used only when a connection hasn't been
     "compromised" through the creation/release of system resources.

     @param con connection to clear use of
     @see com.jalvono.eci.EciConPool#closeConnection
  */
  public void freeConnection(EciConnection con) {
    enter("freeConnection", "con=" + con + ", pool=" + this);
    
    synchronized (thePool) {
      // Removing an absent element does nothing, so freeing the parent or an unknown connection is
      // harmless.
      theBusyCons.remove(con);
    }
    
    leave("freeConnection", "pool=" + this);    
  }

  /**
     Close a connection.  This method does actually close a connection in the
     pool. This method should be used when a connection has been "compromised"
     through the creation/release of system resources on the server, that must 
     be cleaned up before the connection can be reused.
     
     @param con connection to close
     @see com.jalvono.eci.EciConPool#freeConnection
  */
  private void closeConnection(EciConnection con) {
    enter("closeConnection", "con=" + con);
    
    try {
      // Failures are logged, not thrown, so callers cannot tell whether the close succeeded.
      con.close();
    } catch (Throwable t) {
      errMsg("Unable to close connection " + con + ": " + t.getMessage() + "\n");
      Trace.printStackTrace(this, t);
    }
  }
  
  /**
     Remove a connection from the connection pool.  This method is called when
     a connection is found to be disconnect.
     
     @param con connection to remove
     @see com.jalvono.eci.EciConPool#freeConnection
  */
  private void removeConnection(EciConnection con) {
    synchronized (thePool) {
      // Removed from the pool first, then from the busy list. freeConnection re-enters the same
      // monitor, which Java allows.
      thePool.remove(con);
      freeConnection(con);
    }
  }
  
  /** Get the RCS id.

      @return RCS id
  */
  public String getRCSId() {
      return EciConPool.getClassRCSId();
  }

  /** Get the RCS id.

      @return RCS id
  */
  public static String getClassRCSId() {
      return "$Id: EciConPool.java,v 34.11 2007/08/06 13:32:56 brg Exp $";
  }
  
    /** Report fatal error.
      @param msg error message */
  protected void fatalMsg(String msg) {
    Trace.fatalMsg(this, msg);
  }
  
  /** Report standard error.
      @param msg error message */
  protected void errMsg(String msg) {
    Trace.errMsg(this, msg);
  }
  
  /** Report warning.
      @param msg error message */
  protected void warnMsg(String msg) {
    Trace.warnMsg(this, msg);
  }
  
  /** Report information.
      @param msg error message */
  protected void infoMsg(String msg) {
    Trace.infoMsg(this, msg);
  }
  
  /** Report a trace message.

      @param msg message to report
   */
  protected void trcMsg(String msg) {
    Trace.trcMsg(this, msg);
  }
  
  /** Report a debug message.

      @param msg message to report
   */
  protected void dbgMsg(String msg) {
    Trace.dbgMsg(this, msg);
  }
  
  /** Report method entry typically used in trace and debug messages.
  
      @param method method name (null if it cannot be determined)
      @param params method parameters to report (null if none are used)
  */
  protected void enter(String method, String params) {
    Trace.enter(this, method, params);
  }
  
  /** Report method exit typically used in trace and debug messages.
  
      @param method method name (null if it cannot be determined)
      @param msg exit message to report (null if a message isn't being
          reported)
  */
  protected void leave(String method, String msg) {
    Trace.leave(this, method, msg);
  }
  
  /** Report method exit typically used in trace and debug messages.
  
      @param method method name (null if it cannot be determined)
      @param e exception to report
  */
  protected void leave(String method, Exception e) {
    Trace.leave(this, method, e);
  }
  
  /** Find out whether tracing is enabled.

      @return true if we are tracing, false otherwise 
  */
  protected boolean isTraced() {
    return Trace.isTraced(this);
  }
  
  /** Find out whether debugging is enabled.

      @return true if we are debugging, false otherwise 
  */
  protected boolean isDebugged() {
    return Trace.isDebugged(this);
  }
}
