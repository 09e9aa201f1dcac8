/*
 * Callable manager typed to EciPar that is also an EciCallable, adding calls that take an ECI
 * connection.
 */
package com.jalvono.eci;

import com.jalvono.share.callable.CallableManager;

public interface EciCallableManager
extends CallableManager<EciPar>, 
  EciCallable {
  EciPar callEci(EciServerConnection connection, final String sName,
    EciPar arg) throws CallException; 
  /**
   * Unlike callEci, this declares no checked CallException.
   */
  EciCallableResult executeEci(EciServerConnection connection, 
    final String sName, EciPar arg);
}
