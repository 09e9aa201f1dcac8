package com.jalvono.eci;

import com.jalvono.share.callable.CallableException;
import com.jalvono.share.callable.CallableResult;
import com.jalvono.share.callable.CallableResultListener;
import com.jalvono.share.lang.AbstractDetailedRuntimeException;
import com.jalvono.share.lang.InterruptableThread;
import com.jalvono.share.trace.Trace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Stack;
import java.util.Vector;

//----------------------------------------------------------------------------
// IpcServerRunnable
//----------------------------------------------------------------------------

/**
 * This class implements the communication with the client.
 */
public class IpcServerRunnable implements
  EciServerConnection,
  CallableResultListener<EciPar>,
  Runnable
{
  private Thread theThread;
  private IpcPacketReader theReader;
  private IpcPacketWriter theWriter;
  private Socket theSocket;
  private EciCallableManager theCallManager;
  private EciPacket thePacket;
  private boolean theAuthenticatedFlag = false;
  private String theId;
  private String theRemoteHost;
  private Object theContext;
  private Stack<CallStackElement> theResultStack;
  private String theEncoding;
  private final Object theRecvLock = new Object();
  private final Object theSendLock = new Object();
  private final Object theConnLock = new Object();
  private Vector<EciServerConListener> theConListeners =
    new Vector<EciServerConListener>();
  private EciConParams theParams;
  private EciCallbackListener theCallbackListener;
  
  //--------------------------------------------------------------------------
  // CallStackElement
  //--------------------------------------------------------------------------

  /**
   * Internal class which is used to handle the callable result
   * together with the function call.
   */
  protected class CallStackElement
  {
    /**
     * Null until execute() calls setResult().
     */
    private CallableResult<EciPar> theResult;
    private String theFunction;
    
    /**
     * Creates a callable result for a new function.
     *
     * @param function the function name.
     */
    protected CallStackElement(String function)
    {
      theFunction = function;
    }
    
    /**
     * Sets the callable result for this function.
     *
     * @param result the callable result of the EciCallable.execute() call.
     */
    public void setResult(CallableResult<EciPar> result)
    {
      theResult = result;
    }
    
    /**
     * Returns the callable result for this function.
     *
     * @return the CallableResult instance.
     */
    public CallableResult<EciPar> getCallableResult()
    {
      return theResult;
    }
    
    /**
     * Returns whether the result is ready.
     *
     * @return true if the result is ready.
     * @see CallableResult#isReady
     */
    public boolean isReady()
    {
      // Valid only after setResult(); execute() sets the result before pushing the element.
      return theResult.isReady();
    }
    
    /**
     * Gets the EciPar result from the callable result.
     *
     * @return EciPar
     * @exception Throwable execution error.
     */
    public EciPar getPar() throws Throwable
    {
      return theResult.getResult();
    }
    
    /**
     * Returns the function name.
     *
     * @return the function name as a String.
     */
    public String getFunction()
    {
      return theFunction;
    }
    
    public String toString()
    {
      return theFunction + (isReady() ? "[ready]" : "[waiting]");
    }
  }
  
  //--------------------------------------------------------------------------
  
  /**
   * Constructs a server connection with no capability for packet reading.
   *
   * IPC initialization can be completed with init().
   *
   * @see #init(EciConParams, Socket, EciCallableManager)
   */
  protected IpcServerRunnable()
  {
  }
  
  /**
   * Constructs a server connection which is ready to read/write packets.
   *
   * @param params the client-side connection parameters.<br>
   * @param socket the socket to use.
   * @param callManager the call management.
   * @exception IOException if the communication to the client could not be established.
   * @exception SecurityException if the access (eg. IP filter) is not allowed.
   * @see EciCallableManager
   */
  IpcServerRunnable(EciConParams params, Socket socket, EciCallableManager callManager) throws
    IOException,
    SecurityException
  {
    init(params, socket, callManager);
  }
  
  /**
   * Sets up the connection by the server side (client side connection
   * parameters) and initializes reader and writer with the
   * protocol parameters of the given connection.
   *
   * @param con    the client-side EciCon instance.
   * @param socket the socket to use.
   * @param callManager the Callable manager.
   * @exception IOException if the communication to the client could not be established.
   * @exception SecurityException if the access (eg. IP filter) is not allowed.
   * @see EciCallableManager
   */
  protected void init(
    EciCon con,
    Socket socket,
    EciCallableManager callManager)
    throws
    IOException,
    SecurityException
  {
    // The three-argument init creates theReader and theWriter, so it must run before their
    // protocol parameters are applied.
    init(con.getParams(), socket, callManager);
    theReader.init(con.getHandlerProtocolParameters());
    theWriter.init(con.getHandlerProtocolParameters());
    leave("init", "");
  }
  
  /**
   * Allocates a connection by the server side.
   * Prepares the connection for protocol upgrade.
   *
   * @param params the client-side connection parameters.
   * @param socket the socket to use.
   * @param callManager the Callable manager.
   * @exception IOException if the communication to the client could not be established.
   * @exception SecurityException if the access (eg. IP filter) is not allowed.
   * @see EciCallableManager
   */
  protected void init(EciConParams params, Socket socket, EciCallableManager callManager) throws
    IOException,
    SecurityException
  {
    enter("init", "params=" + params + ", socket=" + socket + ", callMan=" + callManager);
    
    theSocket = socket;
    theParams = params;
    theCallManager = callManager;
    theResultStack = new Stack<CallStackElement>();
    theRemoteHost = socket.getInetAddress().getHostAddress();
    // Must follow the theSocket assignment, since getPort() reads that field. The ID combines the
    // local address with the remote port, e.g. a remote port of 51000 gives "<local
    // address>:51000".
    theId = socket.getLocalAddress().getHostAddress() + ':' + getPort();
    String sPartnerId = socket.getInetAddress().getHostAddress() + ':' + getPort();
    trcMsg("Using " + theId + " as ECI connection ID\n");
    // Zero means reads never time out, so receive() blocks until a packet arrives or the socket is
    // closed.
    theSocket.setSoTimeout(0); // No socket timeout
    theSocket.setSoLinger(false, 0);
    theSocket.setTcpNoDelay(false); // Turn Nagel's algorithm on
    
    theEncoding = params.getEncoding();
    // Both streams buffer up to GENERAL_MAXPACKET bytes. Reader and writer get the same partner
    // and own IDs, and both are switched to server mode.
    theReader = new IpcBytePacketReader(params.theNode,
                                        sPartnerId,
                                        theId,
                                        getEncoding(),
                                        new BufferedInputStream(theSocket.getInputStream(),
                                                                IpcConstants.GENERAL_MAXPACKET));
    theReader.getConnectionParameters().setServerMode();
    theWriter = new IpcBytePacketWriter(params.theNode,
                                        sPartnerId,
                                        theId,
                                        getEncoding(),
                                        new BufferedOutputStream(theSocket.getOutputStream(),
                                                                 IpcConstants.GENERAL_MAXPACKET));
    theWriter.getConnectionParameters().setServerMode();
    
    leave("init", "");
  }

  /**
   * Method allowing to perform handling of the connection by a remote listener.
   *
   * @param callManager the Callable manager.
   */
  protected void init(EciCallableManager callManager)
  {
    enter("init", "callMan=" + callManager);
    
    theCallManager = callManager;
    // Only the call manager and a fresh result stack are set; socket, reader and writer are left
    // as they are.
    theResultStack = new Stack<CallStackElement>();
    
    leave("init", "");
  }
  
  /**
   * Returns the unique connection ID.
   * The ID is set once the socket connection has been opened.
   *
   * @return the connection ID (local host address and port).
   */
  public String getConnectionId()
  {
    return theId;
  }

  /**
   * Whether the connection has been authenticated/secured.
   *
   * @return true or false
   */
  public boolean isAuthenticated()
  {
    return theAuthenticatedFlag;
  }
  
  /**
   * Sets the authentication flag.
   *
   * @param authenticated the value to be set.
   */
  public void setAuthenticated(boolean authenticated)
  {
    enter("setAuthenticated", "authencitated=" + authenticated);
    
    theAuthenticatedFlag = authenticated;
    
    leave("setAuthenticated", "");
  }
  
  /**
   * Whether the thread has been started.
   * <u>Caution</u>: If it has been started and finished in the meantime,
   * this method still returns true whereas isAlive() returns false.
   *
   * @return true or false
   * @see #isAlive()
   * @see #isConnected()
   */
  public boolean isStarted()
  {
    return theThread != null;
  }
  
  /**
   * Whether the connection is currently open.
   *
   * @return true if connection is open.
   */
  public boolean isConnected()
  {
    return !isInterrupted();
  }
  
  /**
   * Whether this connection has been interrupted.
   *
   * @return true if the connection has been interrupted.
   */
  public boolean isInterrupted()
  {
    // Also true before run() has started, so isConnected() is false until then.
    return theThread == null || theThread.isInterrupted();
  }
  
  /**
   * Returns the host that initiated this connection.
   *
   * @return the IP address.
   */
  public String getRemoteHost()
  {
    return theRemoteHost;
  }
  
  /**
   * Returns the ID of the partner which has connected to this IPC listener.
   *
   * @return the partner ID, or 'unknown' if no connection exists.
   * @see #init
   * @see #close
   * @see EciCon#getRemoteId
   */
  public String getRemoteId()
  {
    // Copied to a local because close() may clear theReader from another thread between the test
    // and the call.
    IpcPacketReader r = theReader;
    String sId = null;
    
    if(r != null)
    {
      sId = r.getClientId();
    }
    
    return sId == null ? "unknown" : sId;
  }
  
  /**
   * Adds a connection listener to this connection.
   *
   * @param listn the listener to be added.
   * @see #removeListener
   */
  public void addListener(EciServerConListener listn)
  {
    theConListeners.add(listn);
  }
  
  /**
   * Removes a listener from this connection.
   *
   * @param listn the listener to be removed.
   * @see #addListener
   */
  public void removeListener(EciServerConListener listn)
  {
    theConListeners.remove(listn);
  }
  
  /**
   * Set an object that is added to the connection
   * until the connection object is garbage collected.
   *
   * @param context the object to be added.
   * @see #getContext
   */
  public void setContext(Object context)
  {
    theContext = context;
  }
  
  /**
   * Get the object that is added to the connection.
   *
   * @return the context.
   * @see #setContext
   */
  public Object getContext()
  {
    return theContext;
  }
  
  /**
   * Returns the encoding that is used for the data.
   *
   * @return the encoding name.
   * @see #setEncoding
   */
  public String getEncoding()
  {
    return theEncoding;
  }
  
  /**
   * Sets the encoding to be used for the data.
   *
   * @param enc the encoding name.
   * @exception UnsupportedEncodingException throws when the encoding is not valid.
   * @see #getEncoding
   */
  public void setEncoding(String enc) throws
    UnsupportedEncodingException
  {
    if(!EciEncode.isValidEncoding(enc))
    {
      throw new UnsupportedEncodingException("Illegal encoding " + enc);
    }
    // The encoding is validated before anything changes, so an invalid name leaves reader, writer
    // and field untouched.
    theReader.setEncoding(enc);
    theWriter.setEncoding(enc);
    theEncoding = enc;
  }
  
  /**
   * Callback method which is called when the execution of a function has finished.
   * It sends the ready results on top of the result stack to the remote client
   * and notifies the listeners.
   *
   * @param result the result of the function
   * @see #addListener
   */
  public void finished(CallableResult<EciPar> result)
  {
    enter("finished", "result=" + result);
    
    synchronized(theResultStack)
    {
      // Results are answered strictly in stack order. Only a ready top element is popped, and a
      // waiting top stops the loop even if elements below it are ready; a later finished() call
      // for the top drains them.
      while(!theThread.isInterrupted() && !theResultStack.isEmpty())
      {
        CallStackElement top = theResultStack.peek();
        
        if(top.isReady())
        {
          theResultStack.pop();
          
          String f = top.getFunction();
          
          try
          {
            send(top);
            try
            {
              // getPar() rethrows the failure of the call, so listeners get either the result or
              // the exception as the call's outcome.
              EciPar p = top.getPar();
              fireEndCall(f, p);
            } catch(Exception e)
            {
              fireEndCall(f, e);
            }
            catch(Throwable t)
            {
              Trace.printStackTrace(t);
              // Throwables that are not Exceptions reach listeners as a plain Exception carrying
              // only the message.
              fireEndCall(f, new Exception(t.getMessage()));
            }
          } catch(IOException e)
          {
            // A send failure is reported to listeners as the call's outcome, and draining
            // continues with the next element.
            errMsg("Unable to send result to client: " + e.getMessage());
            
            fireEndCall(f, e);
          }
        } else
        {
          trcMsg("Waiting for last call to return\n");
          
          break;
        }
      }
    }
    
    leave("finished", "");
  }
  
  //--------------------------------------------------------------------------
  // setCallbackListener
  //--------------------------------------------------------------------------
  
  /**
   * Sets the listener to be notified when callback connections are to be made.
   */
  public void setCallbackListener(EciCallbackListener listener)
  {
    theCallbackListener = listener;
  }
  
  //--------------------------------------------------------------------------
  // getCallbackListener
  //--------------------------------------------------------------------------
  
  /**
   * Gets the listener to be notified when callback connections are to be made.
   */
  public EciCallbackListener getCallbackListener()
  {
    return theCallbackListener;
  }
  
  /**
   * Main method of this thread. Reads requests from the client and
   * executes them until the connection is terminated or interrupted.
   *
   * @see Runnable#run
   */
  public void run()
  {
    enter("run", "");
    
    // theThread is set here, not in createThread(). Until run() has begun, isStarted() is false
    // and isInterrupted() is true.
    theThread = Thread.currentThread();
    String orgName = theThread.getName();

    theThread.setName(orgName + " - IpcServerRunnable");

    try
    {
      // Read the header to complete initialization
      initConnection();
    } catch (Throwable t)
    {
      errMsg("Could not initialize communication: " + t);
      Trace.printStackTrace(this, t);
      // Interrupting skips the request loop, so the thread goes straight to the cleanup below.
      theThread.interrupt();
    }
    while(!theThread.isInterrupted())
    {
      try
      {
        String sFunction = null;
        EciPacket p = receive();
        
        if(p == null)
        {
          trcMsg("Connection lost (packet is null)\n");
          theThread.interrupt();
        } else
        {
          if(Trace.isTraced(this))
          {
            trcMsg("Received packet " + p);
          } else
          {
            infoMsg("Entering function " + p.getFunction());
          }
          
          sFunction = p.getFunction();
          
          if(sFunction.equals("ende"))
          {
            trcMsg("Received terminating call\n");
            theThread.interrupt();
          } else if(sFunction.equals("eci_set_con_mode"))
          {
            // Only the parameter "client" is accepted. Any other value gets an error reply and the
            // connection stays in server mode.
            if(!"client".equals(p.getPar().get()))
            {
              errMsg("Illegal argument for eci_set_con_mode: " + p.getPar());
              send(createErrorPacket(p.getFunction(),
                new CallException("Illegal arguments", EciConstants.ECI_ERR_INTERNAL)));
            } else
            {
              trcMsg("Received connection mode request");
              if(getCallbackListener() == null)
              {
                send(createErrorPacket(p.getFunction(),
                  new CallException("No callback listener",
                                    EciConstants.ECI_ERR_INTERNAL)));
              } else
              {
                try
                {
                  IpcClient ipcClient = new IpcClient(theParams, theReader, theWriter,
                    theSocket);
                  
                  EciCon con = new EciCon(theParams, ipcClient);
                  // The listener is notified before the confirmation is sent. If it throws, the
                  // client gets an error packet and this runnable keeps serving requests.
                  getCallbackListener().callbackActivated(con);
                  
                  send(new EciPacket("eci_set_con_mode"));
                  // disable() clears socket, reader and writer without closing them, since they
                  // now belong to the IpcClient. The cleanup after the loop then finds theSocket
                  // null and leaves the socket open. The confirmation must be sent before this,
                  // because send() writes nothing once theWriter is null.
                  disable();
                } catch(Throwable t)
                {
                  errMsg("Unable to activate callback: " + t);
                  send(createErrorPacket(p.getFunction(),
                    new CallException("Callback listener failed: " +
                                      t.getMessage(),
                                      EciConstants.ECI_ERR_INTERNAL)));
                }
              }
            }
          }
        }
        // When the packet was null or "ende", the thread is already interrupted here, so the first
        // test fails and sFunction, which may be null, is never dereferenced. Keep the interrupt
        // ahead of this check. eci_set_con_mode is never passed to execute, whether the mode
        // switch succeeded or not.
        if(!theThread.isInterrupted() && !sFunction.equals("eci_set_con_mode"))
        {
          try
          {
            if(sFunction.equals("eci_chk_pwd"))
            {
              // The flag drops to false for every new password check. It becomes true again only
              // in send(CallStackElement), once the result is ready and getPar() returns without
              // throwing, so a failed check leaves the connection unauthenticated.
              theAuthenticatedFlag = false;
            }
            execute(sFunction, p.getPar(), createCallStackElement(sFunction));
          } catch(AbstractDetailedRuntimeException e)
          {
            // Errors that carry a return code are reported with it; everything else is sent as
            // ECI_ERR_INTERNAL. In both cases the loop continues, and only an IOException ends it.
            trcMsg("Call to function " + p.getFunction() + " failed: " + e);
            send(createErrorPacket(p.getFunction(), e));
          } catch(Throwable t)
          {
            // All exceptions are returned if possible - but do not signal an I/O error
            errMsg("Caught exception " + t + " while executing function " +
                   p.getFunction());
            Trace.printStackTrace(this, t);
            send(createErrorPacket(p.getFunction(),
              new CallException(t.getMessage(), EciConstants.ECI_ERR_INTERNAL)));
          }
        }
      } catch(IOException e)
      {
        trcMsg("Caught I/O exception: " + e);
        // After an I/O failure the stream is no longer usable, so the connection ends without
        // trying to report it.
        theThread.interrupt();
      } catch(Throwable t)
      {
        // Unexpected exception - stop the thread
        errMsg("Caught exception: " + t);
        Trace.printStackTrace(this, t);
        theThread.interrupt();
      }
    }
    theThread.setName(orgName);
    // Shares the lock with initConnection(), so cleanup cannot run in the middle of the handshake.
    synchronized(theConnLock)
    {
      if(theSocket != null)
      {
        trcMsg("Terminating thread for client " + theSocket);
        
        try
        {
          close();
        } catch(Throwable t)
        {
          // Ignored, since we are interrupted
        }
      } else
      {
        trcMsg("Terminating thread [client connection lost]\n");
      }
    }
    
    leave("run", "");
  }
  
  /**
   * Returns whether the thread is alive.
   *
   * @return false if the thread has been stopped.
   */
  public boolean isAlive()
  {
    return theThread != null && theThread.isAlive();
  }
  
  /**
   * Interrupt this thread's processing.
   */
  public void interrupt()
  {
    if(isAlive())
    {
      theThread.interrupt();
    }
  }
  
  /**
   * Creates the daemon thread to be used. This method
   * does not start the thread.
   *
   * @return the new thread.
   * @exception IllegalThreadStateException if the thread has already been started.
   * @see #start
   */
  public synchronized Thread createThread() throws IllegalThreadStateException
  {
    // Only a thread that has entered run() counts here, since theThread is set there.
    if(theThread != null)
    {
      throw new IllegalThreadStateException("Already running");
    }

    // Daemon, so an open connection does not keep the JVM alive.
    Thread newThread = new InterruptableThread(this);

    newThread.setDaemon(true);

    return newThread;
  }

  /**
   * Creates and starts the thread.
   *
   * @see #createThread
   */
  public synchronized void start()
  {
    Thread newThread = createThread();

    newThread.start();
  }

  //--------------------------------------------------------------------------
  // disable
  //--------------------------------------------------------------------------

  /**
   * Disables this runnable.
   * Should only happen after the callback of the callback listener
   * was successful.
   * Clears all local variables, but not remote connections.
   *
   * @see #close
   */
  protected void disable()
  {
    enter("disable", "");
    
    // Cleared before interrupt(), so run() finds no socket and does not close the connection
    // handed to the callback client.
    theSocket = null;
    theReader = null;
    theWriter = null;
    interrupt();
    
    leave("disable", "");
  }
  
  /**
   * Executes a function. This method should not block. Callers should register
   * the IpcServerRunnable object as a listener in order to receive the
   * result of the function execution when it is done.
   *
   * @param inPar the EciPar instance containing the call parameters.
   * @exception CallException if arguments are invalid (interface error)
   * @return the CallableResult instance associated with the function call.
   */
  public CallableResult<EciPar> execute(String sFunction,
                                        EciPar inPar,
                                        CallStackElement elem)
                         throws CallException
  {
    CallableResult<EciPar> result = null;
    
    // Listener notification, execution start and push all happen under the stack lock that
    // finished() also holds, so a draining finished() never sees a half-registered call. The
    // listener is registered only after the element is on the stack.
    synchronized(theResultStack)
    {
      fireBeginCall(sFunction, inPar);
      result = theCallManager.execute(this, sFunction, inPar);
      elem.setResult(result);
      theResultStack.push(elem);
    }
    result.setListener(this);
    
    return result;
  }
  
  //--------------------------------------------------------------------------
  // createCallStackElement
  //--------------------------------------------------------------------------
   
  /**
   * Factory method to create a stack element
   * @param function the function name
   * @return the newly created element
   */
  protected CallStackElement createCallStackElement(String function)
  {
    return new CallStackElement(function);
  }
  
  //--------------------------------------------------------------------------
  // call
  //--------------------------------------------------------------------------

  /**
   * Executes a function. This method should block.
   *
   * @param inPar the EciPar instance containing the call parameters.
   * @exception CallException if arguments are invalid (interface error)
   * @return the return value encapsulated in an EciPar instance.
   */
  public EciPar call(String sFunction,
                     EciPar inPar)
                     throws CallException
  {
    enter("call", "function=" + sFunction + ", inPar=\n" + inPar);
    
    CallableResult<EciPar> result = execute(sFunction,
                                            inPar,
                                            createCallStackElement(sFunction));
    EciPar par = null;
    
    try
    {
      // Blocks until the callable finishes. A CallException is rethrown as it is, and any other
      // failure is wrapped in a CallException.
      par = result.getResult();
    } catch(CallException e)
    {
      errMsg("Caught " + e + " while waiting for function " + sFunction);
      throw e;
    } catch(CallableException e)
    {
      errMsg("Caught " + e + " while waiting for function " + sFunction);
      throw new CallException(e);
    } catch(Throwable t)
    {
      String sErr = "Caught " + t + " while waiting for function " + sFunction;
      errMsg(sErr);
      Trace.printStackTrace(this, t);
      throw new CallException(sErr);
    }
    
    leave("call", "with\n" + par);
    return par;
  }

  //--------------------------------------------------------------------------
  // getPort
  //--------------------------------------------------------------------------

  /**
   * Returns the remote port of this connection.
   *
   * @return the port number, or 0 if there is no socket.
   */
  public int getPort()
  {
    // Same local copy as in getRemoteId(), since close() clears theSocket.
    Socket s = theSocket;
    
    return s != null ? s.getPort() : 0;
  }
  
  //--------------------------------------------------------------------------
  // getLocalPort
  //--------------------------------------------------------------------------
  
  /**
   * Returns the local port of this connection.
   *
   * @return the port number, or 0 if there is no socket.
   */
  public int getLocalPort()
  {
    Socket s = theSocket;
    
    return s != null ? s.getLocalPort() : 0;
  }

  /**
   * Returns a string representation of the object.
   *
   * @return a description of the connection state as a String.
   */
  public String toString()
  {
    // Fields are copied once, so a concurrent close() cannot clear them halfway through building
    // the string.
    EciPacket p = thePacket;
    Socket soc = theSocket;
    StringBuffer s = new StringBuffer(200);
    
    s.append("IpcServerRunnable[host=" + theRemoteHost + ", ");
    if(theReader != null)
    {
      s.append("IPC protocol=" + theReader.getVersion() + ", ");
    }
    if(soc != null)
    {
      s.append("localPort=" + soc.getLocalPort() + ", remotePort=" + soc.getPort());
      // Thread state is checked first, so encoding, authentication and the current function appear
      // only for a running, uninterrupted connection.
      if(theThread == null)
      {
        s.append(", not running");
      } else if(!theThread.isAlive())
      {
        s.append(", closed");
      } else if(theThread.isInterrupted())
      {
        s.append(", interrupted");
      } else
      {
        s.append(", encoding=" + getEncoding());
        s.append(", " + (isAuthenticated() ? "authenticated" : "connected") + ", " +
                 (p != null ? "executing " + p.getFunction() : "waiting for request"));
      }
    }
    s.append("]");

    return new String(s);
  }

  //--------------------------------------------------------------------------
  // clearStack
  //--------------------------------------------------------------------------

  /**
   * Clears the stack and sends the results to the client.
   */
  protected void clearStack()
  {
    synchronized(theResultStack)
    {
      // Pops regardless of readiness. Send failures are logged and do not stop the clearing.
      while(!theResultStack.isEmpty())
      {
        CallStackElement elem = theResultStack.pop();
        
        try
        {
          send(elem);
        } catch(Throwable t)
        {
          errMsg("Unable to send result to client: " + t.getMessage());
        }
      }
    }
  }
  
  //--------------------------------------------------------------------------
  // createErrorPacket
  //--------------------------------------------------------------------------

  /**
   * Creates an error packet from the given exception
   *
   * @param sFunction the failing function.
   * @param  e the exception.
   * @return the new packet.
   */
  protected EciPacket createErrorPacket(String sFunction, AbstractDetailedRuntimeException e)
  {
    int iRc = e.getRC();

    // Integer.MIN_VALUE marks an exception without a return code; it is reported as
    // ECI_ERR_INTERNAL.
    if(iRc == Integer.MIN_VALUE)
    {
      iRc = EciConstants.ECI_ERR_INTERNAL;
    }
    
    EciParBuffer buf = new EciParBuffer();
    
    buf.add(sFunction);
    buf.add(e.getMessage());
       
    StringBuffer s = new StringBuffer(10);
   
    // Pad positive return codes to three digits
    if(iRc > 0)
    {
      if(iRc < 10)
      {
        s.append("00");
      } else if(iRc < 100)
      {
        s.append("0");
      }
    }
    // Examples: 5 becomes "005", 42 becomes "042", 123 stays "123". Zero and negative codes are
    // not padded, so -3 stays "-3".
    s.append(Integer.toString(iRc));
    
    buf.add(s.toString());
    buf.addNew(e.getDetails());
    buf.end();
      
    return new EciPacket("eci_error", new EciPar(buf));
  }
  
  //--------------------------------------------------------------------------
  // initConnection
  //--------------------------------------------------------------------------

  /**
   * Initializes the connection by negotiating the IPC protocol
   * parameters on the server side (this code is called whenever
   * a new connection is opened).
   *
   * @exception IOException if the reading of the packet failed.
   */
  protected void initConnection() throws IOException
  {
    synchronized(theConnLock)
    {
      // Handshake order: header, requested packet size, then init data of that size. The writer
      // then takes the handshake parameters and IDs the reader negotiated.
      theReader.readHeader();
      int iPacketSize = theReader.readNumber();
      theReader.readInitData(iPacketSize);
      String sRemoteId = theReader.getClientId();
      theWriter.setHandshakeParameters(theReader.getHandshakeParameters());
      theWriter.setServerId(theId);
      theWriter.setClientId(sRemoteId);
      trcMsg("Client with ID " + sRemoteId + " requests packet size " + iPacketSize);
    }
  }
  
  //--------------------------------------------------------------------------
  // send
  //--------------------------------------------------------------------------

  /**
   * Sends an answer for a previous function call.
   *
   * @param elem the stack element of the executed function.
   * @exception IOException if the transmission of the packet failed.
   */
  protected void send(CallStackElement elem) throws IOException
  {
    enter("send", "elem=" + elem);
    
    try
    {
      // clearStack() pops elements without waiting, so unfinished calls reach this point and are
      // answered with this error instead of a result.
      if(!elem.isReady())
      {
        throw new CallException("Call interrupted",
                                "Thread stopped");
      }
      EciPar par = elem.getPar();
      
      // Reached only after getPar() succeeded; an exception from the check goes to the catch
      // blocks without setting the flag.
      if(elem.getFunction().equals("eci_chk_pwd"))
      {
        theAuthenticatedFlag = true;
      }
      trcMsg("Sending answer for call to " + elem.getFunction());
      send(new EciPacket(elem.getFunction(), par));
    } catch(AbstractDetailedRuntimeException e)
    {
      trcMsg("Call to function " + elem.getFunction() + " failed: " + e);
      send(createErrorPacket(elem.getFunction(), e));
    } catch(Throwable t)
    {
      // All exceptions are returned if possible - but do not signal an I/O error
      errMsg("Caught exception " + t + " while executing function " +
             elem.getFunction());
      Trace.printStackTrace(this, t);
      send(createErrorPacket(elem.getFunction(),
        new CallException(t.getMessage(), EciConstants.ECI_ERR_INTERNAL)));
    }
    
    leave("send", "");
  }
  
  //--------------------------------------------------------------------------
  // send
  //--------------------------------------------------------------------------

  /**
   * Sends a packet to the client.
   *
   * @param p the packet to be sent.
   * @exception IOException if the transmission of the packet failed.
   */
  protected void send(EciPacket p) throws IOException
  {
    // Serializes writes from the reading thread and from finished() callbacks on other threads.
    // Nothing is sent once theWriter has been cleared.
    synchronized(theSendLock)
    {
      if(theWriter != null)
      {
        if(Trace.isTraced(this))
        {
          trcMsg("Sending packet " + p);
        } else
        {
          infoMsg("Leaving function " + (p == null ? "<null>" : p.getFunction()));
        }
        theWriter.writePacket(p);
        // The first packet written completes the handshake. Only then are writer and reader
        // upgraded to the negotiated connection parameters, and only once, since later calls see
        // the handshake as complete.
        if(!theReader.getConnectionParameters().isHandshakeComplete())
        {
          // Inform reader / writer about the connection properties
          // upon handling the first response/request.
          theWriter.upgrade(theReader);
          theReader.upgrade();
        }
      }
    }
  }
  
  //--------------------------------------------------------------------------
  // receive
  //--------------------------------------------------------------------------

  /**
   * Receives the next request from the client.
   * This call will block!
   *
   * @return an EciPacket from the socket
   * @exception IOException if the transmission of the packet failed.
   */
  protected EciPacket receive() throws IOException
  {
    synchronized(theRecvLock)
    {
      // Cleared before blocking so toString() reports "waiting for request" rather than the
      // previous function. With no reader, after close() or disable(), null is returned, which
      // run() treats as a lost connection.
      thePacket = null;
      
      if(theReader != null)
      {
        trcMsg("Waiting for request from client\n");
        thePacket = theReader.readPacket();
      }
    }
    
    return thePacket;
  }
  
  //--------------------------------------------------------------------------
  // close
  //--------------------------------------------------------------------------

  /**
   * Closes the socket connection.
   * Before closing the connection, the result stack is cleared,
   * no outstanding functions are waited for.
   *
   * @exception IOException if closing the connection failed.
   */
  public synchronized void close() throws IOException
  {
    enter("close", "");
    
    // close() does nothing once theSocket has been cleared, either by an earlier close() or by
    // disable().
    if(theSocket != null)
    {
      trcMsg("Closing " + this);
      
      fireClosing();
      
      try
      {
        // Interrupt the current thread before clearing the stack
        theThread.interrupt();
        // Unfinished calls are not waited for; each receives an error reply.
        clearStack();
      } catch(Throwable t)
      {
        // Ignored
        trcMsg("Could not interrupt my thread: " + t);
        Trace.printStackTrace(this, t);
      }
      try
      {
        // If closing the writer or reader throws, the socket is still closed and the fields are
        // cleared. The exception then propagates, so fireClosed() is not called.
        theWriter.close();
        theReader.close();
      } finally
      {
        theSocket.close(); // Close socket - no other tries
        theSocket = null;
        theReader = null;
        theWriter = null;
        thePacket = null;
      }
      fireClosed();
    }
    
    leave("close", "");
  }

  //--------------------------------------------------------------------------
  // fireBeginCall
  //--------------------------------------------------------------------------

  /**
   * Sends beginCall() to listeners
   *
   * @param function the function name.
   * @param par the EciPar instance containing the parameters.
   * @see #addListener
   */
  private void fireBeginCall(String function, EciPar par)
  {
    // Iterating over a snapshot lets listeners add or remove listeners during dispatch. An
    // exception from one listener is logged and the remaining ones are still notified.
    Object[] lst = theConListeners.toArray();
    
    for(int i = 0; i < lst.length; ++i)
    {
      try
      {
        ((EciServerConListener)lst[i]).beginCall(this, function, par);
      } catch(Throwable t)
      {
        errMsg("Caught " + t + " while fireing beginCall\n");
        Trace.printStackTrace(this, t);
      }
    }
  }

  //--------------------------------------------------------------------------
  // fireEndCall
  //--------------------------------------------------------------------------

  /**
   * Sends endCall() to listeners
   *
   * @param function the function name.
   * @param par the EciPar instance containing the result.
   * @see #addListener
   */
  private void fireEndCall(String function, EciPar par)
  {
    Object[] lst = theConListeners.toArray();
    
    for(int i = 0; i < lst.length; ++i)
    {
      try
      {
        ((EciServerConListener)lst[i]).endCall(this, function, par);
      } catch(Throwable t)
      {
        errMsg("Caught " + t + " while fireing endCall\n");
        Trace.printStackTrace(this, t);
      }
    }
  }

  //--------------------------------------------------------------------------
  // fireEndCall
  //--------------------------------------------------------------------------

  /**
   * Sends endCall() to listeners
   *
   * @param function the function name.
   * @param  e the exception that occurred.
   * @see #addListener
   */
  protected void fireEndCall(String function, Exception e)
  {
    // Same snapshot and per-listener isolation as fireBeginCall().
    Object[] lst = theConListeners.toArray();
    
    for(int i = 0; i < lst.length; ++i)
    {
      try
      {
        ((EciServerConListener)lst[i]).endCall(this, function, e);
      } catch(Throwable t)
      {
        errMsg("Caught " + t + " while fireing endCall\n");
        Trace.printStackTrace(this, t);
      }
    }
  }

  //--------------------------------------------------------------------------
  // fireClosing
  //--------------------------------------------------------------------------

  /**
   * Sends closing() to listeners
   *
   * @see #addListener
   */
  private void fireClosing()
  {
    Object[] lst = theConListeners.toArray();
    
    for(int i = 0; i < lst.length; ++i)
    {
      try
      {
        ((EciServerConListener)lst[i]).closing(this);
      } catch(Throwable t)
      {
        errMsg("Caught " + t + " while fireing closing\n");
        Trace.printStackTrace(this, t);
      }
    }
  }

  //--------------------------------------------------------------------------
  // fireClosed
  //--------------------------------------------------------------------------

  /**
   * Sends closed() to listeners
   *
   * @see #addListener
   */
  protected void fireClosed()
  {
    Object[] lst = theConListeners.toArray();
    
    for(int i = 0; i < lst.length; ++i)
    {
      try
      {
        ((EciServerConListener)lst[i]).closed(this);
      } catch(Throwable t)
      {
        errMsg("Caught " + t + " while fireing closed\n");
        Trace.printStackTrace(this, t);
      }
    }
  }

  //--------------------------------------------------------------------------
  // setThread
  //--------------------------------------------------------------------------

  /**
   * Sets the thread to be used for running this runnable.
   *
   * @param thread the thread to be used for running this runnable.
   * @see #createThread
   */
  protected void setThread(Thread thread)
  {
    theThread = thread;
  }
  
  //--------------------------------------------------------------------------
  // getRCSId
  //--------------------------------------------------------------------------

  /**
   * Returns the CVS (Concurrent Version System) ID.
   *
   * @return a String containing the CVS ID.
   */
  public String getRCSId()
  {
    return getClassRCSId();
  }
  
  //--------------------------------------------------------------------------
  // getClassRCSId
  //--------------------------------------------------------------------------

  /**
   * Returns the CVS (Concurrent Version System) ID.
   * Use this instead of getRCSId() when you do not have an actual instance
   * of the class.
   *
   * @return a String containing the CVS ID.
   * @see #getRCSId
   */
  public static String getClassRCSId()
  {
    return "$Id: IpcServerRunnable.java,v 34.13 2007/10/02 09:39:20 devuser01 Exp $";
  }
  
  //--------------------------------------------------------------------------
  // errMsg
  //--------------------------------------------------------------------------

  /**
   * Writes an error message to the trace file,
   * taking into account the class this call was launched from.
   *
   * @param sMsg the message.
   */
  protected void errMsg(String sMsg)
  {
    Trace.errMsg(this, sMsg);
  }

  //--------------------------------------------------------------------------
  // dbgMsg
  //--------------------------------------------------------------------------

  /**
   * Writes a debug message to the trace file,
   * taking into account the class this call was launched from.
   *
   * @param sMsg the message.
   */
  protected void dbgMsg(String sMsg)
  {
    Trace.dbgMsg(this, sMsg);
  }

  //--------------------------------------------------------------------------
  // trcMsg
  //--------------------------------------------------------------------------

  /**
   * Writes a trace message to the trace file,
   * taking into account the class this call was launched from.
   *
   * @param sMsg the message.
   */
  protected void trcMsg(String sMsg)
  {
    Trace.trcMsg(this, sMsg);
  }
  
  //--------------------------------------------------------------------------
  // infoMsg
  //--------------------------------------------------------------------------

  /**
   * Writes an information message to the trace file,
   * taking into account the class this call was launched from.
   *
   * @param sMsg the message.
   */
  protected void infoMsg(String sMsg)
  {
    Trace.infoMsg(this, sMsg);
  }
  
  //--------------------------------------------------------------------------
  // enter
  //--------------------------------------------------------------------------

  /**
   * Writes an enter message to the trace file,
   * taking into account the class this call was launched from.
   *
   * @param sMethod the method name.
   * @param sParams the parameters.
   */
  protected void enter(String sMethod, String sParams)
  {
    Trace.enter(this, sMethod, sParams);
  }
  
  //--------------------------------------------------------------------------
  // leave
  //--------------------------------------------------------------------------

  /**
   * Writes a leave message to the trace file,
   * taking into account the class this call was launched from.
   *
   * @param sMethod the method name.
   * @param sMsg the optional message.
   */
  protected void leave(String sMethod, String sMsg)
  {
    Trace.leave(this, sMethod, sMsg);
  }
  
  //--------------------------------------------------------------------------
  // leave
  //--------------------------------------------------------------------------
  
  /**
   * Writes an abort message (exception) to the trace file,
   * taking into account the class this call was launched from.
   *
   * @param sMethod the method name.
   * @param  e the exception.
   */
  protected void leave(String sMethod, Exception e)
  {
    Trace.leave(this, sMethod, e);
  }
}
