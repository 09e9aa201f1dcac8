package com.jalvono.eci.daemon;

import com.jalvono.share.trace.Trace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**************************************************************************
 * Hashtable containing the list of all started servers.
 * This implementation provides a synchronized iteration over the elements
 * of the hashtable. To synchronize modifications in this table, use
 * "synchronized(serverTable) {}".
 *
 * In order to remove elements while iterating, the whole hashtable
 * is copied into a vector and then the elements of the vector are iterated.
 **************************************************************************
 */
class ServerHashtable extends Hashtable<String, AxalantServer> {

	/**
	 * RCS method to return the RCS ID of this class.
	 * This is used to store version source info in 
	 * any generated .jar file.
	 */
	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {
		return "$Id: ServerHashtable.java,v 34.5 2007/03/05 16:25:14 dev Exp $";
	}
	
	/**************************************************************************
	 * Initialises the hashtable.
	 **************************************************************************
	 */

	//	contained in default constructor
	
	/**************************************************************************
	 * Adds the server <I>server</I> to the hashtable.
	 *
	 * @param server	Server to store in the table.
	 * @return	the previous server of the specified id in this hashtable,
	 *		or <TT>null</TT> if it did not have one. 
	 **************************************************************************
	 */
	AxalantServer putServer(AxalantServer server) {
		// The server must not be null, since its session id is read here; Hashtable also rejects a
		// null id or value with NullPointerException.
		enter("putServer", "server=" + server
				+ ", id=" + server.getSessionId());
		// Servers are keyed by session id, so a second server with the same id replaces the first,
		// and the replaced one is returned.
		AxalantServer	result = put(server.getSessionId(), server);
		leave("putServer", "prevValue=" + result);
		return result;
	}

	
	/**************************************************************************
	 * Returns AxalantServer with id <I>id</I> from hashtable
	 **************************************************************************
	 */
	AxalantServer getServer(String sessionId) {
		enter("getServer", "id = " + sessionId);
		// Returns null for an unknown id; a null id makes Hashtable throw NullPointerException.
		AxalantServer	result = get(sessionId);
		leave("getServer", "result="+result);
		return result;
	}

	
	/**************************************************************************
	 * Removes <I>server</I> from the hashtable.
	 *
	 * @return	the previous value of the specified key in this hashtable,
	 *		or <TT>null</TT> if it did not have one. 
	 **************************************************************************
	 */
	AxalantServer removeServer(AxalantServer server) {
		enter("removeServer", "server="+server);
		// Removal goes by session id alone, so whatever entry currently holds that id is removed,
		// even if it is a different server object.
		AxalantServer result = removeServer(server.getSessionId());
		leave("removeServer", "value="+result);
		return result;
	}

	
	/**************************************************************************
	 * Removes the server with the id <I>id</I> from the hashtable
	 *
	 * @return	the previous value of the specified key in this hashtable,
	 *		or <TT>null</TT> if it did not have one. 
	 **************************************************************************
	 */
	AxalantServer removeServer(String sessionId) {
		enter("removeServer", "id="+sessionId);
		AxalantServer	result = remove(sessionId);
		// A missing entry is only traced, not treated as an error; the caller gets null.
		if (null == result)
			trcMsg("Server not found\n");
		leave("removeServer", "value="+result);
		return result;
	}


    /**************************************************************************
     * Returns an enumeration of the *values* contained in this hashtable.
     ***************************************************************************
     */
    @Override
    public synchronized Enumeration<AxalantServer> elements() {
    	// Overridden so that callers using the plain Hashtable API also get the snapshot
    	// enumeration, which allows removal while iterating.
    	return servers();
    }
    
    /**************************************************************************
     * Returns an enumeration of the *values* contained in this hashtable.
     ***************************************************************************
     */
    ServerEnumeration servers() {
    	// Each call takes a fresh snapshot; servers added or removed afterwards are not seen by
    	// this enumeration.
    	return new ServerEnumeration();
    }

    /**************************************************************************
     * Enumeration over a snapshot of the *values* contained in this hashtable.
     ***************************************************************************
     */
    class ServerEnumeration implements Enumeration<AxalantServer> {
    	private Enumeration<AxalantServer> theIteration;
    	
    	public ServerEnumeration() {
    		// Holding the table's monitor blocks the synchronized Hashtable put and remove while
    		// copying, so the snapshot is one consistent state.
    		synchronized(ServerHashtable.this) {
	    		// Sized to the current entry count so the vector does not grow during the copy.
	    		Vector<AxalantServer> v = new Vector<AxalantServer>(ServerHashtable.this.size());
			    // This must be super.elements(): this class's elements() builds a new
			    // ServerEnumeration, so calling it here would recurse until the stack overflows.
			    Enumeration<AxalantServer> it = ServerHashtable.super.elements();
			    while (it.hasMoreElements())
			    	v.add(it.nextElement());
			    // Iterating the private vector instead of the table is what lets callers remove
			    // servers from the table during the enumeration.
			    theIteration = v.elements();
    		}
    	}
    	
    	public boolean hasMoreElements() {
    		return theIteration.hasMoreElements();
    	}
    	
    	public AxalantServer nextElement() {
    		// Past the last element this throws NoSuchElementException, as the Vector enumeration
    		// does.
    		return theIteration.nextElement();
    	}
    }
   





    /**************************************************************************
     * Module trace mechanism - fatal messages
     **************************************************************************
     */
    protected void fatalMsg(String msg) {Trace.fatalMsg(this, msg);}

    /**************************************************************************
     * Module trace mechanism - error messages
     **************************************************************************
     */
    protected void errMsg(  String msg) {Trace.errMsg  (this, msg);}

    /**************************************************************************
     * Module trace mechanism - warning messages
     **************************************************************************
     */
    protected void warnMsg( String msg) {Trace.warnMsg (this, msg);}

    /**************************************************************************
     * Module trace mechanism - information messages
     **************************************************************************
     */
    protected void infoMsg( String msg) {Trace.infoMsg (this, msg);}

    /**************************************************************************
     * Module trace mechanism - trace messages
     **************************************************************************
     */
    protected void trcMsg(  String msg) {Trace.trcMsg  (this, msg);}

    /**************************************************************************
     * Module trace mechanism - debug messages
     **************************************************************************
     */
    protected void dbgMsg(  String msg) {Trace.dbgMsg  (this, msg);}

    /**************************************************************************
     * Module trace mechanism - enter trace method
     **************************************************************************
     */
    protected void enter(  String method, String params) {Trace.enter(this, method, params);}

    /**************************************************************************
     * Module trace mechanism - leave trace method
     **************************************************************************
     */
    protected void leave(  String method, String msg)    {Trace.leave(this, method, msg);}

    /**************************************************************************
     * Module trace mechanism - leave trace method
     **************************************************************************
     */
    protected void leave(  String method, Exception e)   {Trace.leave(this, method, e);}

    /**************************************************************************
     * Returns TRUE if the tracing is active for this object
     **************************************************************************
     */
    protected boolean isTraced() {return Trace.isTraced(this);}

    /**************************************************************************
     * Returns TRUE if the debugging is active for this object
     **************************************************************************
     */
    protected boolean isDebugged() {return Trace.isDebugged(this);}

}
