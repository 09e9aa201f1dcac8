package com.jalvono.eci;

import com.jalvono.share.trace.Logger;
import com.jalvono.share.trace.Trace;

import java.io.IOException;
import java.util.HashMap;

/**
 * A factory that creates concrete implementations of EciConnection.
 * <p>
 * The implementation is chosen by the class of the given EciConParams, its superclasses or its
 * interfaces. Implementations are registered with <code>registerImpl</code> and can be removed
 * again with <code>deregisterImpl</code>.
 * 
 * @see #registerImpl(Class, Class)
 * @see #deregisterImpl(Class, Class)
 * 
 */
public final class EciConnectionFactory {
  /* Private logger. */
  private static Logger                                        log                      = Trace.getLogger(EciConnectionFactory.class);

  /* Map of EciConnection implementations to be intantiated. */
  private static HashMap<Class<? extends EciConParams>, Class<? extends EciConnection>> theImplMap               = new HashMap<Class<? extends EciConParams>, Class<? extends EciConnection>>();

  /* Map of EciCallbackServer implementations to be intantiated. */
  private static HashMap<Class<? extends EciConParams>, Class<? extends EciCallbackServer>> theCallbackServerImplMap = new HashMap<Class<? extends EciConParams>, Class<? extends EciCallbackServer>>();

  /* Initialize class by */
  static {
    /* by registering the ECI implementations known to exist. */
    registerImpl(EciConParams.class, EciCon.class);
    // EciClientParams is a subtype of EciConParams, so this entry is found before the EciConParams
    // one when the superclass chain is walked. EciClientParams therefore yields an EciClient
    // instead of an EciCon, and the cast in connect(EciClientParams) depends on this entry.
    registerImpl(EciClientParams.class, EciClient.class);
    /* by registering the ECI Callback Server implementations known to exist. */
    registerCallbackServerImpl(EciConParams.class, DefaultEciCallbackServer.class);
  } // static

  /**
   * Prevents instantiation of class.
   */
  private EciConnectionFactory() {
    // Empty.
  }

  /**
   * Connects to the Agile server by creating a connection object of a concrete EciConnection.
   * 
   * @param aCon
   *        to be cloned.
   * @return new EciConnection object.
   * @exception ConnectionException
   *            Throws if class is not registered or a connection cannot be obtained.
   * @see EciConnectionFactory
   * @see EciConParams
   */
  public static EciConnection connect( EciConnection aCon ) throws ConnectionException {
    log.enter( "connect", "aCon=" + aCon );
    // The implementation is chosen by the class of the existing connection's parameters, so the
    // new connection is of the type registered for them, not necessarily of the type of aCon.
    EciConnection con = instantiateImpl( aCon.getParams() );
    con.connect( aCon );
    log.leave( "connect", "con=" + con );
    return con;
  } // connect

  /**
   * Connects to the Agile server by creating a connection object of a concrete EciConnection
   * class identified by the specified subclass of EciConParams.
   * 
   * @param params
   *        EciConParams subclass is associated with the desired EciConnection subclass.
   * @return new EciConnection object.
   * @exception ConnectionException
   *            Throws if class is not registered or a connection cannot be obtained.
   * @see EciConnectionFactory
   * @see EciConParams
   */
  public static EciConnection connect( EciConParams params ) throws ConnectionException {
    log.enter( "connect", "params=" + params );
    EciConnection con = instantiateImpl( params );
    con.connect( params );
    log.leave( "connect", "con=" + con );
    return con;
  } // connect

  /**
   * Connects to the Agile server by creating a connection object of a concrete EciConnection
   * class identified by the specified subclass of EciClientParams.
   * 
   * @param params
   *        EciClientParams subclass is associated with the desired EciConnection subclass.
   * @return new EciClient object.
   * @exception ConnectionException
   *            Throws if class is not registered or a connection cannot be obtained.
   * @see EciConnectionFactory
   * @see EciClientParams
   */
  public static EciClient connect( EciClientParams params ) throws ConnectionException {
    // The cast succeeds only while the entry nearest to the params' class maps to EciClient or a
    // subclass of it. Registering another implementation for EciClientParams makes this throw
    // ClassCastException.
    return  (EciClient)connect((EciConParams) params);
  } // connect

  /**
   * Creates a callbackServer of a specified subclass of {@link EciConParams}, initialized
   * without an {@link EciCallableManager}.
   * 
   * @param params
   * @return callbackServer
   * @exception IOException
   *            passed from called functions
   * @see EciCallbackServer
   */
  public static EciCallbackServer createCallbackServer( EciConParams params ) throws IOException {
    EciCallbackServer srv = instantiateCallbackServerImpl( params );
    // No call manager is given; init receives null for it.
    srv.init( params, null );
    return srv;
  } // createCallbackServer

