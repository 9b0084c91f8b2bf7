/*
 * Answers POST requests with small XML fragments that describe either a file path or JVM system
 * properties. doPost reads the "operation" parameter: "file" passes the path through
 * formatFilePath and then queries java.io.File, while "system" reads one named property or all of
 * them. Each result is wrapped by prepareTag. Exceptions inside either builder are swallowed, so
 * the client gets the outer element with whatever tags were built before the failure. Exceptions
 * in doPost are only logged, which leaves the response body empty.
 */
package com.soltevo.sysmgr.server;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This class is used to get the host system's file/directory properties
 * and returns a string of XML which will be handled in the client side
 *
 */
public class HostSystemUtilsServlet extends HttpServlet {

	private static final long serialVersionUID = 9133752808749331959L;
	private Logger logger =  Logger.getRootLogger();

	@Override
	public void init() throws ServletException {
		super.init();
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			String operation = req.getParameter("operation");

			// A missing "operation" parameter makes equals throw, and the catch below only logs
			// it. Any other unknown value writes nothing.
			if ( operation.equals("file")){
				String result = getFileProperties(req.getParameter("file-path"));
				resp.getWriter().write(result);
			} else if ( operation.equals("system")){
				String key = req.getParameter("key");
				String result = getSystemProperties(key);
				resp.getWriter().write(result);
			}

		} catch (Exception ex) {
			logger.error("Error in HostsUtilServlet", ex);
		}
	}

	private String getSystemProperties(String key) {

		StringBuilder stringBuilder = new StringBuilder();
		try {
			if (key == null) {
				Properties properties = System.getProperties();
				Enumeration<?> propertyNames = properties.propertyNames();

				// With no key, each name from propertyNames becomes its own tag holding that
				// property's value.
				do{
					key = propertyNames.nextElement().toString();
					stringBuilder.append(prepareTag(key, properties.get(key)));
				} while (propertyNames.hasMoreElements());

			} else {
				// An unknown key gives null here, so prepareTag throws and the result is an empty
				// system-properties element.
				String value = System.getProperty(key);
				stringBuilder.append(prepareTag(key, value));
			}
		} catch(Exception exception) {
			// do nothing
		}

		return prepareTag("system-properties", stringBuilder);
	}

	private String getFileProperties(String path) {
		StringBuilder stringBuilder = new StringBuilder();

		String formattedPath = formatFilePath(path);
		try {
			File file = new File(formattedPath);
			// A path that does not exist yields false for all four tags, for example
			// <exists>false</exists>.
			stringBuilder.append(prepareTag("is-file", file.isFile()));
			stringBuilder.append(prepareTag("is-directory", file.isDirectory()));
			stringBuilder.append(prepareTag("can-execute",  file.canExecute()));
			stringBuilder.append(prepareTag("exists", file.exists()));
		} catch(Exception exception) {
			// do nothing
		}

		return prepareTag("file-properties", stringBuilder.toString());
	}

	/**
	 * If the OS path separator is different from "/" then escape the backslashes in the path
	 *
	 * @param path
	 * @return
	 */
	private String formatFilePath(String path) {
		String separator = System.getProperty("file.separator");

		if (separator.equals("/")) {
			return path;
		}
		// With a "\" separator, "C:\dir" becomes "C:\\dir".
		path = path.replace("\\", "\\\\");

		return path;
	}

	private String prepareTag(String property, Object value) {

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<");
		stringBuilder.append(property);
		stringBuilder.append(">");
		// The value is inserted through toString unchanged; a null value throws here.
		stringBuilder.append(value.toString());
		stringBuilder.append("</");
		stringBuilder.append(property);
		stringBuilder.append(">");

		return stringBuilder.toString();

	}
}
