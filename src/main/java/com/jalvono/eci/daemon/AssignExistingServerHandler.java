/*
 * Answers a request to reuse a server the daemon already holds. The sessionID argument is looked
 * up with getServerWithSessionId(sessionID, false), and a match yields a four-field reply of that
 * server's port, the same sessionID, SUCCESSFUL_REQ and a message. Every failure path only records
 * a code and a message, and one fallback at the end turns them into an error reply with no port
 * and session "0".
 */
package com.jalvono.eci.daemon;

import com.jalvono.share.util.StringList;

import java.util.HashMap;

/**
 * This class assigns existing Axalant server to the requesting client.
 */
public class AssignExistingServerHandler extends AbstractHandler {

    public StringList handleRequest(EciDaemon parentDaemon, HashMap<String, String> argHashMap) {

        StringList result = null;
        String sessionID = argHashMap.get("sessionID");
        String errMessage = null;
        int errCode = 0;

        // Check if required argument exists
        if (sessionID != null) {
            try {
                AxalantServer axaServer = parentDaemon.getServerWithSessionId(sessionID, false);
                if (axaServer == null) {
                    errMessage = "Error: no server with the requested ID";
                    errCode = DaemonConstants.ERR_SRV_ID_WRONG;
                } else {
                    int port = axaServer.getPortNo();
                    result = buildResult(port, sessionID, DaemonConstants.SUCCESSFUL_REQ, "Successful request");
                }
            } catch (ServerBusyException e) {
                errMessage = "Error: server with requested ID is busy";
                errCode = DaemonConstants.ERR_SRV_BUSY;
            } catch (ServerLostException ex) {
                errMessage = "Error: lost server with requested ID";
                // A lost server gets the same ERR_SRV_BUSY code as a busy one; only the message
                // differs.
                errCode = DaemonConstants.ERR_SRV_BUSY;
            }

        } else {
            errMessage = "Error: no sessionID given";
            errCode = DaemonConstants.ERR_IPC_NO_SESSION_ID;
        }

        // result is still null on every failure path; an errCode of 0 would not name any error, so
        // it is replaced by ERR_UNKNOWN.
        if (result == null) {
            if (errCode == 0) {
                errCode = DaemonConstants.ERR_UNKNOWN;
            }
            result = buildErrorResult(errCode, errMessage);
        }

        // Return the result.
        return result;
    }

    public static String getClassRCSId() {
        return "$Id: AssignExistingServerHandler.java,v 34.6 2007/03/05 16:25:13 brg Exp $";
    }

}
