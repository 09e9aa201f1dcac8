package com.jalvono.eci;

import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringEnumeration;
import com.jalvono.share.util.StringIterator;

import java.util.ArrayList;
import java.util.Collections;

/**
 *  The EciStringArray subtypes com.jalvono.share.util.StringArray to store new
 *  style ("byte[]") arguments in an extra <code>byte[]</code> buffer. The
 *  EciPar's <code>getString()</code> method will call <code>get(int)</code>
 *  (from StringArray) to retrieve the argument at the specified location. If
 *  the argument is of type <code>byte[]</code> then the new bytes are
 *  automatically translated to a <code>String</code> object using the encoding
 *  that had been set when the StringArray class was instantiated.
 */
class EciStringArray extends StringArray {
	/**
	 *  This value indicates how many objects may be stored in the StringArray
	 *  before it must ensure the capacity of the StringArray be expanded.
	 */
	public final static int DEFAULT_CAPACITY = 10;


	/**
	 *  Marks an entry in the StringArray as being of type <code>byte[]</code>.
	 *  We need this marker, because in the case of: <pre> myEciPar.setBytes( 0,
	 *  aByteArray );</pre>
	 *
	 *  '0' is not an index into the StringArray, but actually an index of
	 *  instructions for setting the bytes instead of the string. We denote that
	 *  the element at '0' in the StringArray is invalid by using an entry of
	 *  <code>IS_BYTE_ARRAY</code>.
	 */
	private final static String IS_BYTE_ARRAY = "byte[]";


	/**
	 *  This indicates what kind of encoding the Strings in this StringArray are
	 *  in.
	 */
	private String theEncoding;


	/**
	 *  Holds the raw bytes of entries added as <code>byte[]</code>. They are
	 *  converted to Strings using the encoding given during construction when
	 *  they are fetched.
	 */
	private ArrayList<byte[]> theBytes;


	/**
	 *  Creates a StringArray.
	 *
	 *@param encoding  String denoting the encoding
	 */
	public EciStringArray( String encoding ) {
		this( encoding, DEFAULT_CAPACITY );
	}


	/**
	 *  Creates a StringArray.
	 *
	 *@param encoding  String denoting the encoding
	 *@param capacity  inital capacity of the StringArray
	 */
	public EciStringArray( String encoding, int capacity ) {
		super( capacity );
		init( encoding, capacity );
	}


	/**
	 *  Creates a StringArray from StringEnumeration.
	 *
	 *@param encoding  String denoting the encoding
	 *@param it        StringEnumeration to load from/initialized with.
	 */
	public EciStringArray( String encoding, StringEnumeration it ) {
		super( it );
		init( encoding, DEFAULT_CAPACITY );
	}


	/**
	 *  Creates a StringArray from StringIterator.
	 *
	 *@param encoding  String denoting the encoding
	 *@param it        StringIterator to load from/initialized with.
	 */
	public EciStringArray( String encoding, StringIterator it ) {
		super( it );
		init( encoding, DEFAULT_CAPACITY );
	}


	/**
	 *  Creates a StringArray from an array of Strings.
	 *
	 *@param encoding  String denoting the encoding
	 *@param values    Array of Strings to load from/initialize with.
	 */
	public EciStringArray( String encoding, String[] values ) {
		super( values );
		init( encoding, DEFAULT_CAPACITY );
	}


	/**
	 *  Creates a StringArray containing the SINGLE passed value.
	 *
	 *@param encoding  String denoting the encoding
	 *@param value     String that this StringArray will hold.
	 */
	public EciStringArray( String encoding, String value ) {
		super( value );
		init( encoding, DEFAULT_CAPACITY );
	}


	/**
	 *  Common initialization shared by all constructors.
	 *
	 *@param encoding  String indicating the host (or byte) encoding of the
	 *      incoming bytes.
	 *@param capacity  <the capacity of the bytes buffering StringArray
	 */
	protected void init( String encoding, int capacity ) {
		// Constructors that load data get DEFAULT_CAPACITY here, not the loaded size. For example,
		// three loaded Strings still give theBytes three null entries on the next line.
		theBytes = new ArrayList<>( capacity );
		//The strings the super constructor already holds have no bytes
		theBytes.addAll( Collections.nCopies( size(), ( byte[] ) null ) );
		setEncoding( encoding );
	}


	/**
	 * Clones the underlying StringArray Strings along with the underlying bytes
	 * StringArray.
	 *
	 *@return    A clone of this EciStringArray.
	 */
	public Object clone()
	{
		EciStringArray copy = (EciStringArray)super.clone();
		// ArrayList.clone() is shallow: the copy gets its own list, but both lists point to the
		// same byte[] arrays.
		copy.theBytes = (ArrayList)this.theBytes.clone();
		return copy;
	}

