package com.jalvono.eci;

import com.jalvono.share.trace.Trace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/***
 * Class <code>NativeClient</code> implements native server connections via the
 * old library ECI client interface. This class is for users of old DLLs. It
 * should only be used if really necessary. 
 ***/
class NativeClient implements EciProtocolHandler {

/*=================================================================*
   variables
 *=================================================================*/
    private EciConParams theParams;
    /**
     * Counts the live instances of this class, shared by all of them. It is raised before eciInit
     * and lowered on failure or close, so eciExit runs only when the last instance goes away.
     */
    private static int theInitCount   = 0;
    /**
     * Passed unchanged to eciInit by every constructor.
     */
    private static int theDebugMask   = 0x0001;
	/**
	 * Static, so the native library is loaded at most once per class; later constructors skip the
	 * load loop entirely.
	 */
	private static boolean theLibLoadedFlag = false;
    private long lHeader  = 0;

/***
 Returned function name.
 ***/
    private String sRetCode;

/***
 Returned parameter buffer.
 ***/
    private byte[] yaRetPar  = null;

/***
 Last error code.
 ***/
    private int theLastErr   = 0;

/*=================================================================*/

/***
 * Names of the library; in a read list, the names are tried
 * sequentially and the first successful one is accessed.
 ***/
	private final static String[] NATIVE_LIBS = { 
        "epclt_eci", 
    };
                                                                                                                 
/*-----------------------------------------------------------*
 * constructor
 *-----------------------------------------------------------*/
/***
 * Instantiate a native server connection with the given connection parameters.
 *
 * @param oParams  connection parameters
 * @param iTimeout connection timeout in milliseconds (ignored)
 * 
 * @throws ConnectionException if the connection could not be opened
 ***/
    public NativeClient( EciConParams oParams, int iTimeout )
    throws SecurityException
    {
        enter( null, "Params=["+oParams+", timeout="+iTimeout );
        theParams = (EciConParams) oParams.clone();
                                                                                                                 
		// The names are tried in order and the loop stops at the first that loads. An
		// UnsatisfiedLinkError just moves on to the next name. Any other Throwable is traced and
		// the loop also continues.
		for (int i = 0; ! theLibLoadedFlag && i < NATIVE_LIBS.length; i++) {
			try {
					System.loadLibrary( NATIVE_LIBS[i] );
					theLibLoadedFlag = true;
			} catch (UnsatisfiedLinkError e) {
				// ignore this, since we can try more than one...
			} catch (Throwable t) {
					Trace.printStackTrace(this, t);
			}
		}
		// Reached only when no name loaded. No counter has been touched yet, so nothing has to be
		// undone here.
		if ( ! theLibLoadedFlag )
		{
			ConnectionException ce;
			leave( null, ce = new ConnectionException( "Could not load native ECI library" ) );
			throw ce;
		}

        // Counted before eciInit so that the failure path below can always decrement it
        // symmetrically.
        theInitCount++;
                                                                                                                 
        // eciConnect is attempted only when eciInit returned 0. Either nonzero code ends up in
        // theLastErr and aborts the constructor.
        if( 0 == (theLastErr = eciInit( theDebugMask )) )
            theLastErr = eciConnect( theParams.theConnType.getInt(), theParams.theNode,
                                     theParams.theResource,
                                     theParams.thePartnerId, theParams.theId );
        if( theLastErr != 0 )
        {
            // Takes back this instance's count. The library is shut down only if no other instance
            // is still using it.
            if( --theInitCount == 0 )
                eciExit();
            ConnectionException ce;
            leave( null, ce = new ConnectionException( "eciConnect returned "+theLastErr ) );
            throw ce;
        }
        leave( null, "" );
    }

/*-----------------------------------------------------------*
 * getConnType
 *-----------------------------------------------------------*/
/***
 * Get the type of connection.
 *
 * @return connection type
 ***/
    public ConTypeEnum getConnType() { return theParams.getConnType(); }

/*-----------------------------------------------------------*
 * getProtocolParameters
 *-----------------------------------------------------------*/
/***
 * Get protocol parameters. Dummy implementation.
 *
 * @return current protocol parameters
 ***/
    public IpcConParams getProtocolParameters() { return new IpcConParams( 1, 0, 0, 0 ); }

/*-----------------------------------------------------------*
 * isThreadSafe
 *-----------------------------------------------------------*/
/***
 * Check if ECI library is thread-safe.
 *
 * @return false
 ***/
	public boolean isThreadSafe() { return false; }

/*-----------------------------------------------------------*
 * getEncoding
 *-----------------------------------------------------------*/
/***
 * Get the character encoding that is used by this connection.
 *
 * @return current character encoding
 ***/
    public String getEncoding() { return theParams.getEncoding(); }

/*-----------------------------------------------------------*
 * getLastErr
 *-----------------------------------------------------------*/
/***
 * Get error code of last call.
 *
 * @return error code
 ***/
    public int getLastErr() { return theLastErr; }

/*-----------------------------------------------------------*
 * setEncoding
 *-----------------------------------------------------------*/
/***
 * Set eci client's character encoding.
 *
 * @param sEnc character encoding, e.g. <code>UTF-16LE</code> 
 * or <code>ISO8859_1</code>
 * 
 * @exception UnsupportedEncodingException if the encoding is not supported by the JVM
 ***/
    public void setEncoding( String sEnc ) throws UnsupportedEncodingException
    {
        // Changes only theParams, so later calls encode input and decode replies with the new
        // encoding.
        enter( "setEncoding", "enc="+sEnc );
                                                                                                                 
        theParams.setEncoding( sEnc );

        leave( "setEncoding", "" );
                                                                                                                 
    }
                                                                                                                 
/*-----------------------------------------------------------*
 * setTimeout
 *-----------------------------------------------------------*/
/***
 * Set timeout for subsequent call function calls. 
 * Not implemented for native connections.
 *
 * @param iTimeout timeout in milliseconds
 ***/
    public void setTimeout( int iTimeout )
    { trcMsg( "Timeout not supported for native connections\n" ); }

/*-----------------------------------------------------------*
 * call
 *-----------------------------------------------------------*/
/***
 * Call function with an empty parameter list.
 *
 * @param sFuncName  function to call
 * 
 * @return returned parameter buffer
 *
 * @exception CallException           if the server did not accept the function
 * @exception IOException             in case of any I/O failure
 ***/
    public EciPacket call( String sFuncName )
        throws IOException, IllegalStateException
    { return call( sFuncName, new EciPar() ); }
                                                                                                                 
