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
                    errCode = 12;
                } else {
                    int port = axaServer.getPortNo();
                    result = buildResult(port, sessionID, 0, "Successful request");
                }
            } catch (ServerBusyException e) {
                errMessage = "Error: server with requested ID is busy";
                errCode = 13;
            } catch (ServerLostException ex) {
                errMessage = "Error: lost server with requested ID";
                errCode = 13;
            }

        } else {
            errMessage = "Error: no sessionID given";
            errCode = 11;
        }

        if (result == null) {
            if (errCode == 0) {
                errCode = 1;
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
