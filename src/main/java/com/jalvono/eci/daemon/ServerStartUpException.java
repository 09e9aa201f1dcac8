package com.jalvono.eci.daemon;

import com.jalvono.share.lang.AbstractDetailedException;

class ServerStartUpException extends AbstractDetailedException {
		/**
		 * RCS method to return the RCS ID of this class.
		 * This is used to store version source info in
		 * any generated .jar file.
		 */
		public String getRCSId() {
		  return getClassRCSId();
		}

		public static String getClassRCSId() {
		  return "$Id: ServerStartUpException.java,v 34.4 2007/03/05 16:25:14 dev Exp $";
		}

		ServerStartUpException() {
		  super();
		}

		ServerStartUpException(String reason) {
		  super(reason);
		}

		ServerStartUpException(String reason, int rc) {
			super(reason, rc);
		}
		
		ServerStartUpException(String reason, String details, int rc) {
			super(reason, details, rc);
		}

		/**
		 * Returns the code kept by AbstractDetailedException, which is the rc given to the
		 * constructors that take one.
		 */
		int getErrorCode() {
			return getRC();
		}
	}
