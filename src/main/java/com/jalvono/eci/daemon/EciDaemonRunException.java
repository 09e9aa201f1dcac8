package com.jalvono.eci.daemon;

/**
 * Exception thrown in case of program errors on <i>run</i> time.
 */
public class EciDaemonRunException extends Exception
{
        /**
         * Constructor for the EciDaemonRunException object
         */
	EciDaemonRunException()
	{
		// All constructors are package-private, so only classes in this package can create this
		// exception.
		super();
	}

        /**
         * Constructor for the EciDaemonRunException object
         *
         * @param  reason  reason of the error
         */
	EciDaemonRunException(String reason)
	{
		// Without an explicit code, getErrorCode returns ERR_UNKNOWN from the field initializer.
		super(reason);
	}

        /**
         * Constructor for the EciDaemonRunException object
         *
         * @param  reason  reason of the error
         * @param  err     error code
         */
	EciDaemonRunException(String reason, int err)
	{
		super(reason);
		// The code is stored as given and is not checked against the DaemonConstants values.
		theErrorcode=err;
	}

        /**
         * Returns the error code.
         *
         * @return    the error code
         */
	public int getErrorCode()
	{
		return theErrorcode;
	}
        /**
         * Returns the RCS version information.
         *
         * @return    RCS information
         */
        public String getRCSId() {
            return getClassRCSId();
        }

        /**
         * Returns the RCS version information of the class.
         *
         * @return    RCS information
         */
        public static String getClassRCSId() {
            return "$Id: EciDaemonRunException.java,v 34.3 2007/03/05 16:25:14 devuser Exp $";
        }

        /**
         * The ErrorCode number.
         */
	private int theErrorcode=DaemonConstants.ERR_UNKNOWN;
}
