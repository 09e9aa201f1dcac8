package com.jalvono.eci;

import com.jalvono.share.trace.Trace;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default EciCallbackServer implementation that listens for dispatch
 * calls. The executor framework is used to run callables in separate
 * threads.
 *
 */
public class DefaultEciCallbackServer extends IpcServerRunnable implements EciCallbackServer {

   private  Socket theSocket ;
   private  EciCallableManager theCallManager;
   private EciCon theConnection ;

   public DefaultEciCallbackServer() {
      super();
   }
   //--------------------------------------------------------------------------
   /** @see EciCallbackServer#init(EciConnection, EciCallableManager)
    */
   public void init( EciConnection con, EciCallableManager callManager)
      throws ConnectionException, IOException
   {
      init( con.getParams(), callManager);
   }
   //--------------------------------------------------------------------------
   /** @see EciCallbackServer#init(EciConParams,EciCallableManager)
    */
   public void init( EciConParams params, EciCallableManager callManager)
      throws ConnectionException, IOException
   {
      enter(null, "params=" + params + ", callMan=" + callManager);
      // Client parameters are rejected before any connection is opened.
      if ( params instanceof EciClientParams) {
         throw new ConnectionException( "Cannot start server using EciClientParams");
      }
      if ( callManager == null) {
         // A null manager is replaced by one built by createCallableManager.
         callManager = createCallableManager();
      }
      // The order matters: connect, switch the port into client callback mode, then disable the
      // connection to take over its socket. Only after that are the socket and the manager handed
      // to the superclass init.
      try {
         //open a new server connection
         theConnection = (EciCon) EciConnectionFactory.connect( params);

         //set this port into client callback mode
         theConnection.call( "eci_set_con_mode", "client");

         //now close the connection but keep the network socket alive
         //so we can use it for the callback
         theSocket     = theConnection.disable();
         theCallManager = callManager;

         init( theConnection, theSocket, theCallManager);
      } catch ( ConnectionException e) {
         errMsg("Unable to open callback connection: " + e + "\n");
         Trace.printStackTrace(this, e);
         throw new ConnectionException( "Unable to open callback connection", e);
      } catch ( CallException e) {
         errMsg("Unable to set callback connection mode: " + e + "\n");
         Trace.printStackTrace(this, e);
         // Here the connection is open but its mode could not be set, so it is closed before
         // rethrowing. Any failure while closing is dropped so that the mode error is what the
         // caller sees.
         try {
            theConnection.close(true);
         } catch ( Throwable t) {
         }
         throw new ConnectionException( "Unable to set callback connection mode",e);
      }
      leave( "init", "");
   }
   //--------------------------------------------------------------------------
   /** 
    * Returns a new EciCallableManager with proper ThreadPoolExecutor
    */
   protected EciCallableManager createCallableManager()
   {
      EciCallableManager        cm = new DefaultEciCallableManager();
      ThreadPoolExecutor executor = 
         (ThreadPoolExecutor)Executors.newCachedThreadPool();
      // One core thread stays alive. Extra threads from the cached pool end after 10 idle seconds
      // instead of the default 60.
      executor.setCorePoolSize(1);
      // default timeout is 60 seconds
      executor.setKeepAliveTime(10, TimeUnit.SECONDS);
      cm.setExecutor(executor);
      return cm;
   }
   //--------------------------------------------------------------------------
   /** @see EciCallbackServer#getCallableManager
    */
   public EciCallableManager getCallableManager() {
      return theCallManager;
   }
   //--------------------------------------------------------------------------
   /** Overrides the default implementation; there is nothing to initialize
    *  here.
    */
   protected synchronized void initConnection () {
   }
   //--------------------------------------------------------------------------
   public String getRCSId() {
      return getClassRCSId();
   }
   //--------------------------------------------------------------------------
   public static String getClassRCSId() {
      return "$Id: DefaultEciCallbackServer.java,v 34.2 2007/07/10 17:56:19 brg Exp $";
   }
   //--------------------------------------------------------------------------
   /** closes the underlying resources
    *  @throws IOException if an error occurs goes freeing the resources
    */
   public void close() throws IOException {
      enter( "close","");
      // Both fields are nulled at the end, so a second close, or a close before init succeeded,
      // does nothing.
      if ( theConnection != null && theSocket != null) {
         // We give the callables 10 more seconds to finish
         try {
            // Running callables get at most 10 seconds. An interrupt is only logged, and closing
            // continues.
            theCallManager.shutdown(10, TimeUnit.SECONDS);
         }
         catch(InterruptedException e) {
            errMsg("Could not shutdown all running tasks.");
         }
         theConnection.close();
         theSocket     = null;
         theConnection  = null;
         super.close();
      }
      leave( "close", "");
   }
   //--------------------------------------------------------------------------
}
