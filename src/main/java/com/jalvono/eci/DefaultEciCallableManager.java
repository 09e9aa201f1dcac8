/*
 * Connects the generic callable manager to ECI. The untyped call and execute cast their arguments
 * and forward to the typed callEci and executeEci. callEci finds the EciCallable registered under
 * the function name and throws a CallException with ECI_ERR_INTERNAL when there is none. It traces
 * entry and exit when tracing is enabled. The protected overload runs a given callable and turns
 * any other Throwable into a CallException.
 */
package com.jalvono.eci;

import com.jalvono.share.callable.CallableException;
import com.jalvono.share.callable.CallableResult;
import com.jalvono.share.callable.DefaultCallableManager;
import com.jalvono.share.trace.Trace;

import java.util.concurrent.Executor;

/**
 * Callable manager for ECI calls. See also {@link DefaultCallableManager}.
 *
 * @see DefaultCallableManager
 */
public class DefaultEciCallableManager extends DefaultCallableManager<EciPar> implements EciCallableManager {

    public DefaultEciCallableManager() {
    }

    public DefaultEciCallableManager(Executor executor) {
        super(executor);
    }

    /**
     * Final, so the cast-and-forward path cannot be overridden. An argument of the wrong type
     * causes a ClassCastException.
     */
    public final EciPar call(Object context, String func, Object arg) throws CallableException {
        return callEci((EciServerConnection)context, func, (EciPar)arg);
    }
    
    public final CallableResult<EciPar> execute(Object context, String func, Object arg) {
        return executeEci((EciServerConnection)context, func, (EciPar)arg);
    }

    /**
     * Executes the requested ECI operation.
     * <p/>
     * This method throws no exceptions. Any problems are reported through the return object.
     *
     * @param con      Server connection.
     * @param function ECI function name.
     * @param par      Input parameters for the function.
     * @return The operation execution result.
     */
    public EciCallableResult executeEci(EciServerConnection con, String function, EciPar par) {
        // Passes a fresh EciCallableResult to the superclass and casts the returned result back to
        // that type.
        return (EciCallableResult) super.execute(con, function, par, new EciCallableResult());
    }

    public EciPar callEci(EciServerConnection con, String function, EciPar par) throws CallException {
        CallException ce;
        EciPar oRetPar;
        // Tracing is checked once, so the entry trace and the success trace stay paired even if
        // the trace setting changes during the call.
        boolean isTraced = Trace.isTraced(this);
        if (isTraced) {
            enter("call", "function=" + function + ", par=\n" + par);
        }
        EciCallable call;
        // lookup filters by both name and EciCallable type. A null result means no matching
        // callable is registered.
        if ((call = (EciCallable)lookup(function, EciCallable.class)) == null) {
            // The failure goes through leave before the exception is thrown, whether or not
            // tracing is on.
            leave("call", ce = new CallException("No such function: " + function,
                    EciConstants.ECI_ERR_INTERNAL));
            throw ce;
        }
        // An exception from the callable propagates directly, and the success trace below is
        // skipped.
        oRetPar = call.callEci(con, function, par);
        if (isTraced) {
            leave("call", "retPar=\n" + oRetPar);
        }
        return oRetPar;
    }

    protected EciPar callEci(EciServerConnection con, String function,
                             EciPar par, EciCallable call) throws CallException {
        EciPar oRetPar = null;
        try {
            oRetPar = call.callEci(con, function, par);
        } catch (CallException e) {
            leave("call", e);
            throw e;
        } catch (Throwable t) {
            CallException ce;
            leave("call", ce = new CallException("Caught exception " + t.getMessage()));
            Trace.printStackTrace(this, t);
            throw ce;
        }
        return oRetPar;
    }

    public String getRCSId() {
        return getClassRCSId();
    }

    public static String getClassRCSId() {
        return "$Id: DefaultEciCallableManager.java,v 34.7 2007/02/23 14:46:56 brg Exp $";
    }
}
