// Stand-in for the maker's utility library com.jalvono.share (not available): CallableLoader.
package com.jalvono.share.callable;

/**
 * Loads a callable by name: the class is package + "." + prefix + name.
 */
public class CallableLoader<T> {

  private final String thePackage;
  private final String thePrefix;

  public CallableLoader( String pkg ) {
    this( pkg, "" );
  }

  protected CallableLoader( String pkg, String classPrefix ) {
    thePackage = pkg;
    thePrefix = classPrefix;
  }

  public String getName() {
    return "CallableLoader";
  }

  /**
   * Returns a new instance of the callable named <code>name</code>, or null if there is none.
   */
  @SuppressWarnings( "unchecked" )
  public Callable<T> load( String name ) {
    String cls = ( thePackage == null || thePackage.isEmpty() ? "" : thePackage + "." )
        + ( thePrefix == null ? "" : thePrefix ) + name;
    try {
      Class<?> c = Class.forName( cls, true, getClass().getClassLoader() );
      if ( !Callable.class.isAssignableFrom( c ) ) {
        return null;
      }
      return (Callable<T>)c.getDeclaredConstructor().newInstance();
    } catch ( ReflectiveOperationException | LinkageError e ) {
      return null;
    }
  }

} // CallableLoader