	/**
	 *  Sets the Encoding for this String array.
	 *
	 *@param encoding  <the encoding for the resulting Strings that will show up
	 *      in this array.
	 */
	protected final void setEncoding( String encoding ) throws IllegalArgumentException {
		// Null is rejected, and theEncoding is private and set only here. So once init has run,
		// hasEncoding() is true.
		if ( encoding == null ) {
			throw new IllegalArgumentException( "encoding is <null>" );
		}
		theEncoding = encoding;
	}


	/**
	 *  Gets the Encoding for this String array.
	 *
	 *@return    <the encoding for the resulting Strings that will show up in
	 *      this array.
	 */
	public final String getEncoding() {
		return theEncoding;
	}


	/**
	 *  Tests to see if the encoding has been set.
	 *
	 *@return    boolean whether the encoding has been instanciated.
	 */
	final boolean hasEncoding() {
		return theEncoding != null;
	}

	/**
	 * Increases the capacity of this <tt>StringArray</tt> instance, if
	 * necessary, to ensure that it can hold at least the number of elements
	 * specified by the minimum capacity argument.
	 *
	 * @param   minCapacity   the desired minimum capacity.
	 */
	public void ensureCapacity(int minCapacity) {
		// Grows both parallel lists so they reach the same minimum capacity.
		theBytes.ensureCapacity(minCapacity);
		super.ensureCapacity(minCapacity);
	}

	/**
	 *  Replaces the element at the specified position in this list with the
	 *  specified String. Automatically uu-decodes the String if it is
	 *  uu-encoded.
	 *
	 *@param  index                                   index of element to replace.
	 *@param  element                                 the String to be stored at
	 *      the specified position.
	 *@return                                         the element previously at the
	 *      specified position.
	 *@exception  IndexOutOfBoundsException           no such element
	 *@exception  IllegalArgumentException            problem uu-decoding the
	 *      String.
	 */
	public final String set( int index, String element )
		throws IndexOutOfBoundsException, IllegalArgumentException {
		if ( EciEncode.isEncodedText( element ) ) {
			trcMsg( "Decoding '" + element + "'\n" );
			try {
				element = EciEncode.eci_uudecToString( element, getEncoding() );
			}
			catch ( Exception e ) {
				errMsg( "Unable to decode " + element + ": " + e + "\n" );
				Trace.printStackTrace( this, e );
				throw new IllegalArgumentException( "ECI decoding failed: " + e.getMessage() );
			}
		}
		//We now insure there are no bytes left over from prior
		theBytes.set( index, null );
		return ( String ) super.set( index, element );
	}


	/**
	 *  Replaces the element at the specified position in this list with the
	 *  specified element (byte). We take care of whether the previous entry was
	 *  from a 'new' byte access, or an 'old' String access.
	 *
	 *@param  index                                   index of element to replace.
	 *@param  element                                 the byte to be stored at the
	 *      specified position.
	 *@return                                         The former element stored at
	 *      that position is returned, so that the IS_BYTE_ARRAY denotion isn't
	 *      returned when a fetch is eventually made.
	 *@exception  IndexOutOfBoundsException           no such element
	 */
	public final Object set( int index, byte[] element )
		throws IndexOutOfBoundsException, IllegalArgumentException {
		// The marker goes in first. If the index is invalid, super.set throws before theBytes is
		// touched.
		Object result = super.set( index, IS_BYTE_ARRAY );
		Object oldBytes = theBytes.set( index, element );
		//Return the former bytes instead of the marker
		if ( result == IS_BYTE_ARRAY ) {
			result = oldBytes;
		}
		return result;
	}


	/**
	 *  Adds the bytes to the end of the StringArray.<br>
	 *  A String location is marked as being for bytes, and only untill the
	 *  results are fetched using <code>get()</code> is this entry replaced with
	 *  the translated results.
	 *
	 *@param  element                         byte[] to add
	 */
	public final boolean add( byte[] element )
		throws IndexOutOfBoundsException, IllegalArgumentException {
		// The marker and the bytes are appended at the same position. They are converted only on
		// the first get() of that index.
		super.add( IS_BYTE_ARRAY );
		theBytes.add( element );
		return true;
	}


	/**
	 *  Adds the String to the end of this StringArray.
	 *
	 *@param  element                         String to add
	 */
	public final boolean add( String element ) {
		super.add( element );
		theBytes.add( null );
		return true;
	}


	/**
	 *  Inserts the specified element at the specified position in this list from
	 *  a previous String.
	 *
	 *@param index                               insertion location
	 *@param element                             String to insert.
	 *@exception IndexOutOfBoundsException       no such element
	 */
	public final void add( int index, String element ) {
		super.add( index, element );
		theBytes.add( index, null );
	}


