/*
 * Base class for servlets that, when the context runs in server mode and a shutdown is in
 * progress, adds a shutdown alert header to the response before the normal doGet/doPost dispatch.
 * init reads the shared ShutdownInfo and ISessionManager from servlet context attributes, so
 * whatever builds the context must store them first. service runs the shutdown check and then
 * HttpServlet's dispatch, and logs and reports any ServletException or IOException to the client.
 * Each session gets the alert text once; its later requests get an empty header.
 */
package com.soltevo.sysmgr.server;

import com.soltevo.sysmgr.server.jetty.config.util.CommonResource;
import com.soltevo.sysmgr.server.jetty.config.util.ISessionManager;
import com.soltevo.sysmgr.server.jetty.config.util.ShutdownInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/** 
* This class does 
* 	1. Every servlet get synchronised object (used to synchronize in shutdownserver thread)
* 	2. Checks if this server is running in server mode or not
* 	3. For every call, this servlet checks for shutdown cases
* 
*/
public abstract class BaseServlet extends HttpServlet
{

    private Logger logger = Logger.getRootLogger();
    /**
     * Holds false until init reads the web.xml parameter.
     */
    private Boolean isServerMode = false; //get this from the web.xml
    private static final String SERVER_MODE_PARAM_KEY = "serverMode";
    
    private ShutdownInfo lockObject;
    private ISessionManager sessionManager;
    
    protected boolean isServerMode()
    {
    	return isServerMode;
    }
    
	
   	/**
     * This method initializes the servlet.
     * 
     * @exception ServletException
     *                if an exception occurs that interrupts the servlet's normal
     *                operation
     */
    @Override
	public void init() throws ServletException {
    	super.init();
    	
    	lockObject = (ShutdownInfo)getServletContext().getAttribute("serverModeSynchronization");
		sessionManager = (ISessionManager)getServletContext().getAttribute("serverModeSessionManager");
		
		// Boolean.valueOf gives false for null or any text other than "true" (case ignored), so a
		// missing serverMode parameter leaves server mode off.
		isServerMode = Boolean.valueOf(getServletContext().getInitParameter(SERVER_MODE_PARAM_KEY));
	}
    
    private void processResponse(HttpServletRequest req, HttpServletResponse resp)
    {
		if(!isServerMode())
		{
			return;
		}
		// The shared flag is read on every request, so requests carry the alert once the flag is
		// set.
		if(!lockObject.isshutdownInProgress)
		{
			return;
		}
        processShutdown(req, resp);
    }
   
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res)
    {
            
        try
        {
            processResponse(req, res);
            // The shutdown header is set before dispatch, so it is in place before a subclass
            // handler writes the body.
            super.service(req, res);
        }
        catch (ServletException e)
        {
            logger.error("Error in " + getServletName(), e);
            Utilities.respondToClientWithError(e, res);
        }
        catch (IOException e)
        {
            logger.error("Error in " + getServletName(), e);
            Utilities.respondToClientWithError(e, res);
        }       
    }
    
    private void processShutdown(HttpServletRequest req, HttpServletResponse resp)
    {
        
		// getSession creates a session if the request has none, so the per-session marker below
		// always has somewhere to live.
		HttpSession session = req.getSession();
		// The marker shows that this session already got the message text.
		if (session.getAttribute("server_shut_down_alert_display") == null)
		{     
	        logger.error("BaseServlet.addShutDownResponse()");
	
			session.setAttribute("server_shut_down_alert_display", true);
			
            String shutdownMessage = CommonResource.getShutdownMessage(lockObject.shutDownTimeLeft);
            logger.error("BaseServlet addShutDownMessage()"+ shutdownMessage);
			resp.addHeader("server_shut_down_alert_message",shutdownMessage);
	     }
		else
		{
	        logger.error("BaseServlet alertDone()");
            resp.setHeader("server_shut_down_alert_message","");
		}
        
    }

	/**
	 * @return the lockObject
	 */
	protected ShutdownInfo getServerLock() {
		return lockObject;
	}
	
    protected int getSessionCount(){
    	// Delegates to the manager taken from the context in init; calling it before init leaves
    	// sessionManager null.
    	return sessionManager.getSessionCount();
    }
	
	
}
