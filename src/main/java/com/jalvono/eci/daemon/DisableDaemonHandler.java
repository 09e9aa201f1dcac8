package com.jalvono.eci.daemon;

import com.jalvono.share.util.StringList;

import java.util.HashMap;

/**
 * Disables a daemon from further processing requests.
 *
 */
public class DisableDaemonHandler extends AbstractHandler {

    /**
     * Disables the daemon if the supplied password matches the
     * administration password.
     *
     * @param   parentDaemon    EciDaemon object to be used.
     * @param   hash            HashMap for all information provided by the
     *                          request.
     * @return  StringList with the request result.
     */
    @Override
    public StringList handleRequest(EciDaemon parentDaemon, HashMap<String,String> hash) {

        StringList aSresult;
        // The map must contain a "password" entry. A missing entry gives null, and equals below
        // then throws a NullPointerException.
        String sPasswd = hash.get("password");

        if (sPasswd.equals(parentDaemon.getDaemonProperty(DaemonPropertyEnum.ADMPWD))) {
            // The daemon is deactivated only when the password exactly matches the AdminPwd
            // property. The success reply carries NO_PORT and SUCCESSFUL_REQ.
            parentDaemon.setActive(false);
            aSresult = buildResult(DaemonConstants.NO_PORT, "0", DaemonConstants.SUCCESSFUL_REQ, "Successful request");
        } else {
            aSresult = buildErrorResult(DaemonConstants.ERR_WRONG_ADMIN_PASSWORD, "Error: Wrong administration password");
        }
        return aSresult;
    }
    
    /**
     * This is a static method used to keep track of RCS version info.
     * @return the RCS information id.
     */
    public static String getClassRCSId() {
        return "$Id: DisableDaemonHandler.java,v 34.5 2007/03/05 16:25:14 devuser Exp $";
    }
}