    /**
     * Every call overwrites theLastErr. A nonzero result from eciCall raises CallException
     * carrying that code.
     */
    public EciPacket call( String sFuncName, EciPar oInPar )
	throws CallException, IOException, IllegalStateException
    {
        // The input parameters are formatted into the trace text only when debug tracing is on for
        // this class.
        if ( Trace.isDebugged( NativeClient.class ) )
        {
            if ( oInPar.getParNum() == 0 )
                enter( "call", sFuncName );
            else
                enter( "call", sFuncName + "\n" + oInPar );
        }
                                                                                                                 
        EciPar oRetPar    = null;
        EciPacket oResult;
                                                                                                                 
        if( 0 != (theLastErr = eciCall( sFuncName, oInPar.toNative( getEncoding() ) )) )
            throw new CallException( "eciCall returned "+sRetCode, theLastErr );
        // A zero result with no reply buffer is still treated as a failed call.
        if( yaRetPar == null )
            throw new CallException( "Strange: return parameter is NULL\n" );
                                                                                                                 
        try {
            // The reply is decoded with the same encoding used for the input at the eciCall above.
            oRetPar = new EciPar( new EciParBuffer( yaRetPar, getEncoding() ) );
            // Cleared after parsing, so a later call that leaves it unset reaches the null check
            // instead of reusing this reply.
            yaRetPar = null;
        }
        catch( UnsupportedEncodingException e ) {
            Trace.printStackTrace( e );
        }

        oResult = new EciPacket( sRetCode, oRetPar );
        leave( "call", oResult.getFunction()+" with "+oRetPar.getParNum()+
                       " parameter rows" );
        return oResult;
                                                                                                                 
    } /*---------- call ----------*/
                                                                                                                 
                                                                                                                 
/*-----------------------------------------------------------*
 * close
 *-----------------------------------------------------------*/
/***
 * Close connection in an orderly way.
 ***/
    public void close()
    {
        eciClose();
        // The guard keeps a repeated close from driving the counter below zero or calling eciExit
        // twice. eciClose itself is still called each time.
        if( theInitCount > 0 && --theInitCount == 0 )
            eciExit();
    }
                                                                                                                 
/*-----------------------------------------------------------*
 * native methods
 *-----------------------------------------------------------*/
/**
 Initialize the library.
 ***/
    public static native int eciInit( int iDebugMask );
/**
 Exit the library.
 ***/
    public static native int eciExit();
/**
 Connect to a server.
 @param iConnType   inter-process protocol code
 @param sNode       server host name
 @param sResource   TCP/IP service resource, e.g. "2342" or "EDB23"
 @param sPartnerId  name of the connection partner
 @param sId         client identifier
 ***/

