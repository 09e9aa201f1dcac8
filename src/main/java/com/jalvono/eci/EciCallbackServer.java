package com.jalvono.eci;

import java.io.IOException;

/** This class receives TCP/IP callbacks from the server
 * (e.g. MAC informers). Short messages are directly printed on the screen,
 * long messages create an event that is sent to registered callback
 * objects. */
public interface EciCallbackServer
 extends EciServerConnection {
  /** First time initialization of this callback server. The arguments
   * passed to this init method identify the sending (external) server
   * to which a callback socket connection shall be created.
   * Once initialized, the callback server will automatically create a
   * a server socket and await connections from the external server (this
   * takes place in a background thread).
   * @param baseCon The ECI connection which the external server provides
   *        to us (i.e. a callback listener doesn't have a concrete
   *        parameter object).
   * @param callables The {@link CallableManager} for incoming callbacks.
   * @exception ConnectionException Thrown on various error conditions
   *       that cause the ECI connection to fail.
   * @exception IOException Thrown if the callback socket could not be
   *       created.
   * @exception IllegalStateException If the callback server has already
   *       been initialized. */
  void init(EciConnection baseCon, EciCallableManager callables)
    throws ConnectionException, IOException;
  /** First time initialization of this callback server. The arguments
   * passed to this init method identify the external server to which a
   * callback shall be sent.
   * Once initialized, the callback server will automatically create a
   * a server socket and wait for connections from the external server 
   * (this takes place in a background thread).
   * @param params The parameters for the ECI connection to the external
   *        server. These parameters also contain a callback tag, which
   *        lets this server recognize callbacks that come from this client.
   * @param callables The {@link CallableManager} for incoming callbacks.
   * @exception ConnectionException Thrown on various error conditions
   *       that cause the ECI connection to fail.
   * @exception IOException Thrown if the callback socket could not be
   *       created.
   * @exception IllegalStateException If the callback server has already
   *       been initialized. */
  void init(EciConParams params, EciCallableManager callables)
    throws ConnectionException, IOException;

  /** Returns the callback manager for this callback server. */
  EciCallableManager getCallableManager();
  /**
   * Attaches an arbitrary context object to this callback server.
   */
  void setContext(Object obj);
  /**
   * Returns the context object attached with setContext().
   */
  Object getContext();
  /** Returns true if this callback server has been started. */
  boolean isStarted();
  /** Returns true if this callback server is connected to the external
   * server. */
  boolean isConnected();
  /** Returns true if this callback has been interrupted. */
  boolean isInterrupted();
  /** Returns true if this callback server accepts input from the
   * callback parter. */
  boolean isAlive();
  /** If the callback server has been started, this method will disconnect
   *  the client sockets and interrupt the callback server thread. After
   *  this method has been invoked, the callback server waits for a client
   *  socket connection. */
  void interrupt();
  /** Starts this callback server as listen thread.
   * @exception IllegalThreadStateException If the method is called when this
   *            callback server has not been initalized.
   */
  void start() throws IllegalThreadStateException;
  /** Absolutely kills the callback server.
   * @exception IOException On network errors.
   */
  void close() throws IOException;

  /** A callback listener will receive short and long callback messages. */
  public void setCallbackListener(EciCallbackListener listener);

  /** Returns the currently active callback listener. Returns null if
   * no callback listener has been registered. */
  public EciCallbackListener getCallbackListener();
} /* class EciCallbackServer */
