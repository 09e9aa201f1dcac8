/*
 * Gathers the constants that the ECI package shares: XML attribute names, timeouts, mask open
 * modes and types, action call modes, marker strings, capability names, event-type codes and
 * numeric ECI return values. Each field is a static final primitive or String set to a constant
 * expression, so Java copies its value into every class that uses it, and changing a value takes
 * effect there only once those classes are rebuilt.
 */
package com.jalvono.eci;

/**
 * Holds Eci constants
 *
 */
public final class EciConstants {

	/*
	 * XML Constants
	 */
	public static final String	ATTR_USER	= "User";
	public static final String	ATTR_VALUE	= "Value";
	public static final String	ATTR_TYPE	= "Type";
	public static final String	ATTR_NAME	= "Name";

	/* Timeout constants */
	public static final int		TIMEOUT_CONN	= 60000;
	public static final int		TIMEOUT_CALL	= 0;
	
	/** Mask open mode constants */
	public static final int WIN_POP	= 0;
	/**
	 * The open modes are consecutive ints from WIN_POP at 0 to WIN_LOW at 5, so a new mode needs a
	 * value outside that range to stay distinct.
	 */
	public static final int WIN_ICO	= 1;
	public static final int WIN_RST	= 2;
	public static final int WIN_MAX	= 3;
	public static final int WIN_MIN	= 4;
	public static final int WIN_LOW	= 5;

	/** Mask type constants */
	public static final String	MASK_MODE_LIST	= "list";
	public static final String	MASK_MODE_FORM	= "form";
	public static final String	MASK_MODE_BVB	= "bvb";

	/** Action callMode constants */
	public static final String	CALL_MODE_INT	= "int";
	public static final String	CALL_MODE_BAT	= "bat";

	/** Internal constants */
	public static final String	RESET	= "reset";
	public static final String	ALL		= "all";
	public static final String	ON		= "on";
	public static final String	OFF		= "off";

	/** Misc constants */
  public static final String  NA    					= "n/a";
  /**
   * TRUE and FALSE hold the same strings as ON and OFF, so a value read as "on" matches both TRUE
   * and ON; changing only one of these pairs would split them apart.
   */
  public static final String  TRUE  					= "on";
  public static final String  FALSE 					= "off";
  public static final String  YES   					= "y";
  public static final String  NO    					= "n";
  /**
   * NO_WIDGET, NO_PARENT and NO_ROW all hold "0", so comparing against any of them gives the same
   * result and the choice of constant only shows which kind of value is meant.
   */
  public static final String	NO_WIDGET       = "0";     
  public static final String  NO_PARENT     = "0";
  public static final String  NO_CHANGE     = "";
  public static final String  NO_ROW        = "0";
  /**
   * The layout and focus markers come as start/end pairs, so code that writes a start marker
   * should also write its matching end marker.
   */
  public static final String	START_OF_LAYOUT_CHANGES	= "START-LAYOUT-CHANGES";
  public static final String	END_OF_LAYOUT_CHANGES		= "END-LAYOUT-CHANGES";
  public static final String	START_OF_FOCUS					= "START-FOCUS";
  public static final String	END_OF_FOCUS						= "END-FOCUS";
  
  public static final String EDB_MID_ECI				= "Eci";
  public static final String EDB_CAP_ECI_BASE		= "Base";
  public static final String EDB_CAP_ECI_WDGSTATE= "WdgState";
  
  
  /**
   * Each event-type code in this group is a distinct two-letter string, so a new code must not
   * reuse one already listed.
   */
  public static final String USXTYPE_ON_BUTTON 	= "AB";
  public static final String USXTYPE_ON_KEY		 	= "AK";
  public static final String USXTYPE_ON_SELECT	= "AS";
  public static final String USXTYPE_PRE_FIELD	= "BF";
  public static final String USXTYPE_POST_FIELD	= "AF";
  public static final String USXTYPE_PRE_MASK	 	= "BM";
  public static final String USXTYPE_POST_MASK	= "AM";
  public static final String USXTYPE_EDIT_ACTION= "EA";
  public static final String USXTYPE_SELECT_ACTION = "SL";
  public static final String USXTYPE_PRE_ACTION	 	= "BA";
  public static final String USXTYPE_POST_ACTION 	= "AA";
  
  /*
   * Eci retvals
   */
  public static final int ECI_ERR_NO_FIELD							=    20;
  public static final int	ECI_ERR_DELETE_FAILED					=		 26;
  public static final int	ECI_ERR_NO_SUCH_ELEMENT				=		 32;
  public static final int	ECI_ERR_ELEMENT_NOT_RESERVED	=		 35;
  public static final int	ECI_ERR_NO_AUTHENTICATION			=		 45;
  public static final int	ECI_ERR_NO_ALLOWANCE					=		 46;
  public static final int ECI_ERR_ELEMENT_LOCKED				=		 58;
  public static final int	ECI_ERR_ELEMENT_ALREADY_RESERVED =	 59;
  public static final int	ECI_ERR_ELEMENT_RESERVED			=		 60;
  public static final int	ECI_ERR_ELEMENT_EXISTS				=		 82;
  public static final int	ECI_ERR_TOO_MANY_ELEMENTS			=		 83;
	public static final int	ECI_ERR_NOT_ENOUGH_PARAMETERS	= 	 93;
  public static final int	ECI_ERR_INTERNAL							=		100;
  public static final int	ECI_ERR_USR_ABORT							= 	101;
  public static final int	ECI_ERR_NOTHING 							= 	102;
  public static final int	ECI_ERR_ILLEGAL_ARGUMENT			= 	200;
  public static final int	ECI_ERR_SHUTDOWN_IN_PROGRESS	= 	201;
  public static final int	ECI_ERR_AUTHENTICATION_FAILED	=		900;
  public static final int	ECI_ERR_PASSWORD_EXPIRED			=		901;
  public static final int	ECI_ERR_EXEC_PROCESS_FAILED		=	 1000;
  public static final int	ECI_ERR_ILL_PARAM							=	 1001;
  public static final int	ECI_ERR_CALL_TIMED_OUT				=	 1002;

} // EciConstants
