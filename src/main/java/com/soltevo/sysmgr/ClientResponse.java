/*
 * Parses one client text message into a response type plus either a session ID or a shutdown
 * delay; the constructor does all parsing and the getters only read its result.
 */
package com.soltevo.sysmgr;

import com.soltevo.sysmgr.server.jetty.config.util.JettyServerUtil;
import com.soltevo.sysmgr.server.jetty.config.util.SMLogger;

public class ClientResponse {
	
	public enum RESPONSE_TYPE {
		CLIENT_CONNECT, CLIENT_DISCONNECT, CLIENT_DELAY_DISCONNECT
	};
	
	private RESPONSE_TYPE responseType;
	private String sessionID;
	private int shutdownDelay;
	
	public ClientResponse(String msg) {
		buildClientResponse(msg);
	}
	
	public RESPONSE_TYPE getResponseType() {
		return responseType;
	}
	
	public String getSessionID() {
		return sessionID;
	}
	
	public int getShutdownDelay() {
		return shutdownDelay;
	}
	
	/**
	 * Returns the text after a single '=', e.g. "Client Connected=abc" gives "abc"; with no '=' or
	 * several, the split length is not 2 and null is returned.
	 */
	private String getSessionID(String msg) {
		String []split = msg.split("=");
		if(split.length == 2) {
			return  split[1];
		}
		else {
			return null;
		}
	}
	
	/**
	 * A message matching no prefix leaves responseType and sessionID null and shutdownDelay 0.
	 */
	private void buildClientResponse(String msg) {
		if (msg.startsWith("Client Connected")) {
			SMLogger.logMessage("Client Response connect");
			responseType = RESPONSE_TYPE.CLIENT_CONNECT;
			sessionID = getSessionID(msg);
		} 
		else if(msg.startsWith("Shutdown:Wait")) {
			SMLogger.logMessage("Client Response server disconnect");
			responseType = RESPONSE_TYPE.CLIENT_DELAY_DISCONNECT;
			shutdownDelay = JettyServerUtil.getServerShutdownWait(msg);
		}
		else if (msg.startsWith("Shutdown")) {
			SMLogger.logMessage("Client Response disconnect");
			responseType = RESPONSE_TYPE.CLIENT_DISCONNECT;
			sessionID =  getSessionID(msg);
		}
	}

}
