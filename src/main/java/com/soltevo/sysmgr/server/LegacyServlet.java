/*
 * Passes "/api" to the ProxyServlet constructor and reports form-urlencoded as its content type.
 */
package com.soltevo.sysmgr.server;

public class LegacyServlet extends ProxyServlet {
    private static final long serialVersionUID = -3106640333692863827L;

    public LegacyServlet() {
        super("/api");
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }
}
