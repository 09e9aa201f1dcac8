package com.jalvono.eci;

import java.util.EventListener;

/**
 * The EciServerListener declares the methods used as callback to notify
 * a client when one client connects to or disconnects from an ECI server.
 */
public interface EciServerListener extends EventListener
{

	/**
	 * This method is called when a client connects.
	 * 
	 * @param con	The connection to the attached client
     */
	void attached(EciServerConnection con);

	
	/**
	 * This method is called when a client disconnects.
	 * 
	 * @param con	The connection to the detached client
     */
	void detached(EciServerConnection con);

}
