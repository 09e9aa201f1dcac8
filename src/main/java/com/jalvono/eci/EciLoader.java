package com.jalvono.eci;

import com.jalvono.share.callable.CallableLoader;

/**
 * A {@link CallableLoader} for ECI functions taking {@link EciPar} parameters.
 * <p>
 * The class prefix defaults to {@link #DEFAULT_ECI_PREFIX} and may be overridden in the
 * {@link #EciLoader(String, String) constructor}.
 * </p>
 */
public class EciLoader extends CallableLoader<EciPar> {

  /**
   * Prepended to the function name to form the class name to instantiate. For example, function
   * "Open" is looked up as class "Eci_Open".
   */
  public final static String DEFAULT_ECI_PREFIX = "Eci_";

  /**
   * Returns the CVS RCS id of this class.
   * 
   * @return String.
   */
  public String getRCSId() {
    return getClassRCSId();
  } // getRCSId

  /**
   * Returns the CVS RCS id of this class.
   * 
   * @return String
   */
  public static String getClassRCSId() {
    return "$Id: EciLoader.java,v 34.3 2007/02/05 09:52:26 brg Exp $";
  }

  /**
   * Constructs loader without a package name and with the default class prefix.
   */
  public EciLoader() {
    // Passes a null package; handling of a null package is left to CallableLoader.
    this(null, DEFAULT_ECI_PREFIX );
  }

  /**
   * Constructs loader with the package name <code>sPackage</code> of the function
   * implementation package.
   * <p>
   * 
   * @param sPackage
   *        Name of the package containing function handlers.
   * 
   */
  public EciLoader( String sPackage ) {
    this( sPackage, DEFAULT_ECI_PREFIX );
  }

  /**
   * Constructs loader with the package name <code>sPackage</code> of the function
   * implementation package and the classname prefix <code>sClassPrefix</code>
   * 
   * @param sPackage
   *        Name of the package containing function handlers.
   * @param sClassPrefix
   *        Prefix of the class prepended to the EciFunction name prior to attempting to
   *        instantiate a Callable.
   */
  public EciLoader( String sPackage, String sClassPrefix ) {
    // All three constructors end here, so the prefix is the default unless a caller passes one
    // explicitly.
    super( sPackage, sClassPrefix );
  }

  /**
   * Returns the name of this loader.
   */
  public String getName() {
    return "EciLoader";
  }

} // EciLoader
