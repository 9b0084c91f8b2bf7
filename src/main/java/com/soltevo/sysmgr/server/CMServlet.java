package com.soltevo.sysmgr.server;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.manage.http.HTTPClient;
import netapp.manage.http.HTTPRequest;
import netapp.manage.http.HTTPResponse;

import org.apache.log4j.Logger;

/**
 * CMServlet manages calls from various pages in the application to the
 * CM servlet. CM servlet is on a remote machine and needs to be redirected
 * to the servlet engine in order to relay these messages to the CM server
 *
 */
public class CMServlet extends HttpServlet {
	private static final long serialVersionUID = -8227391626245305909L;
	private static String currentIpAddress;
    private static String currentUserName;
    private static String currentPassword;
    private static boolean currentIsSecure;
    // CONSTANTS
    private static final String CM_ROOT_URL = "/cem";
    private static final String URL_SEPARATOR = "/";
    private static final String OPERATION_SUCCESS_RESPONSE = "Done";
    private static final String OPERATION_FAILURE_RESPONSE = "Invalid operation";
    private static final String CM_AUTH_REQUEST_USER_NAME_KEY = "PAM_Username%3A+=";
    private static final String CM_AUTH_REQUEST_PASSWORD_KEY = "PAM_Password%3A+=";
    private static final String CM_AUTH_REQUEST_KEY_SEPARATOR = "&";
    private static final String COOKIE_HEADER = "Cookie";
    private static final String SET_COOKIE_HEADER = "Set-Cookie";
    private static final String EXPIRES_HEADER = "Expires";
    
    // HashMap holding the cookie from cm server mapped against the ip address
    private static Map<String, String> ipAddressCookieMap = null;
    // HTTP Status codes that are handled
    private static final int REDIRECTION_STATUS_CODE = 302;
    private static final int FORBIDDEN_STATUS_CODE = 403;
    private static final int UNAUTHORIZED_STATUS_CODE = 401;
    // Redirection location Header
    private static final String REDIRECTION_LOCATION_HEADER = "Location";
    // Some of the unwanted items that need to be processed in navigation items
    private static final String NAVIGATION_URL_ID = "navigation";
    private static final String TELNET_NAVIGATION = "TELNET";
    private static final String LOGOUT_NAVIGATION = "LOG OUT";
    private static final String NAVIGATION_START_TAG = "<li";
    private static final String NAVIGATION_END_TAG = "</li>";
    
    // Logger
    private Logger logger = Logger.getRootLogger();
    
    /**
     * This method initializes the servlet. 
     */
    @Override
    public void init() throws ServletException {
        super.init();
       
        if (ipAddressCookieMap == null) {
            ipAddressCookieMap = Collections.synchronizedMap(new HashMap<String, String>());
        }
    }
    
    protected void doPost(HttpServletRequest req, HttpServletResponse res) {
         try {
            processRequest(req, res, 2);
        } 
         catch (Exception ex) {
            logger.error("Error in CMServlet", ex);
            Utilities.respondToClientWithError(ex, res);
        }
    }
    
    protected void doGet(HttpServletRequest req, HttpServletResponse res) {
        try {
            processRequest(req, res, 1);
        } 
         catch (Exception ex) {
             logger.error("Error in CMServlet", ex);
             Utilities.respondToClientWithError(ex, res);
        }    
    }
    
