/*
 * A ProxyServlet whose only configuration is the fixed servlet path handed to the superclass
 * constructor.
 */
package com.soltevo.sysmgr.server;

public class ZAPIServlet extends ProxyServlet
{
	private static final long serialVersionUID = 1410491894291527512L;

	public ZAPIServlet()
    {
        super("/servlets/netapp.servlets.admin.XMLrequest_filer");
    }
}
