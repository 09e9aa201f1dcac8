package com.jalvono.eci;

import java.util.EventListener;

/**
 * The EciServerConListener declares the methods used as callback to notify
 * a class about events occurring on a server connection.
 */
public interface EciServerConListener extends EventListener
{

	/**
	 * This method is called when a new call begins to process.
	 * 
	 * @param con			The connection where an operation begins
	 * @param sFunction	    Function name (user or built-in function)
	 * @param oInPar		EciPar argument list
     */
	void beginCall(EciServerConnection con, String sFunction, EciPar oInPar);

	/**
	 * This method is called when a call has concluded, either sucessfully or with an error.
	 * 
	 * @param con			The connection on which the operation ends
	 * @param sRetCode		Return code
	 * @param oRetPar		Return parameter list
     */
	void endCall(EciServerConnection con, String sRetCode, EciPar oRetPar);

	/**
	 * This method is called when a call has been aborted by an exception.
	 * 
	 * @param con			The connection on which the operation ends
     * @param function		The function which has been called
	 * @param e             The exception thrown by the call
     */
	void endCall(EciServerConnection con, String function, Exception e);


	/**
	 * This method is called before closing a connection.
	 * 
	 * @param con			The connection
	 * @throws ConnectionException	when this method throws an exception, the
	 * 								connection is not closed.
     */
	void closing(EciServerConnection con) throws ConnectionException;

	/**
	 * This method is called during closing a connection.
	 * 
	 * @param con			The connection
     */
	void closed(EciServerConnection con);

	/**
	 * This method is called when a connection is reconnected to its remote side
	 * after a connection loss.
	 * <p>
	 * When this method throws a {@link ConnectionException}, the reconnection attempt
	 * is stopped.
	 * <p>
	 * A listener should try to exit quickly, in order not to block the client
	 * thread.
	 * 
	 * @param con	Connection being reconnected (not enabled yet)
	 * @throws ConnectionException	When the reconnection attempt should be stopped
     */
	void reconnected(EciServerConnection con) throws ConnectionException;

    /**
     * This method is called when a new connection is cloned.
     * 
     * @param con	Connection being used to clone a new connection
     * @param newCon	Newly created connection based on the old connection
     */
	void cloned(EciServerConnection con, EciServerConnection newCon);

}