  /**
   * Creates a callbackServer of a a specified subclass of 
   * {@link EciConParams}, initialized with the given {@link EciCallableManager}.
   * 
   * @param params
   * @param callManager
   * @return callbackServer
   * @exception IOException
   *            passed from called functions
   * @see EciCallbackServer
   */
  public static EciCallbackServer createCallbackServer( EciConParams params, EciCallableManager callManager ) throws IOException {
    EciCallbackServer srv = instantiateCallbackServerImpl( params );
    srv.init( params, callManager );
    return srv;
  } // createCallbackServer

  /**
   * Creates a callbackServer chosen by the parameters of <code>con</code> and initialized with
   * <code>con</code> and <code>callManager</code>.
   * 
   * @param con 
   * @param callManager
   * @return callbackServer
   * @throws IOException passed from called functions
   * @see EciCallbackServer
   */
  public static EciCallbackServer createCallbackServer( EciConnection con, EciCallableManager callManager ) throws IOException {
    // Only the parameters pick the implementation; init then receives the connection itself.
    EciCallbackServer srv = instantiateCallbackServerImpl( con.getParams() );
    srv.init( con, callManager );
    return srv;
  } // createCallbackServer
  
  /**
   * Instantiates an implementation of EciCon class using EciConParams subclass as the context.
   * 
   * @param params
   *        implementations context.
   * @exception ConnectionException
   *            Throwed if the context has no installed ECI implementation.
   */
  private static EciConnection instantiateImpl( EciConParams params ) throws ConnectionException {
    EciConnection con = null;
    Class<? extends EciConnection> impl = null;
    // The map lock is held for both lookup and construction, so a concurrent register or
    // deregister waits until the instance is built.
    synchronized( theImplMap ) {
      // A null params fails here with NullPointerException.
      Class<?> contextClass = params.getClass();
      // Walk from the concrete class up to Object; the nearest registered class wins. For example,
      // a subclass of EciClientParams gets EciClient, not EciCon.
      do {
        impl = theImplMap.get( contextClass );
        if( impl == null ) {
          contextClass = contextClass.getSuperclass();
        }
      } while( impl == null && contextClass != null );

      if( impl == null ) {
        // Interfaces are tried only when no class in the chain is registered. Only interfaces
        // declared directly by the concrete class are searched, in declaration order; interfaces
        // of superclasses and superinterfaces are not.
        Class<?>[] interfaces = params.getClass().getInterfaces();
        for( int i = 0; impl == null && i < interfaces.length; i++ ) {
          contextClass = interfaces[i];
          impl = theImplMap.get( contextClass );
        }
      }
      if( impl == null ) {
        throw new ConnectionException( "No ECI implementation for context class " + params.getClass() );
      }
      try {
        // The implementation needs an accessible no-argument constructor. Any failure, including
        // errors and exceptions thrown by the constructor, is logged and wrapped in
        // ConnectionException.
        con = impl.newInstance();
      } catch( Throwable t ) {
        log.printStackTrace( t );
        throw new ConnectionException( "Connection instantiation failed: ", t );
      }
    }
    return con;
  } // instantiateImpl

  /**
   * Instantiates an implementation of EciCallbackServer class using EciConParams subclass as the context.
   * 
   * @param params
   *        implementations context.
   * @exception ConnectionException
   *            Throwed if the context has no installed ECI implementation.
   */
  private static EciCallbackServer instantiateCallbackServerImpl( EciConParams params ) throws ConnectionException {
    EciCallbackServer srv = null;
    Class<? extends EciCallbackServer> impl = null;
    // Same lookup as instantiateImpl, against the callback server map: class chain first, then
    // directly declared interfaces.
    synchronized( theCallbackServerImplMap ) {
      Class<?> contextClass = params.getClass();
      do {
        impl = theCallbackServerImplMap.get( contextClass );
        if( impl == null ) {
          contextClass = contextClass.getSuperclass();
        }
      } while( impl == null && contextClass != null );

      if( impl == null ) {
        Class<?>[] interfaces = params.getClass().getInterfaces();
        for( int i = 0; impl == null && i < interfaces.length; i++ ) {
          contextClass = interfaces[i];
          impl = theCallbackServerImplMap.get( contextClass );
        }
      }
      if( impl == null ) {
        throw new ConnectionException( "No CallbackServer implementation for context class " + params.getClass() );
      }
      try {
        srv = impl.newInstance();
      } catch( Throwable t ) {
        log.printStackTrace( t );
        throw new ConnectionException( "CallbackServer instantiation failed: ", t );
      }
    }
    return srv;
  } // instantiateCallbackServerImpl

