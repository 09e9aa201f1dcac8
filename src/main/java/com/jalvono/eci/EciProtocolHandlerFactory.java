package com.jalvono.eci;

import com.jalvono.share.trace.Logger;
import com.jalvono.share.trace.Trace;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * The EciProtocolHandlerFactory defines a registry of all protocol handlers
 * available for ECI.
 * <p>
 * The registry maps a connection type (a ConTypeEnum) to a handler class.
 * </p>
 *
 * @see EciConParams
 */
public class EciProtocolHandlerFactory {

   private static Logger log =
      Trace.getLogger(EciProtocolHandlerFactory.class);

   /** instance of this factory class (always singleton) */
   private static EciProtocolHandlerFactory theInstance = null;

   /**
    * Map of different handler classes. Default is <tt>ConTypeEnum.TCPIP</tt>
    * for IpcClient and <tt>ConTypeEnum.DDE</tt> for NativeClient.
    */
   private static Map<ConTypeEnum,Class<? extends EciProtocolHandler>> theHandlerClasses =
      new HashMap<ConTypeEnum,Class<? extends EciProtocolHandler>>();
   static {
      // The built-in types are registered at class load, so registerHandler() can never replace
      // TCPIP or DDE.
      theHandlerClasses.put(ConTypeEnum.TCPIP, IpcClient.class);
      theHandlerClasses.put(ConTypeEnum.DDE, NativeClient.class);
      }

   protected EciProtocolHandlerFactory() {
   }

   /** Returns instance of Factory */
   public static synchronized EciProtocolHandlerFactory getInstance() {
      // Creation happens under the class lock, so concurrent first calls share one instance.
      if (theInstance == null) theInstance = new EciProtocolHandlerFactory();
         return theInstance;
   }

   /**
    * Register an additional protocol handler. Once a connection type is
    * registered the entry can't be changed.
    *
    * @param conType Connection Type
    * @param handlerClass Handler Class
    *
    * @throws IllegalArgumentException if the connection type is null
    * @throws IllegalStateException if an entry already exists
    */
   public static void registerHandler(ConTypeEnum conType,
                                      Class<? extends EciProtocolHandler> handlerClass)
      throws IllegalArgumentException, IllegalStateException {
       if (null == conType)
          throw new IllegalArgumentException("Connection type must not be null!");
       // HashMap is not thread safe. Every read and write locks the map, so a registration cannot
       // race with a lookup in createHandlerInstance().
       synchronized (theHandlerClasses) {
          Class<? extends EciProtocolHandler> checkClass = theHandlerClasses.get(conType);
          // The check and the put share one lock, so two callers cannot both register the same
          // type.
          if (null != checkClass)
             throw new IllegalStateException("Handler already registered for connection type:"
                                             + conType.toString());
          theHandlerClasses.put(conType, handlerClass);
       }
    }

   /**
    * Basic factory method to create EciProtocolHandler instances.
    *
    * @param params The EciConParams containing all connections parameters
    *
    * @return EciProtocolHandler The client interface to exchange Eci msgs
    */
   public EciProtocolHandler createHandler(EciConParams params)
      throws IOException, SecurityException {

      log.enter("createHandler", "params="+params);

      // A null type finds no entry and ends in a ConnectionException rather than a
      // NullPointerException.
      ConTypeEnum conType = params.getConnType();

      EciProtocolHandler handler = createHandlerInstance(conType, params);

      log.leave("createHandler", "handler="+handler);

      return handler;
   }


   /**
    * Create a new handler instance for the given conType, passing the
    * parameters and the connection timeout to its constructor.
    *
    * @param conType
    * @param params protocol configuration parameters
    *
    * @see #registerHandler(ConTypeEnum, Class)
    */
   private EciProtocolHandler createHandlerInstance(ConTypeEnum conType, EciConParams params)
      throws ConnectionException {

      Class<? extends EciProtocolHandler> clazz;
      synchronized (theHandlerClasses) {
         clazz = theHandlerClasses.get(conType);
      }
      if (clazz == null)
         throw new ConnectionException("No handler registered for connection type "+
                                       conType, null);
      EciProtocolHandler instance = null;
      // Handler classes need a public constructor (EciConParams, int), since getConstructor()
      // finds only public ones. The timeout is boxed here and unboxed by newInstance().
      Class<?>[] argTypes = { EciConParams.class, int.class };
      Object [] argValues = new Object [] {params,
                                           params.getConnTimeout()};
      try {
         // constructor taking the parameters and the timeout
         Constructor<? extends EciProtocolHandler> constr = clazz.getConstructor(argTypes);
         instance  = constr.newInstance(argValues);
      }
      catch(InvocationTargetException e) {
         // throw any underlying ConnectionException
         if (e.getTargetException() instanceof ConnectionException)
            throw (ConnectionException)e.getTargetException();
         // all other are put into a ConnectionException
         throw
            new ConnectionException("Connection failed",
                                    e.getTargetException());
      }
      catch(Throwable e) {
         // reflection API exception
         throw new ConnectionException("Unable to instantiate handler class "+
                                       clazz.getName(), e);
      }
      return instance;
   }

   public String getRCSId() { return getClassRCSId(); }
   public static String getClassRCSId() {
      return "$Id: EciProtocolHandlerFactory.java,v 34.13 2007/06/26 12:52:14 dev Exp $";
   }
}