    protected void processRequest(HttpServletRequest req, HttpServletResponse res,
                    int messageType) throws Exception {
        String operationType = req.getHeader("operation");
        // If operation type has been set, the request only sets the context
        // instead of being relayed
        if (operationType != null) {
            // If the operation is not valid then report a failure response
            if (operationType != null && operationType.equals("set-context")) {
                // Get the context information ip address username, password
                currentIpAddress = req.getHeader("ip-address");
                // A cookie got with other credentials is not reused for this context
                ipAddressCookieMap.remove(currentIpAddress);
                currentUserName = req.getHeader("UserName");
                currentPassword = req.getHeader("Password");
                try {
                    currentIsSecure = Boolean.parseBoolean(req
                                .getHeader("Secure"));
                } catch (Exception ex) {
                    currentIsSecure = false;
                }
                res.getWriter().write(OPERATION_SUCCESS_RESPONSE);
                return;
            }
            else {
                res.getWriter().write(OPERATION_FAILURE_RESPONSE);
                return;
            }
            
        }
        // Use the context to create a client connection with the CM server
        HTTPClient client = new HTTPClient(currentIsSecure,
                            Inet4Address.getByName(currentIpAddress),
                            currentIsSecure ? ServerConstants.HTTPS_PORT : ServerConstants.HTTP_PORT, false, 0,
                            null, true);
        // Replace the name of the context servlet to cem
        String currentContext = this.getServletContext().getContextPath();
        if (currentContext.endsWith(URL_SEPARATOR)) {
            int index = currentContext.lastIndexOf(URL_SEPARATOR);
            if (index != -1) {
                currentContext = currentContext.substring(0, index);
            }
        }
        String uri = req.getRequestURI().replaceFirst(currentContext + "/cmServlet", CM_ROOT_URL);
        String queryString = req.getQueryString();
        uri += (queryString == null ? "" : "?" + queryString);
        HTTPRequest request = null;
        // If no cookie has been acquired yet for this address then acquire one
        if (!ipAddressCookieMap.containsKey(currentIpAddress)) {
            acquireCookie(client);
        }
        // Create an HTTPRequest message that has to be forwarded
        request = getMessageToForward(messageType, uri, req);
        // Set the cookie header with the cookie acquired already
        request.setHeader(COOKIE_HEADER,
                            ipAddressCookieMap.get(currentIpAddress));

        // Submit the request to the CM server
        HTTPResponse response = client.doRequest(request);
        int statusCode = response.getStatusCode();
        // If the response is a redirect i.e. status code is 302
        if (statusCode == REDIRECTION_STATUS_CODE) {
            String redirectionURL = response.getHeader(REDIRECTION_LOCATION_HEADER);
            if (redirectionURL != null && !redirectionURL.isEmpty()) {
                // Replace the current context URL to cem URL. A get
                // message to this new location is required to be forwarded
                String newForwardLocation = CM_ROOT_URL
                                    + (redirectionURL.startsWith(URL_SEPARATOR) ? "" : URL_SEPARATOR)
                                    + redirectionURL;
                // If the redirect points back to the requested location, acquire
                // a new cookie and resend the original request
                if (newForwardLocation.equals(uri)) {
                    acquireCookie(client);
                    request.setHeader(COOKIE_HEADER,
                                        ipAddressCookieMap.get(currentIpAddress));
                    response = client.doRequest(request);
                } 
                // Otherwise create a forward message to get the content at
                // the new location and return that as response
                else {
                    HTTPRequest forwardedRequest = getMessageToForward(
                                        1, newForwardLocation, null);
                    forwardedRequest.setHeader(COOKIE_HEADER,
                                        ipAddressCookieMap.get(currentIpAddress));
                    response = client.doRequest(forwardedRequest);
                }
            }
        } 
        // If any case the server returns the Forbidden or Unauthorized
        // response status codes, then repeat the request with the cookie
        else if (statusCode == FORBIDDEN_STATUS_CODE
                            || statusCode == UNAUTHORIZED_STATUS_CODE) {
            acquireCookie(client);
            request.setHeader(COOKIE_HEADER,
                                ipAddressCookieMap.get(currentIpAddress));
            response = client.doRequest(request);
        }
        // Set the response headers and return the content based on whether it
        // is text or binary
        String contentType = response.getHeader("Content-Type");
        if (contentType == null) {
            res.getWriter().write("Not able to retrieve page");
            return;
        }
        // Set the Content Type
        res.setHeader("Content-Type", contentType);
        // Redirects were followed above; an error status of the CM server is passed on
        if (response.getStatusCode() >= 400) {
            res.setStatus(response.getStatusCode());
        }
        String expiresHeader = response.getHeader(EXPIRES_HEADER);
        // Set expires header if available in the package
        if (expiresHeader != null) {
            res.setHeader(EXPIRES_HEADER, expiresHeader);
        }
        // If the content type is html
        if (contentType.startsWith(ServerConstants.HTML_CONTENT_TYPE)) {
            String pageContents = new String(response.getContents());
            // Absolute URLs in the contents are made relative so that requests
            // to them are relayed through this servlet to the CM server
            pageContents = pageContents.replaceAll("href=\"/", "href=\"");
            pageContents = pageContents.replaceAll("src=\"/", "src=\"");
            pageContents = pageContents.replaceAll("document.location='/",
                                "document.location='");
            pageContents = pageContents.replaceAll("action=\"/", "action=\"");
            pageContents = pageContents.replaceAll("value=\"/", "value=\"");
            // Some of the options in the navigation url have to be hidden from user.
            // These options currently include the logout and the telnet option.
            if (uri.toLowerCase().contains(NAVIGATION_URL_ID)) {
                pageContents = removeUnwantedNavigationItems(pageContents);    
            }
           
            res.setHeader("Content-Length", Integer
                                .toString(pageContents.getBytes(res.getCharacterEncoding()).length));
            // Return the contents if it a text page
            res.getWriter().write(pageContents);
        } // Stylesheets only need their absolute url() references made relative
        else if (contentType.startsWith(ServerConstants.CSS_CONTENT_TYPE)) {
            String pageContents = new String(response.getContents());
            pageContents = pageContents.replace("url(/", "url(");
            res.setHeader("Content-Length",
                Integer.toString(pageContents.getBytes(res.getCharacterEncoding()).length));
            res.getWriter().write(pageContents);
        } else {
            // Else return the contents as blob
            byte[] responseContent = response.getContents();
            res.setHeader("Content-Length",
                Integer.toString(responseContent.length));
            try {
                res.getOutputStream().write(responseContent);
            } 
            catch (IOException io) {
            }
        }
    }
    
