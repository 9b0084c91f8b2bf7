/*
 * Answers POSTed SNMP GET requests. It reads the target, community, comma-separated OIDs, version
 * and timeout from request parameters, calls SNMPCaller.snmpGet on port 161 and writes a text
 * reply. Replies are ampersand-joined "key = value" pairs that begin with a passed or failed
 * status. Failures of the SNMP call itself still return status 200 with a failed body.
 */
package com.soltevo.sysmgr.server;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;

public class SNMPServlet extends HttpServlet
{
    private static final long serialVersionUID = 352315471762374774L;

    public static final String SNMP_PORT = "161";

    private Logger logger = Logger.getRootLogger();

    public void init() throws ServletException
    {
        super.init();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    {
        try
        {
            Integer snmpVersion = null;
            String ipAddress = req.getParameter("ip-address");
            String community = req.getParameter("snmp-community");
            // A missing oid parameter throws here and goes to the outer catch, not to a
            // failed-status body.
            String[] oids = req.getParameter("oid").split(",");
            String version = req.getParameter("snmp-version");
            String timeout = req.getParameter("timeout");
            // A missing snmp-version defaults to 1; a non-numeric one throws to the outer catch.
            if (version == null)
            {
                snmpVersion = 1;
            }
            else
            {
                snmpVersion = Integer.parseInt(version);
            }
            SNMPCaller caller = new SNMPCaller();
            try
            {
                ResponseEvent response = caller.snmpGet(ipAddress, community, SNMP_PORT, snmpVersion, timeout, oids);
                // Success requires a response PDU whose error status text is Success. A timeout
                // leaves the PDU null and produces the No Response body.
                if (response != null && response.getResponse() != null
                        && response.getResponse().getErrorStatusText().equalsIgnoreCase("Success"))
                {

                    resp.getWriter().write(this.getFormattedResponse(response));
                }
                else
                {
                    resp.getWriter().write(this.getErrorString("No Response"));
                }
            }
            catch (NumberFormatException nfe)
            {
                // Answered with status 200 and a failed-status body, the same way as other
                // exceptions from the call.
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.getWriter().write(this.getErrorString("OID format is not correct"));
                this.logger.error("Error in SNMPServlet", nfe);
            }
            catch (Exception ex)
            {
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.getWriter().write(this.getErrorString(ex.getMessage()));
                this.logger.error("Error in SNMPServlet", ex);
            }
        }
        catch (Exception ex)
        {
            this.logger.error("Error in SNMPServlet", ex);
            Utilities.respondToClientWithError(ex, resp);
        }
    }

    private String getFormattedResponse(ResponseEvent response)
    {
        // Appends each binding's toString, giving for example "&status = passed&1.3.6.1.2.1.1.5.0
        // = host1".
        PDU pduresponse = response.getResponse();
        String str = "&status = passed";
        for (Object elem : pduresponse.getVariableBindings())
        {
            str = str + "&" + elem.toString();
        }
        return str;
    }

    private String getErrorString(String errMsg)
    {
        return "&status = failed" + "&message = " + errMsg;
    }

}
