/*
 * Keeps a set of session ids registered through addClient and removeClient, and counts how many of
 * them Jetty's session id manager still reports as in use, dropping the rest from the set on each
 * count.
 */
package com.soltevo.sysmgr;

import com.soltevo.sysmgr.server.jetty.config.util.ISessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jetty.server.session.SessionHandler;

/**
 * This class implements the session manager used in new session servlet to keep track of all active sessions for a particular user.
 */
public class SMSessionManager implements ISessionManager {

	private SessionHandler jettySessionHandler;
	/**
	 * A set, so adding the same id twice counts once, and removing an unknown id changes nothing.
	 */
	private HashSet<String> sessionIdList;
	
	public SMSessionManager(SessionHandler sessionManager)
	{
		this.sessionIdList = new HashSet<String>();
		this.jettySessionHandler = sessionManager;
	}
	
	public void addClient(String clientId) {
		updateSession(true, clientId);		
	}
	
	public void removeClient(String clientId) {
		updateSession(false, clientId);
	}

	@Override
	public int getSessionCount() {

		int sessionsRemaining = 0;
		
		// Expired ids are gathered here and removed after the loop, because removing them from the
		// set while it is being iterated would break the iterator.
		ArrayList<String> deadSessions = new ArrayList<String>();
		Iterator<String> sessionIterator = this.sessionIdList.iterator();
		while(sessionIterator.hasNext())
		{
			String sessionId = sessionIterator.next();
			
			boolean active = this.jettySessionHandler.getSessionManager().getSessionIdManager().idInUse(sessionId);
			if (!active) {
				deadSessions.add(sessionId);
			} else {
				sessionsRemaining++;
			}
		}
		// For example, with ids a, b and c where b is no longer in use, the count is 2 and the set
		// becomes a and c.
		this.sessionIdList.removeAll(deadSessions);
		return sessionsRemaining;
	}
	
	private void updateSession(boolean add, String clientId) {
		if (add) {
			this.sessionIdList.add(clientId);
		} else {
			this.sessionIdList.remove(clientId);
		}
	}
}
