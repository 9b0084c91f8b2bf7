package com.soltevo.sysmgr.server.jetty.config.util;

/**
 * The session manager a server-mode start puts in the serverModeSessionManager attribute.
 */
public interface ISessionManager {

	public int getSessionCount();
}
