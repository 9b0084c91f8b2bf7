/*
 * Names the servlet path and the request parameter used to ask for a set-context operation.
 */
package com.soltevo.sysmgr.shared.cm;

public class CMConstants 
{
    //CM Servlet related constants
    public static final String CM_SERVLET_URL = "/cmServlet";
    public static final String OPERATION = "operation";
    public static final String SET_CONTEXT_OPERATION = "set-context";
}
