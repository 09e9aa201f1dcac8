// Stand-in for the maker's utility library com.jalvono.share (not available): DefaultCallableManager.
package com.jalvono.share.callable;

import com.jalvono.share.trace.Trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds callables among the registered classes, then through the loader, and creates a new
 * instance for each call. Asynchronous calls run on the executor (by default a cached pool of
 * daemon threads).
 */
public class DefaultCallableManager<T> implements CallableManager<T> {

  private final Map<String, Class<?>> theClasses = new ConcurrentHashMap<>();
  private volatile CallableLoader<T> theLoader;
  private volatile Executor theExecutor;

  public DefaultCallableManager() {
    this( Executors.newCachedThreadPool( r -> {
      Thread t = new Thread( r );
      t.setDaemon( true );
      return t;
    } ) );
  }

  public DefaultCallableManager( Executor executor ) {
    theExecutor = executor;
  }

  public T call( Object context, String name, Object arg ) throws CallableException {
    Callable<T> c = lookup( name, Callable.class );
    return c == null ? null : c.call( context, name, arg );
  }

  public CallableResult<T> execute( Object context, String name, Object arg ) {
    return execute( context, name, arg, new CallableResult<T>() );
  }

  protected CallableResult<T> execute( Object context, String name, Object arg, CallableResult<T> result ) {
    Callable<T> c = lookup( name, Callable.class );
    if ( c == null ) {
      result.set( null, new CallableException( "No such function: " + name, null ) );
      return result;
    }
    try {
      theExecutor.execute( result.setter( c, context, name, arg ) );
    } catch ( RuntimeException e ) {
      result.set( null, e );
    }
    return result;
  }

  @SuppressWarnings( "unchecked" )
  protected Callable<T> lookup( String name, Class<?> type ) {
    Object c = null;
    Class<?> cls = theClasses.get( name );
    if ( cls != null ) {
      try {
        c = cls.getDeclaredConstructor().newInstance();
      } catch ( ReflectiveOperationException e ) {
        Trace.printStackTrace( this, e );
      }
    } else if ( theLoader != null ) {
      c = theLoader.load( name );
    }
    return type.isInstance( c ) ? (Callable<T>)c : null;
  }

  public void register( String name, Class<?> cls ) {
    theClasses.put( name, cls );
  }

  public void setCallableLoader( CallableLoader<T> loader ) {
    theLoader = loader;
  }

  public void setExecutor( Executor executor ) {
    theExecutor = executor;
  }

  public void shutdown( long timeout, TimeUnit unit ) throws InterruptedException {
    if ( theExecutor instanceof ExecutorService ) {
      ( (ExecutorService)theExecutor ).shutdown();
      ( (ExecutorService)theExecutor ).awaitTermination( timeout, unit );
    }
  }

  public String getName() {
    return "DefaultCallableManager";
  }

  public CallableTypeEnum getType() {
    return CallableTypeEnum.ANY;
  }

  public boolean needsGui() {
    return false;
  }

  public boolean isAsynchronous() {
    return true;
  }

  public java.util.concurrent.Callable<T> convert( final Object context, final String name, final Object arg ) {
    return () -> call( context, name, arg );
  }

  protected void enter( String method, String params ) {
    Trace.enter( this, method, params );
  }

  protected void leave( String method, String msg ) {
    Trace.leave( this, method, msg );
  }

  protected void leave( String method, Throwable e ) {
    Trace.leave( this, method, e );
  }

} // DefaultCallableManager
