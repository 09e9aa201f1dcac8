/*
 * Opens a client connection from host, port and application arguments and reads the user. It then
 * switches the connection to the character encoding the server reports, reads project names in the
 * first listed language, and prints them both raw and decoded. Finally it round-trips two strings
 * through Base64. Any failure is printed, and the connection is closed in the finally block before
 * the JVM exits.
 */
package com.jalvono.eci;

import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringIterator;
import com.jalvono.share.util.StringList;

import java.util.Iterator;
import java.util.StringTokenizer;

/***
 * The class <code>TestConnection</code> is a small example 
 * showing how the class <code>EciClient</code> can be used.
 * @see EciClient
 ***/

public final class TestConnection
{

    private TestConnection() { }

    public static void main( String[] mainArgs )
    {
        EciConnection connection = null;

		StringList args = new StringArray( mainArgs );
		StringIterator it = args.stringIterator();
		// Flags are removed from the list as they are read, so only positional arguments remain;
		// "-trace host 20001 app" leaves three entries and passes the size check.
		while ( it.hasNext() ) {
			String s = it.nextString();
            if ( s.equals( "-trace" ) ) {
                Trace.addMask( 1 );
				it.remove();
            } else if ( s.equals( "-debug" ) ) {
                Trace.addMask( 2 );
				it.remove();
            } else if ( s.equals( "-ecitrace" ) ) {
				// -ecitrace raises tracing only for these three classes, not globally.
				Trace.addMask( EciCon.class, 1 );
				Trace.addMask( EciClient.class, 1 );
				Trace.addMask( EciCallbackServer.class, 1 );
				it.remove();
			}
        }
                                                                                                                 
        if ( args.size() != 3 ) {
            System.err.println( "Usage: TestConnection [-trace][-debug] host port app" );
            return;
        }

        try {
            // Positional arguments are host, port and application, in that order; the two middle
            // values are fixed.
            EciClientParams params = new EciClientParams( 
				args.getString(0), args.getString(1),
                "DEMOEP", "DEMOEP",
                args.getString(2) );
            params.setEncoding( "ISO8859-1" );
            System.out.println( "Opening connection to " + params );
                
            connection = EciConnectionFactory.connect( params );
            EciPar retPar = connection.call( "eci_rea_edb_usr" );

            System.out.println( "I am " + retPar.get(1) + "/" + retPar.get(2) );
            String jvmEnc = connection.getConfigParam("EDB-CHR-ENC-JVM");
            System.out.println( "EDB-CHR-ENC-JVM = " + jvmEnc );

			// The calls above run in ISO8859-1; every later call uses the encoding read from the
			// server.
			connection.setEncoding( jvmEnc );

			String utfLanguages = connection.getConfigParam("EDB-NLS-LNG");
			System.out.println( "EDB-NLS-LNG = " + utfLanguages );

            String usrLng = connection.getUserLanguage();
            System.out.println( "User data language is = " + usrLng  );
        
            System.out.println( "Language "+ usrLng +" is "+
                                ( connection.isEncodedLanguage(usrLng) ? "" : "not " ) + 
                                "encoded!" );

			// The first comma-separated entry of the language list picks the column suffix:
			// "de,fr" gives "T_PRO_DAT.PROJ_NAME_de", while an empty list leaves the suffix empty.
			String utfTestLng = "";
			if ( utfLanguages.length() > 0 ) {
				StringTokenizer st = new StringTokenizer(utfLanguages, ",");
				utfTestLng = st.nextToken();
			}
						
			// Selection names and values are parallel arrays, so index 0 pairs "T_PRO_DAT.C_ID"
			// with the condition ">0".
			String[] selNames = { "T_PRO_DAT.C_ID", };
			String[] selValues = { ">0", };
			String[] retNames = { "T_PRO_DAT.PROJ_NAME_" + utfTestLng, };
			EciResultSet  rs  = connection.readEntity( "EDB-PROJECT",
													  selNames, 
													  selValues,
													  retNames );
			Iterator<StringList> it1 = rs.iterator();
			while ( it1.hasNext() ) {
				// Each row is decoded against the same column names that were used in the query.
				StringList values = it1.next();
				System.out.println("Encoded values: " + values);
				System.out.println("Decoded values: " + 
								   connection.decodeValues( new StringArray(retNames), values ) );
			}

			String rawData = "This is \u00e4n \u00fcnc\u00f6ded text.";
			System.out.println( "Raw text     : " + rawData );

			String base64Data = EciEncode.encodeBase64( rawData );
			System.out.println( "Base64 text  : " + base64Data );

			String decodedData = EciEncode.decodeBase64( base64Data );
			System.out.println( "Decoded text : " + decodedData );
			// Prints a note only when the Base64 round trip does not give back the original text.
			if ( !rawData.equals( decodedData ) ) {
				System.out.println( "Raw text != decoded text" );
			}

			rawData = "\u00e4n";
			System.out.println( "Raw query    : " + rawData );

			base64Data = EciEncode.encodeBase64( rawData );
			System.out.println( "Base64 query  : " + base64Data );

			decodedData = EciEncode.decodeBase64( base64Data );
			System.out.println( "Decoded query : " + decodedData );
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

        // Exits with status 0 whether or not a step failed.
        System.out.print( "\nThis is the END" );
        System.exit( 0 );
    }

}
