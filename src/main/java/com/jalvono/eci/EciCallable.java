package com.jalvono.eci;

import com.jalvono.share.callable.Callable;

/** This interface must be implemented by any callable that handles
 * ECI protocol data structures. */
public interface EciCallable extends Callable<EciPar> {
  /** Makes a direct call of this callable.
   * @param connection The current ECI connection.
   * @param sFunc The name of the ECI function to be called.
   * @param inArg The input argument for this call.
   */
  EciPar callEci(EciServerConnection connection, final String sFunc,
    final EciPar inArg) throws CallException; 
} /* class EciCallable */
