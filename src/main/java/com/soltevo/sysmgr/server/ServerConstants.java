/*
 * Holds constants shared by the server classes; ProxyServlet uses the HTTP version code and picks
 * port 80 or 443 for each call.
 */
package com.soltevo.sysmgr.server;

public class ServerConstants
{
    public static final int HTTP_VERSION = 2;
    
    public static final int HTTP_PORT = 80;
    
    public static final int HTTPS_PORT = 443;
    
    public static final String HTML_CONTENT_TYPE = "text/html";
    
    public static final String CSS_CONTENT_TYPE = "text/css";
    
    public static final String ISO88591 = "ISO-8859-1";
    
}