    private HTTPRequest getMessageToForward(int messageType, String uri, HttpServletRequest req) throws Exception {
        HTTPRequest request = new HTTPRequest(messageType, uri, ServerConstants.HTTP_VERSION);
        // If the message is a post message
        if (messageType == 2) {
            ServletInputStream stream = req
                                .getInputStream();
            int length = req.getContentLength();
            byte [] bytes = Utilities.readContentFromInputStream(stream, length);
            request.setHeader("Content-Length",
                                Integer.toString(bytes.length));
            request.setContents(bytes);
        }
        return request;
    }
    
    private void acquireCookie(HTTPClient client) throws Exception {
        // Create a POST message to get the cookie message from the CM server
        HTTPRequest authenticationRequest = new HTTPRequest(
                            2, CM_ROOT_URL + URL_SEPARATOR, ServerConstants.HTTP_VERSION);
        String authenticationRequestData = CM_AUTH_REQUEST_USER_NAME_KEY
                            + URLEncoder.encode(String.valueOf(currentUserName), "UTF-8") + CM_AUTH_REQUEST_KEY_SEPARATOR
                            + CM_AUTH_REQUEST_PASSWORD_KEY + URLEncoder.encode(String.valueOf(currentPassword), "UTF-8");
        byte[] authenticationRequestBytes = authenticationRequestData.getBytes();
        authenticationRequest.setHeader("Content-Length",
                            Integer.toString(authenticationRequestBytes.length));
        authenticationRequest.setContents(authenticationRequestBytes);
        // Submit the message to acquire the authentication information
        HTTPResponse authenticationResponse = client.doRequest(authenticationRequest);
        String receivedCookie = authenticationResponse.getHeader(SET_COOKIE_HEADER);
        // Authentication message response returned with a cookie. Store that information
        // against the IP address
        if (receivedCookie != null && !receivedCookie.isEmpty()) {
            ipAddressCookieMap.put(currentIpAddress, receivedCookie);
        }
    }
    
    private String removeUnwantedNavigationItems(String pageContents) {
        //The TELNET entry in the navigation page should be removed
        int telnetIndex = pageContents.indexOf(TELNET_NAVIGATION);
        if (telnetIndex != -1) {
            // If TELNET string is detected in the page it means that the telnet entry 
            // in the navigation page should be removed
            pageContents = removeNavigationItem(pageContents, telnetIndex);
        }
        int logoutIndex = pageContents.indexOf(LOGOUT_NAVIGATION);
        if (logoutIndex != -1) {
            // If LOGOUT string is detected in the page it means that the logout entry 
            // in the navigation page should be removed
            pageContents = removeNavigationItem(pageContents, logoutIndex);
        }
        return pageContents;
    }
    
    private String removeNavigationItem(String pageContents, int locatedIndex) {
        // The Navigation items are in set of <li> and </li> tags
        // Get the end index of the navigation item by looking for the end reference
        // </li> string
        int navEndTag = pageContents.indexOf(NAVIGATION_END_TAG,
                            locatedIndex);
        String tempContents = null;
        if (navEndTag != -1) {
            // If the end tag is located, then the item needs to be removed
            // from the original page. For that, create a substring with 
            // the end tag included
            tempContents = pageContents.substring(0, navEndTag
                                + NAVIGATION_END_TAG.length());
            // The item may span multiple lines, so the whole item from the
            // last <li> tag before the end tag is removed at once to keep
            // the HTML well formed
            int navStartTag = tempContents.lastIndexOf(NAVIGATION_START_TAG);
            if (navStartTag != -1) {
                pageContents = pageContents.replace(tempContents.substring(navStartTag), "");
            }
        }
        return pageContents;
    }
}
