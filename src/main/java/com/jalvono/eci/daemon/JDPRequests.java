/*
 * Lists the numeric JDP request codes, each paired with the simple class name of its handler,
 * which getDescription returns. fromInt turns a wire code back into its constant through
 * EnumHelper and declares NoSuchElementException for an unknown code. getValue returns the code
 * boxed as an Integer, and getInt returns it as an int.
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.enums.EnumHelper;
import com.jalvono.share.enums.IntEnum;

import java.util.NoSuchElementException;

public enum JDPRequests implements IntEnum {
	
	REQ_ASSIGN_NEW(1, "AssignNewServerHandler"),
	REQ_ASSIGN_EX(2, "AssignExistingServerHandler"),
	REQ_INTERN1(990, "Internal1Handler"),
	REQ_SHUT_DEM(991, "ShutdownDaemonHandler"),
	REQ_INTERN2(992, "Internal2Handler"),
	REQ_SET_PROP(993, "SetDaemonPropertyHandler"),
	REQ_SHUT_SERV(994, "ShutdownServerHandler"),
	REQ_GET_INFO(995, "GetInfoServerHandler"),
	REQ_DIS_DEM(996, "DisableDaemonHandler"),
	REQ_ENB_DEM(997, "EnableDaemonHandler"),
	REQ_GET_PROP(998, "GetDaemonPropertiesHandler"),
	REQ_GET_LIST(999, "GetListOfServersHandler"),
	REQ_GET_PROP2(1000, "GetDaemonProperties2Handler"),
	REQ_REGISTER(1001, "RegisterServerHandler");
	
	private Integer theValue;
	private String theHandlerName;
	
	private JDPRequests(int value, String handlerName) {
		theValue = Integer.valueOf(value);
		theHandlerName = handlerName;
	}

	/**
	 * Codes from 900 upward count as admin requests, so of the fourteen constants only
	 * REQ_ASSIGN_NEW (1) and REQ_ASSIGN_EX (2) do not.
	 */
	public boolean isAdminRequest() {
		return (theValue.intValue() >= 900);
	}
	
	public int getInt() {
		return theValue.intValue();
	}

	public String getDescription() {
		return theHandlerName;
	}

	public Object getValue() {
		return theValue;
	}

	public static JDPRequests fromInt(int i) throws NoSuchElementException {
		return ((JDPRequests) EnumHelper.fromValue(JDPRequests.values(), i));
	}
	
	public String getRCSId() {
		return getClassRCSId();
	}

	public static String getClassRCSId() {
		return "$Id: JDPRequests.java,v 34.4 2007/03/05 16:25:14 brg Exp $";
	}
 }
