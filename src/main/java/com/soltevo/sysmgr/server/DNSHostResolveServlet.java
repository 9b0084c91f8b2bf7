/*
 * Resolves the host name posted as the ip-address parameter and writes back a small XML result.
 * doPost calls Utilities.resolveHostByName. A null result yields a failed document that carries
 * SNMPConstants.HOST_NOT_RESOLVABLE_CODE; otherwise it yields a success document with the resolved
 * address. Both documents are built by appending start and end tags around each value.
 */
package com.soltevo.sysmgr.server;

import com.soltevo.sysmgr.shared.snmp.SNMPConstants;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This class is designed to handle the DNS Host Resolve requests 
 * and responses, which resides in Server side
 *
 */

public class DNSHostResolveServlet extends HttpServlet
{
	private static final long serialVersionUID = 8060139639574168653L;
	
	// Logger
		private Logger logger = Logger.getRootLogger();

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
	}
    
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    {
    	 try
         {
     		String address = req.getParameter("ip-address");
     		
     		address = Utilities.resolveHostByName(address);
     		// A null from the resolver is the only case treated as a failure.
     		if(address == null){
     			resp.getWriter().write(convertToXMLStringOnFailure(SNMPConstants.HOST_NOT_RESOLVABLE_CODE));
     		}
     		else{
     			resp.getWriter().write(convertToXMLStringOnSuccess(address));
     		}
            
         }
         catch (Exception e)
         {
        	 // The exception is only logged, and nothing more is written to the response.
        	 logger.error("Error in DNSHostResolveServelet", e);
         }
    }
    
    private String convertToXMLStringOnFailure(int statusCode)
    {
        // For a status code of 5 this builds
        // <result><status>failed</status><status-code>5</status-code></result> with no whitespace
        // between tags.
        StringBuffer strXML = new StringBuffer();
        
        strXML.append(getStartTag("result"));

            strXML.append(getStartTag("status"));
            strXML.append("failed");
            strXML.append(getEndTag("status"));

            strXML.append(getStartTag("status-code"));
            strXML.append(statusCode);
            strXML.append(getEndTag("status-code"));

        strXML.append(getEndTag("result"));

        return strXML.toString();
    }
    
    private String convertToXMLStringOnSuccess(String ipAddress)
    {
        StringBuffer strXML = new StringBuffer();
        
        strXML.append(getStartTag("result"));

            strXML.append(getStartTag("status"));
            strXML.append("success");
            strXML.append(getEndTag("status"));

            strXML.append(getStartTag("ip-address"));
            // The resolved address is appended as returned, so the document holds exactly the
            // resolver's text.
            strXML.append(ipAddress);
            strXML.append(getEndTag("ip-address"));
            
        strXML.append(getEndTag("result"));

        return strXML.toString();
    }
    
    /**
     * For "status" this returns "<status>"; no attributes are ever added.
     */
    private String getStartTag (String key)
    {
        return "<" + key + ">";
    }
	private String getEndTag(String key)
    {
        return "</" + key + ">";
    }  
}
