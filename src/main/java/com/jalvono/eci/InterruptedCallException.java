package com.jalvono.eci;

/**
 *
 *  ECI generated exception, used for when the call sequence was unable to
 *  execute due to an interruption.
 */
public class InterruptedCallException
		extends CallException {
	/**
	 *  Creates an <code>InterruptedCallException</code> with a reason message.
	 *
	 *@param  sReason                         message
	 */
	public InterruptedCallException( String sReason ) {
		super( sReason );
	}
	/**
	 *  Default constructor.
	 */
	public InterruptedCallException() {
		super();
	}

	/**
	 * Instance access to the static class identifier, returning the same fixed string.
	 */
	public String getRCSId() {
		return getClassRCSId();
	}


	/**
	 * Returns the RCS string of this class;
	 * the string contains release information
	 * on this class.
	 *
	 * @return A string contains RCS.
	 */
	public static String getClassRCSId() {
		return "$Id: InterruptedCallException.java,v 34.3 2007/02/05 09:52:26 dev Exp $";
	}

}
