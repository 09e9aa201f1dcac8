/*
 * Connects to a fixed local server, registers a handler class under the server function name
 * "mes_wri", starts a callback server on the open connection and then calls "eci_mes_wri".
 * Command-line flags only raise trace levels.
 */
package com.jalvono.eci;

import com.jalvono.share.trace.Trace;

/***
 * The class <code>TestCallback</code> shows how to use EciCallables
 * and EciCallableManager. It registers a new callable that is called
 * when the server sends the specified function.
 ***/

public final class TestCallback
{

	private TestCallback() { }

/***
 * Callable for function "mes_wri".
 ***/
	public static class TestCallable extends AbstractEciCallable
	{
		/**
		 * Only prints its inputs between separator lines and returns null.
		 */
		public EciPar callEci( EciServerConnection con, String function, EciPar par )
			throws CallException
		{
			System.out.println( "--------------------------------------------------" );
			System.out.println( "TestCallable: con=" + con + ", function = " + function + ", par=\n" + par );
			System.out.println( "--------------------------------------------------" );
			return null;
		}

		public String getName() { return "TestCallable"; }
	}

	public static void main( String[] args )
	{
		EciConnection connection = null;
		// Flags may be combined; any other argument is ignored.
		for (int i = 0; i < args.length; i++ ) {
			if ( "-trace".equals( args[i] ) ) {
				Trace.addMask( 1 );
			} else if ( "-debug".equals( args[i] ) ) {
				Trace.addMask( 2 );
			}
		}

		try {
			EciCallableManager callMan = new DefaultEciCallableManager();
			callMan.register( "mes_wri", TestCallable.class );

			EciClientParams params = new EciClientParams( 
					"localhost", "20001",
					"DEMOEP", "DEMOEP",
					"yin" );
			params.setEncoding( "ISO8859-1" );
			params.addOptions( "SCOPE=PRIVATE" );
			System.out.println( "Opening connection to " + params );
				
			connection = EciConnectionFactory.connect( params );
			EciPar retPar = connection.call( "eci_rea_edb_usr" );
			System.out.println( "I am " + retPar.get(1) + "/" + retPar.get(2) );

			// The callback server is created only after connect and the first call succeed, and it
			// is started before "eci_mes_wri" is sent.
			EciCallbackServer theServer = EciConnectionFactory.createCallbackServer( connection, callMan );
			theServer.start();

			// The buffer is filled with add, addNew and end, in that order.
			EciParBuffer par = new EciParBuffer();
			par.add( "MESSAGE" );
			par.addNew( "Just a message" );
			par.end();
			System.out.println( "Calling eci_mes_wri on the server" );
			connection.call( "eci_mes_wri", par );
			System.out.println( "Back from eci_mes_wri" );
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

		System.out.print( "\nThis is the END" );
		// Exit status is 0 even after a failure, because the catch block only prints the trace.
		System.exit( 0 );
	}

}
