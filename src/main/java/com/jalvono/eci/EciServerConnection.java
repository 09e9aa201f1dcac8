package com.jalvono.eci;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The EciServerConnection interface defines methods which can be called on
 * the server side of an ECI connection.
 */
public interface EciServerConnection
{
    // The authentication function
    public final static String FNC_AUTHENTICATE = "eci_chk_pwd";
    
	/**
	 * Get the connection ID used by the client to recover this connection.
	 * 
	 * @return	Connection ID
	 */
	public String getConnectionId();


	/**
	 * Returns the name of the host on the other side of the connection, as
	 * TCP/IP name or IP address
	 * 
	 * @return		Remote hostname
	 */
	public String getRemoteHost();
	
	
	/**
	 * Return the remote ID parameter for this connection
	 * 
	 * @return Remote ID parameter
	 */
	public String getRemoteId();
	
	
	/**
	 * This method returns true when the user successfully
	 * authenticated to the eciserver using an ECI function call.
	 * 
	 * @return	True when the connection is trusted
	 */
	public boolean isAuthenticated();


	/**
	 * Set the authenticated flag to a value.
	 * 
	 * @param	trusted		New trusted flag
	 */
	public void setAuthenticated( boolean trusted );


	/**
	 * Check connection state.
	 * 
	 * @return	True when the socket is connected
	 */
	public boolean isConnected();


	/**
	 * Return the object associated with the connection, may be null.
	 * 
	 * @return		Assigned object or null
	 */
	public Object getContext();


    /**
     * Get the current encoding (used for strings translation).
     *
     * @return The set encoding
     */
    public String getEncoding();


    /**
     * Set the current encoding (used for strings translation).
     *
     * @param encoding	Encoding to set
     * @throws UnsupportedEncodingException	if encoding name is unknown 
     */
    public void setEncoding( String encoding ) throws UnsupportedEncodingException;


	/**
	 * This method makes a call directly on this connection.
	 * 
	 * @param	function	Name of the function to call
	 * @param	inPar		Input parameters for the call
	 * @return	Return parameter list or null
	 * @throws	CallException	when the call could not be completed
	 */
	public EciPar call( String function, EciPar inPar ) throws CallException;


	/***************************
     **** Connection methods ***
     ***************************/

    /**
	 * Close the connection.
     */
    public void close() throws IOException;


    /***************************
     **** Listener methods *****
     ***************************/

    /**
     * Add an ECI connection listener to listen to our events.
     * 
     * @param listener	The status listener to be added
     * @throws IllegalArgumentException	if listener is null
     */
    public void addListener( EciServerConListener listener ) throws IllegalArgumentException, IllegalStateException;


    /**
     * Remove an ECI connection listener from the list.
     * 
     * @param listener	The status Listener to remove
     * @throws IllegalArgumentException   when the connection listener is not registered
     */
    public void removeListener( EciServerConListener listener ) throws IllegalArgumentException;


}