    public native int eciConnect( int iConnType, String sNode, String sResource,
                                  String sPartnerId, String sId );
/**
 Close a connection.
 ***/
    public native int eciClose();
/**
 Call a server function.
 @param sFuncName underlying eci function
 @param yaInPar input parameter buffer
 ***/
    public native int eciCall( String sFuncName, byte[] yaInPar );
/**
 Activate a window.
 ***/
    public native int eciWin( String sWinName );
                                                                                                                 
/*=================================================================*
    I/O methods
 *=================================================================*/
/**
Display an error message.
@param sMsg message to display
***/
    protected void errMsg( String sMsg )
    { Trace.errMsg( this, sMsg ); }
                                                                                                                 
/*-----------------------------------------------------------*
 * dbgMsg
 *-----------------------------------------------------------*/
/***
Display a debugging message.
@param sMsg message to display
***/
    protected void dbgMsg( String sMsg )
    { Trace.dbgMsg( this, sMsg ); }
                                                                                                                 
/*-----------------------------------------------------------*
 * trcMsg
 *-----------------------------------------------------------*/
/***
Display a trace message.
@param sMsg message to display
***/
    protected void trcMsg( String sMsg )
    { Trace.trcMsg( this, sMsg ); }
                                                                                                                 
/*-----------------------------------------------------------*
 * enter
 *-----------------------------------------------------------*/
/**
Enter a method: trace message.
 @param sMethod  calling method
 @param sParams  method parameters
 ***/
    protected void enter( String sMethod, String sParams )
    { Trace.enter( this, sMethod, sParams ); }
                                                                                                                 
/*-----------------------------------------------------------*
 * leave
 *-----------------------------------------------------------*/
/**
Leave a method: output trace message.
@param sMethod calling method
@param sMsg message to display
***/
    protected void leave( String sMethod, String sMsg )
    { Trace.leave( this, sMethod, sMsg ); }
                                                                                                                 
/*-----------------------------------------------------------*
 * leave
 *-----------------------------------------------------------*/
/**
Leave a protected method with exception: trace error message.
@param sMethod calling method
@param e exception to log
***/
    protected void leave( String sMethod, Exception e )
    { Trace.leave( this, sMethod, e ); }
                                                                                                                 
/*-----------------------------------------------------------*
 * getRCSId
 *-----------------------------------------------------------*/
/**
 Returns the RCS identifier.
 @return RCS identifier
 ***/
	public String getRCSId() { return getClassRCSId(); }
                                                                                                                 
/*-----------------------------------------------------------*
 * getClassRCSId
 *-----------------------------------------------------------*/
/**
 Returns the class RCS identifier.
 @return class RCS identifier
 ***/
	public static String getClassRCSId() {
		return "$Id: NativeClient.java,v 34.5 2007/04/17 16:21:41 devuser Exp $";
	}
                                                                                                                 
} /*---------- class NativeClient ----------*/