  /**
   * Registers a class extending abstract class EciConnection with ECI implementation provider. The
   * class maybe used to instantiate communication paths to the ECI server.
   * 
   * The implementation is registered using the context as a unique key, which means that the same
   * context can only be used by one implementation.
   * <p>
   * Implementations may register with one or more implementation context. The context is identified
   * by the concrete subclass of EciConParams - or by the implemented interface(s) of EciConParams.
   * The implementation is used when an EciConnection instance is required for a given Eci context
   * (EciConParams subclass).
   * 
   * @param params
   *        implementations context. EciConParams subclass or EciConParams interface.
   * @param impl
   *        implementations entry class, which must extend abstract class EciConnection.
   * @exception IllegalStateException
   *            Throwed if an ECI interface implementation has already been registered on the
   *            specified Context
   * @see EciConParams
   */
  public static void registerImpl( Class<? extends EciConParams> params, Class<? extends EciConnection> impl ) throws IllegalStateException {
    // A null impl fails here on getName before the map is touched.
    log.enter( "registerImpl", "context=" + params + ", impl=" + impl.getName() );
    synchronized( theImplMap ) {
      // Keys are exact classes. An existing entry is never replaced, so it must be deregistered
      // first. A subclass key does not conflict with its superclass key.
      Class<? extends EciConnection> currentImpl = theImplMap.get( params );
      if( currentImpl != null ) {
        log.error( "Implementation for context " + params + " already registered as " + currentImpl.getName() );
        throw new IllegalStateException( "Cannot register ECI implementation" );
      }
      theImplMap.put( params, impl );
    }
    log.leave( "registerImpl", "" );
  } // registerImpl

  /**
   * Unregisters an installed ECI implementation.
   * 
   * @param params
   *        implementations context. EciConParams subclass or EciConParams interface.
   * @param impl
   *        the implementation expected to be registered for <code>params</code>.
   * @see EciConParams
   */
  public static void deregisterImpl( Class<? extends EciConParams> params, Class<? extends EciConnection> impl ) {
    log.enter( "deregisterImpl", "context=" + params + ", impl=" + impl.getName() );
    synchronized( theImplMap ) {
      Class<? extends EciConnection> currentImpl = theImplMap.get( params );
      // Matching is by class name, not identity, so a same-named class from another class loader
      // also removes the entry. A mismatch or missing entry only logs a warning.
      if( currentImpl != null && impl.getName().equals( currentImpl.getName() ) ) {
        theImplMap.remove( params );
      } else {
        log.warn( "Implementation " + impl.getName() + " is not registered for context " + params );
      }
    }
    log.leave( "deregisterImpl", "" );
  } // deregisterImpl

  /**
   * Registers a class extending abstract class EciCallbackServer with ECI implementation provider. The
   * class will be used to instantiate callback servers.
   * The implementation is registered using the context as a unique key, which means that the same
   * context can only be used by one implementation.
   * <p>
   * Implementations may register with one or more implementation context. The context is identified
   * by the concrete subclass of EciConParams - or by the implemented interface(s) of EciConParams.
   * 
   * @param params
   *        implementations context. EciConParams subclass or EciConParams interface.
   * @param impl
   *        implementations entry class, which must extend abstract class EciCallbackServer.
   * @exception IllegalStateException
   *            Throwed if an ECI interface implementation has already been registered on the
   *            specified Context
   * @see EciConParams
   */
  public static void registerCallbackServerImpl( Class<? extends EciConParams> params, Class<? extends EciCallbackServer> impl ) throws IllegalStateException {
    log.enter( "registerCallbackServerImpl", "context=" + params + ", impl=" + impl.getName() );
    synchronized( theCallbackServerImplMap ) {
      // Duplicates are rejected as in registerImpl. The default entry for EciConParams must be
      // deregistered before another implementation can take its place.
      Class<? extends EciCallbackServer> currentImpl = theCallbackServerImplMap.get( params );
      if( currentImpl != null ) {
        log.error( "Implementation for context " + params + " already registered as " + currentImpl.getName() );
        throw new IllegalStateException( "Cannot register ECI implementation" );
      }
      theCallbackServerImplMap.put( params, impl );
    }
    log.leave( "registerCallbackServerImpl", "" );
  } // registerCallbackServerImpl

  /**
   * Unregisters an installed ECI callback server implementation.
   * 
   * @param params
   *        implementations context. EciConParams subclass or EciConParams interface.
   * @param impl
   *        the implementation expected to be registered for <code>params</code>.
   * @see EciConParams
   */
  public static void deregisterCallbackServerImpl( Class<? extends EciConParams> params, Class<? extends EciCallbackServer> impl ) {
    log.enter( "deregisterCallbackServerImpl", "context=" + params + ", impl=" + impl.getName() );
    synchronized( theCallbackServerImplMap ) {
      Class<? extends EciCallbackServer> currentImpl = theCallbackServerImplMap.get( params );
      // Matched by name as in deregisterImpl; on a mismatch the entry stays and only a warning is
      // logged.
      if( currentImpl != null && impl.getName().equals( currentImpl.getName() ) ) {
        theCallbackServerImplMap.remove( params );
      } else {
        log.warn( "Implementation " + impl.getName() + " is not registered for context " + params );
      }
    }
    log.leave( "deregisterCallbackServerImpl", "" );
  } // deregisterCallbackServerImpl

  /**
   * Returns the RCS Id of this class.
   * 
   * @return RCS Id.
   */
  public static String getClassRCSId() {
    return "$Id: EciConnectionFactory.java,v 34.6 2007/07/10 17:56:19 brg Exp $";
  }
}
