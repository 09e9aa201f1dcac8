/*
 * Runs an ECI function on behalf of a generic callable framework. The untyped call casts its
 * context and argument to EciServerConnection and EciPar, hands them to the subclass's callEci,
 * and turns a CallException into a CallableException carrying the same message, details and return
 * code. While the call runs, a thread whose name starts with "Thread-" is renamed to show the
 * function, and the old name is restored in finally. The two convert overloads wrap either path in
 * a Callable. The remaining helpers return fixed defaults or forward trace output to Trace, with
 * this object as the source.
 */
package com.jalvono.eci;

import com.jalvono.share.callable.CallableException;
import com.jalvono.share.callable.CallableTypeEnum;
import com.jalvono.share.trace.Trace;

import java.util.concurrent.Callable;

/**
 * Base class to help implementing EciCallable objects.
 *
 */
@SuppressWarnings("boxing")
public abstract class AbstractEciCallable implements EciCallable {
    public CallableTypeEnum getType() {
        return EciCallableTypeEnum.ARGS_ECIPAR;
    }

    /**
     * A context that is not an EciServerConnection, or an argument that is not an EciPar, fails
     * with ClassCastException before callEci runs. For example, on thread "Thread-3" with func
     * "getPart", the thread is named "Thread-3: EciCallable-getPart" for the length of the call.
     */
    public final EciPar call(Object context, String func, Object arg) throws CallableException {
    	//use a new thread name for easier debugging.
    	String threadName=Thread.currentThread().getName();
    	// Only default-style thread names are changed, so names set elsewhere stay as they are.
    	if(threadName.startsWith("Thread-")){
    		Thread.currentThread().setName(threadName+": EciCallable-"+func);
    	}else{
    	
    		// Clearing the saved name tells the finally block there is nothing to restore.
    		threadName=null;
    	}
    	
    	EciPar oRetPar=null;
        try {
            oRetPar = callEci((EciServerConnection)context, func, (EciPar)arg);
        }
        catch (CallException e){
            // Only CallException is converted; any other exception thrown by callEci passes
            // through unchanged.
            throw new CallableException(this, e.getMessage(),e.getDetails(),e.getRC());
        }
        finally {
        	// restore the original thread name
        	if(threadName!=null){
        		Thread.currentThread().setName(threadName);
        	}
        }
        return oRetPar;
    }

    
    /**
     * Nothing runs until Callable.call is invoked. The thread renaming then applies to whichever
     * thread executes the Callable.
     */
    public Callable<EciPar> convert(final Object context, final String func, final Object arg) {
        return new Callable<EciPar>() {
            public EciPar call() throws Exception {
                return AbstractEciCallable.this.call(context, func, arg);
            }
        };
    }

    /**
     * Indicates whether the modules needs GUI support on the server side.
     *
     * @return <code>false</code>
     * @see EciCallable#needsGui()
     */
    public boolean needsGui() {
        return false;
    }

    /**
     * Returns false if GUI operations are < em >not< /em > allowed in the current context.
     *
     * @return <code>true</code>
     */
    protected boolean guiAllowed() {
        return true;
    }

    public boolean isAsynchronous() {
        return false;
    }

    /**
     * Throws a CallException if GUI operations are not allowed.
     *
     * @throws CallException If <code>guiAllowed() == false</code>.
     * @see com.jalvono.eci.AbstractEciCallable#guiAllowed()
     */
    protected void checkGui() throws CallException {
        // Because guiAllowed returns true here, this check only throws when a subclass overrides
        // guiAllowed to return false.
        if (!guiAllowed())
            throw new CallException("Internal error", "GUI operation would block", EciConstants.ECI_ERR_INTERNAL);
    }

    /**
     * Unlike the Object overload, this one calls callEci directly, so no thread renaming happens
     * and a CallException escapes unconverted.
     */
    public Callable<EciPar> convert(final EciServerConnection context, final String func, final EciPar arg) {
        return new Callable<EciPar>() {
            public EciPar call() throws Exception {
                return callEci(context, func, arg);
            }
        };
    }

    protected void fatalMsg(final String msg) {
        Trace.fatalMsg(this, msg);
    }

    protected void errMsg(final String msg) {
        Trace.errMsg(this, msg);
    }

    protected void warnMsg(final String msg) {
        Trace.warnMsg(this, msg);
    }

    protected void infoMsg(final String msg) {
        Trace.infoMsg(this, msg);
    }

    protected void trcMsg(final String msg) {
        Trace.trcMsg(this, msg);
    }

    protected void dbgMsg(final String msg) {
        Trace.dbgMsg(this, msg);
    }

    protected void enter(String method, String params) {
        Trace.enter(this, method, params);
    }

    protected void leave(String method, String msg) {
        Trace.leave(this, method, msg);
    }

    protected void leave(String method, Exception e) {
        Trace.leave(this, method, e);
    }

    protected boolean isTraced() {
        return Trace.isTraced(this);
    }

    protected boolean isDebugged() {
        return Trace.isDebugged(this);
    }
}
