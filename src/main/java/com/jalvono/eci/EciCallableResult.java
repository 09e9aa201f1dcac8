/*
 * Narrows the generic callable result to EciPar, so setters take only ECI callables and
 * connections.
 */
package com.jalvono.eci;

import com.jalvono.share.callable.CallableResult;

/** Callable result holding ECI parameters. */
public class EciCallableResult extends CallableResult<EciPar> {
  public Runnable setter(EciCallable callable, 
    final EciServerConnection context,
    final String sName, final EciPar arg) {
    // Delegates unchanged to the generic superclass setter.
    return super.setter(callable, context, sName, arg);
  }
}
