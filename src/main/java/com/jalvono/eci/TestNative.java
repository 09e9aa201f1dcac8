/*
 * Opens a connection by constructing EciCon directly from three positional arguments. It calls
 * "eci_rea_edb_usr" once, prints fields 1 and 2 of the reply, and closes the connection before
 * exiting.
 */
package com.jalvono.eci;

import com.jalvono.share.callable.CallableParam;
import com.jalvono.share.trace.Trace;

/***
 * The class <code>TestNative</code> is a small example 
 * showing how the class <code>EciCon</code> can be used.
 * It uses native DLLs for the ECI connection.
 * @see EciCon
 ***/

public final class TestNative
{

    private TestNative() { }

    public static void main( String[] args )
    {
        EciCon connection = null;

        CallableParam par = new CallableParam( args );
        if ( null != par.getOption( "trace" ) ) {
            Trace.addMask( 1 );
        }
        if ( null != par.getOption( "debug" ) ) {
            Trace.addMask( 2 );
        }
                                                                                                                 
        // With fewer or more than three arguments it prints the usage line and returns without
        // connecting.
        if ( par.getArgNum() != 3 ) {
            System.err.println( "Usage: TestNative [-trace][-debug] protocol host resource" );
            return;
        }

        try {
            // The protocol argument must be a decimal number for ConTypeEnum.fromInt; "abc" throws
            // NumberFormatException, which the catch block prints.
            EciConParams params = new EciConParams(
                ConTypeEnum.fromInt(Integer.parseInt(par.getArg(0))),
                par.getArg(1),
                par.getArg(2),
                "axalant",
                "TestNative" );

            params.setEncoding( "ISO8859-1" );
            System.out.println( "Opening connection to " + params );
                
            connection = new EciCon( params );
            EciPar retPar = connection.call( "eci_rea_edb_usr" );

            System.out.println( "I am " + retPar.get(1) + "/" + retPar.get(2) );

        } catch ( Throwable t ) {
            t.printStackTrace();
        } finally {
            try {
                if ( connection != null ) {
                    connection.close();
                }   
            } catch( Throwable t ) {
                t.printStackTrace();
            }
        }

        // Exit status is 0 even when the connection or the call failed.
        System.out.print( "\nThis is the END" );
        System.exit( 0 );
    }

}