	/**
	 *  Removes the element at the specified position, whether a byte[] or a
	 *  String.
	 *
	 *@param  index  index of element to remove.
	 *@return        the String element previously at the specified position.
	 */
	public String remove( int index ) {
		// Runs first, so an invalid index throws before the String list changes.
		theBytes.remove( index );
		return ( String ) super.remove( index );
	}

	/**
	 * Disabled by design. The result would be unpredictable due to the two
	 * arrays being out of sync.
	 *@exception  UnsupportedOperationException  always
	 */
	public boolean remove( Object o ){
		// This would remove a String by value and leave its byte slot behind, so the two lists
		// would no longer line up.
		throw new UnsupportedOperationException("remove(Object) not supported by EciStringArray");
	}

	/**
	 *  Appends the given bytes to the end of this StringArray.
	 *
	 *@param  bytes  byte[] to add
	 */
	public final synchronized void append( byte[] bytes ) {
		this.add( bytes );
	}


	/**
	 *  Returns the element at the specified position in this list.
	 *
	 *@param  index                           index of element to return.
	 *@return                                 the element at the specified
	 *      position.
	 *@exception  IndexOutOfBoundsException   no such element
	 */
	public final synchronized String get( int index )
		throws IndexOutOfBoundsException, IllegalArgumentException {
		// Conversion is lazy and happens once. After it, the slot holds a plain String and the
		// byte slot is null.
		String s = ( String ) super.get( index );
		//Check if the current StringArray slot denotes byte data
		if ( IS_BYTE_ARRAY == s ) {
			//We guarantee that indexing into the StringArray is atomic
			synchronized( this ) {
				byte[] value = theBytes.get( index );
				if ( value == null ) {
					s = null;
				}
				else {
					//Replace the IS_BYTE_ARRAY marker with the converted bytes
					s = EciParBuffer.convertBytes( value, getEncoding() );
				}
				// This resolves to set(int, String). That clears the byte slot and uu-decodes the
				// converted text if it is encoded. The result is then read back so the caller gets
				// the decoded value.
				this.set( index, s );
				//This StringArray value has now been translated.	
				s = ( String ) super.get( index );
			}
		}
		return s;
	}


	/**
	 *  Returns whether the set/get of the indexed element is using the new
	 *  format of <code>byte[]</code>, or the old repository of Strings.
	 *
	 *@param  index  index of element to test.
	 *@return        whether this is a String.
	 */
	private boolean isString( int index ) {
		return super.get( index ) != IS_BYTE_ARRAY;
	}


	/**
	 *  Returns a <code>String</code> representation of <code>Object</code>.
	 *
	 *@return    The <code>String</code> representation of <code>Object</code>.
	 *@see       StringBuffer#toString()
	 *@see       StringBuffer#append(Object)
	 */
	public synchronized String toString() {
		StringBuffer buf = new StringBuffer( 128 );
		String val = null;
		buf.append( "[" );
		int maxIndex = size() - 1;
		for ( int i = 0; i <= maxIndex; i++ ) {
			// get() is called only for String slots, so printing never converts byte entries.
			// Those print as "<byte[]>".
			if ( isString( i ) ) {
				//get the String to print
				val = get( i );
			}
			else {
				val = "<" + IS_BYTE_ARRAY + ">";
			}
			// Long values are cut. A 100-character value prints as its first 75 characters plus
			// "...". A null value prints as "null".
			if ( val != null && val.length() > 75 ) {
				buf.append( val.substring( 0, 75 ) + "..." );
			}
			else {
				buf.append( val );
			}
			if ( i < maxIndex ) {
				buf.append( ", " );
			}
		}
		buf.append( "]" );
		return buf.toString();
	}

	/*
	 * Trace methods to supply tracing support
	 */
	protected void fatalMsg( String msg ) {
		Trace.fatalMsg( this, msg );
	}

	protected void errMsg( String msg ) {
		Trace.errMsg( this, msg );
	}

	protected void warnMsg( String msg ) {
		Trace.warnMsg( this, msg );
	}

	protected void infoMsg( String msg ) {
		Trace.infoMsg( this, msg );
	}

	protected void trcMsg( String msg ) {
		Trace.trcMsg( this, msg );
	}

	protected void dbgMsg( String msg ) {
		Trace.dbgMsg( this, msg );
	}

	protected void enter( String method, String params ) {
		Trace.enter( this, method, params );
	}

	protected void leave( String method, String msg ) {
		Trace.leave( this, method, msg );
	}

	protected void leave( String method, Exception e ) {
		Trace.leave( this, method, e );
	}

	protected boolean isTraced() {
		return Trace.isTraced( this );
	}

	protected boolean isDebugged() {
		return Trace.isDebugged( this );
	}
}
