package com.soltevo.sysmgr.server;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.manage.http.HTTPClient;
import netapp.manage.http.HTTPRequest;
import netapp.manage.http.HTTPResponse;

import org.apache.log4j.Logger;

public class UsageServlet extends HttpServlet {

	private static final long serialVersionUID = -5235805806738446065L;
	private static final String LEGACY_API_KEY = "api";
	private static final String LEGACY_GET = "/registry/getn";
	private static final String LEGACY_SET = "/registry/setn";
	private static final String LEGACY_KEY0 = "key0";
	private static final String LEGACY_VALUE0 = "value0";
	private static final String LEGACY_CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String REGISTRY_GET = "registry-get";
	private static final String REGISTRY_SET = "registry-set";
	private static final String REGISTRY_KEY = "registry-key";
	private static final String REGISTRY_VALUE = "registry-value";
	private static final String SYSTEM_CLI = "system-cli";
	private static final String ARGS = "args";
	private static final String ARG = "arg";
	private static final String PRIV = "priv";
	private static final String CLI_OUTPUT = "cli-output";
	
	private static final String REG_GET_COMMAND = "node run -node %s registry get %s";
	private static final String REG_SET_COMMAND = "node run -node %s registry set %s %s";
	
	private static final int THREADPOOL_SIZE = 2;
	private static final String zapiServerUrl = "/servlets/netapp.servlets.admin.XMLrequest_filer";
	private static final String legacyServerUrl = "/api";

	private ExecutorService threadPool;
	private AtomicInteger numThreadsRunning;
	private Boolean status;
	private final Logger logger = Logger.getRootLogger();
	
	// Synchronized, so that the writers of a request take that request's pool and count
	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			String address = req.getHeader("ip-address");
			String username = req.getHeader("UserName");
			String password = req.getHeader("Password");
			Boolean isLegacy = Boolean.parseBoolean(req
					.getHeader("use-legacy"));
			boolean isSecure = Boolean.parseBoolean(req.getHeader("Secure"));
			String node = req.getHeader("primary-node");
			int contentLength = Integer.parseInt(req
					.getHeader("Content-Length"));
			String payLoad = new String(Utilities.readContentFromInputStream(
					req.getInputStream(), contentLength));

			threadPool = Executors.newFixedThreadPool(THREADPOOL_SIZE);
			// The request holds one count until all its writers are queued
			numThreadsRunning = new AtomicInteger(1);
			status = true;
			
			String[] usageKeyValues = payLoad.split(";;");
			for (String keyValueString : usageKeyValues) {
				String[] keyValue = keyValueString.split("=", 2);
				if (keyValue.length > 1) {
					numThreadsRunning.incrementAndGet();
					threadPool.execute(new UsageWriter(address, username,
							password, isSecure, keyValue[0], keyValue[1],
							node, isLegacy, true));
				}
			}
			numThreadsRunning.decrementAndGet();
			// The queued writers still run; the threads end with the last of them
			threadPool.shutdown();
		} catch (Exception ex) {
			logger.error("Error in UsageServlet", ex);
		}
	}

    private void shutdown(ExecutorService threadPool) {
    	if(threadPool != null && threadPool.isShutdown() == false) {
    		threadPool.shutdownNow();
    	}
    }
    
    private String getStartTag(String key) {
        return "<" + key + ">";
    }

    private String getEndTag(String key) {
        return "</" + key + ">";
    }

    private String escapeXml(Object text) {
        String s = String.valueOf(text);
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private String formEncode(Object text) {
        try {
            return URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String buildCliArgs(String template, Object... values) {
        StringBuilder sb = new StringBuilder(getStartTag(ARGS));
        int i = 0;
        for (String token : template.split(" ")) {
            Object arg = "%s".equals(token) ? values[i++] : token;
            sb.append(getStartTag(ARG)).append(escapeXml(arg))
                    .append(getEndTag(ARG));
        }
        return sb.append(getEndTag(ARGS)).toString();
    }

	private class UsageWriter implements Runnable {

		private final String ipAddress;
		private final String username;
		private final String password;
		private final boolean isSecure;
		private final String key;
		private String value;
		private final Boolean isLegacy;
		private final String nodeName;
		private boolean doIncrement;
		// The pool and count of the request that made this writer
		private final ExecutorService threadPool = UsageServlet.this.threadPool;
		private final AtomicInteger numThreadsRunning = UsageServlet.this.numThreadsRunning;

		public UsageWriter(String ipAddress, String username, String password,
				boolean isSecure, String key, String value, String nodeName,
				Boolean isLegacy, boolean doIncrement) {
			this.ipAddress = ipAddress;
			this.username = username;
			this.password = password;
			this.isSecure = isSecure;
			this.isLegacy = isLegacy;
			this.nodeName = nodeName;
			this.key = key;
			this.value = value;
			this.doIncrement = doIncrement;

			if (value != null
					&& (key.contains("useragent") || key
							.contains("clustername") || key
							.contains("deploymentmode"))) {
				this.doIncrement = false;
				this.value = value.replaceAll("[\\s;]+", "_");
			}
		}

		/**
		 * Updates usage using key and value.
		 */
		public void run() {
			try {
				updateUsage(ipAddress, key, value, username, password,
						nodeName, isSecure);
			} catch (ServletException e) {
				logger.error(
						String.format(
								"Error in UsageServlet, ip - %s, key - %s, value - %s",
								ipAddress, key, value), e);
			} catch (IOException e) {
				logger.error(
						String.format(
								"Error in UsageServlet, ip - %s, key - %s, value - %s",
								ipAddress, key, value), e);
			}
		}

		/**
		 * Write the usage.
		 * 
		 * @param ipAddress
		 *            Cluster MgmtLif or Filer mgmtLif address
		 * @param key
		 *            The usage key
		 * @param value
		 *            The usage value
		 * @param username
		 *            User Name
		 * @param password
		 *            Password
		 * @param isSecure
		 *            Secure
		 * @param nodeName
		 *            Node Name
		 * @throws ServletException
		 * @throws IOException
		 */
		private void writeUsage(String ipAddress, String key, Object value,
				String username, String password, boolean isSecure,
				String nodeName) throws ServletException, IOException {

			String zapiContent = nodeName == null ? constructRegistrySetContent(
					key, value) : constructCliRegSetContent(key, value);

			callZapi(zapiContent, ipAddress, username, password, isSecure);
		}

		/**
		 * Get the 7Mode usage.
		 * 
		 * @param usageKey
		 *            Usage name
		 * @param address
		 *            Filer mgmtLif address
		 * @param username
		 *            User Name
		 * @param password
		 *            Password
		 * @param isSecure
		 *            Secure
		 * @param isLegacy
		 *            use legacy API
		 * @return Usage value
		 * @throws ServletException
		 * @throws IOException
		 */
		private String read7ModeUsage(String usageKey, String address,
				String username, String password, boolean isSecure,
				boolean isLegacy) throws ServletException, IOException {
			String regGetResult = callZapi(constructRegistryGetContent(usageKey),
					address, username, password, isSecure);
			if (regGetResult != null
					&& (regGetResult.indexOf("status=\"failed\"") == -1 || regGetResult
							.indexOf("reason=\"registry key " + usageKey
									+ " not found\"") != -1)
					&& regGetResult.indexOf("status=1") == -1) {
				String value = extractResult(regGetResult);
				if (isLegacy == false && value != null) {
					value = readInnerXml((value.isEmpty() == false ? value
							: regGetResult), REGISTRY_VALUE);
				}
				return value;
			} else {
				markError(usageKey + ":" + regGetResult + ";");
				return "";
			}
		}

		/**
		 * Get the Cluster mode usage.
		 * 
		 * @param usageKey
		 *            Usage name
		 * @param address
		 *            Cluster MgmtLif address
		 * @param username
		 *            User Name
		 * @param password
		 *            Password
		 * @param isSecure
		 *            Secure
		 * @param nodeName
		 *            Node Name
		 * @return Usage value
		 * @throws ServletException
		 * @throws IOException
		 */
		private String readCModeUsage(String usageKey, String address,
				String username, String password, boolean isSecure,
				String nodeName) throws ServletException, IOException {
			String regGetResult = callZapi(
					constructCliRegGetContent(key), ipAddress, username,
					password, isSecure);

			if (regGetResult != null
					&& regGetResult.indexOf("status=\"failed\"") == -1
					&& regGetResult.indexOf("status=1") == -1) {
				String value = extractResult(regGetResult);
				value = readInnerXml(value, CLI_OUTPUT);

				String[] split = value.split("=");
				return (split.length == 2 ? split[1].trim() : null);
			} else {
				markError(key + ":" + regGetResult + ";");
				return "";
			}
		}

		/**
		 * Updates Usage to 7Mode or Cluster Mode.
		 * 
		 * @param address
		 *            mgmtLif address
		 * @param usageKey
		 *            Usage Name
		 * @param usageValue
		 *            Usage Value
		 * @param username
		 *            User Name
		 * @param password
		 *            Password
		 * @param nodeName
		 *            Node Name
		 * @param isSecure
		 *            Set to true to make zapi call on SSL
		 * @throws ServletException
		 * @throws IOException
		 */
		private void updateUsage(String address, String usageKey,
				String usageValue, String username, String password,
				String nodeName, boolean isSecure) throws ServletException,
				IOException {

			if (doIncrement) {
				Integer usageCount = null;
				try {
					usageCount = Integer.parseInt(usageValue);
				} catch (NumberFormatException ex) {
					logger.error(
							String.format(
									"Error in UsageServlet, ip - %s, key - %s, value - %s",
									ipAddress, usageKey, usageValue), ex);
				}
				String value = null;
				if (nodeName == null) {
					value = read7ModeUsage(usageKey, address, username,
							password, isSecure, isLegacy);
				} else {
					value = readCModeUsage(usageKey, address, username,
							password, isSecure, nodeName);
				}

				// Add the value already stored in the registry, if any,
				// to the new usage count
				int regValue = 0;
				if (value != null && value.isEmpty() == false) {
					regValue = Integer.parseInt(value);
				}
				usageCount = (usageCount != null ? usageCount + regValue : null);
				usageValue = (usageCount != null ? usageCount.toString() : null);
			}

			if (usageValue != null) {
				writeUsage(address, usageKey, usageValue, username, password,
						isSecure, nodeName);
			}

			numThreadsRunning.decrementAndGet();

			synchronized (status) {
				status = status & true;
			}

			if (numThreadsRunning.get() == 0) {
				threadPool.shutdown();
			}
		}

		/**
		 * Reads the result from the zapiresponse.
		 * 
		 * @param responseText
		 *            Zapi response.
		 * @return Returns the inner xml data.
		 */
		private String extractResult(String responseText) {

			if (isLegacy) {
				String[] usageKeyValues = responseText.split("&");
				for (String keyValueString : usageKeyValues) {
					String[] keyValue = keyValueString.split("=");
					if (keyValue[0].equals(LEGACY_VALUE0)) {
						return keyValue.length > 1 ? keyValue[1] : "";
					}
				}
				return "";
			} else {
				int pos = responseText.indexOf("<netapp ");
				if (pos == -1) {
					markError("Invalid Zapi result: " + responseText);
					shutdown(threadPool);
					return null;
				}

				try {
					String resultXml = responseText.substring(pos);
					resultXml = readInnerXml(resultXml, "results");

					return resultXml;
				} catch (Exception exception) {
					markError("Invalid XML: " + responseText);
					shutdown(threadPool);
					return null;
				}
			}
		}

		/**
		 * Constructs the content for CLI get command
		 * 
		 * @param usageKey
		 *            Usage Name
		 * @return Returns XML content
		 */
		private String constructCliRegGetContent(String usageKey) {

			String formattedString = buildCliArgs(REG_GET_COMMAND, nodeName,
					usageKey);
			return "<netapp version=\"1.7\" xmlns=\"http://www.soltevo.com/filer/admin\">"
					+ getStartTag(SYSTEM_CLI)
					+ formattedString
					+ getStartTag(PRIV) + "advanced"
					+ getEndTag(PRIV) + getEndTag(SYSTEM_CLI) + "</netapp>";
		}

		/**
		 * Constructs the content for CLI set command
		 * 
		 * @param usageKey
		 *            Usage Name
		 * @param usageValue
		 *            Usage Value
		 * @return Returns XML content
		 */
		private String constructCliRegSetContent(String usageKey,
				Object usageValue) {

			String formattedString = buildCliArgs(REG_SET_COMMAND, nodeName,
					usageKey, usageValue);
			return "<netapp version=\"1.7\" xmlns=\"http://www.soltevo.com/filer/admin\">"
					+ getStartTag(SYSTEM_CLI)
					+ formattedString
					+ getStartTag(PRIV)
					+ "advanced"
					+ getEndTag(PRIV)
					+ getEndTag(SYSTEM_CLI)
					+ "</netapp>";
		}

		/**
		 * Constructs the content for registry get.
		 * 
		 * @param usageKey
		 *            Usage Name
		 * @return Returns constructed content.
		 */
		private String constructRegistryGetContent(String usageKey) {
			return isLegacy == false ? "<netapp version=\"1.7\" "
					+ "xmlns=\"http://www.soltevo.com/filer/admin\">"
					+ getStartTag(REGISTRY_GET) + getStartTag(REGISTRY_KEY)
					+ escapeXml(usageKey) + getEndTag(REGISTRY_KEY)
					+ getEndTag(REGISTRY_GET) + "</netapp>"
					: LEGACY_API_KEY + "=" + LEGACY_GET + "&" + LEGACY_KEY0
							+ "=" + formEncode(usageKey);
		}

		/**
		 * Constructs the content for registry set.
		 * 
		 * @param usageKey
		 *            Usage Name
		 * @param usageValue
		 *            Usage Value
		 * @return Returns constructed content.
		 */
		private String constructRegistrySetContent(String usageKey,
				Object usageValue) {
			return isLegacy == false ? "<netapp version=\"1.7\" "
					+ "xmlns=\"http://www.soltevo.com/filer/admin\">"
					+ getStartTag(REGISTRY_SET) + getStartTag(REGISTRY_KEY)
					+ escapeXml(usageKey) + getEndTag(REGISTRY_KEY)
					+ getStartTag(REGISTRY_VALUE) + escapeXml(usageValue.toString())
					+ getEndTag(REGISTRY_VALUE) + getEndTag(REGISTRY_SET)
					+ "</netapp>" : LEGACY_API_KEY + "=" + LEGACY_SET + "&"
					+ LEGACY_KEY0 + "=" + formEncode(usageKey) + "&" + LEGACY_VALUE0 + "="
					+ formEncode(usageValue);
		}

		/**
		 * Zapi caller
		 * 
		 * @param content
		 *            Zapi content
		 * @param address
		 *            MgmtLif Address
		 * @param username
		 *            User Name
		 * @param password
		 *            Password
		 * @param isSecure
		 *            Secure
		 * @return Returns Zapi response
		 * @throws ServletException
		 * @throws IOException
		 */
		private String callZapi(String content, String address,
				String username, String password, boolean isSecure)
				throws ServletException, IOException {

			HTTPClient client = new HTTPClient(isSecure,
					InetAddress.getByName(address), isSecure ? ServerConstants.HTTPS_PORT : ServerConstants.HTTP_PORT, false,
					0, null, true);
			HTTPRequest request = new HTTPRequest(2, isLegacy ? legacyServerUrl
					: zapiServerUrl, ServerConstants.HTTP_VERSION);
			request.setBasicAuthorization(username, password);
			byte[] bytes = content.getBytes();

			if (isLegacy)
				request.setHeader("Content-Type", LEGACY_CONTENT_TYPE);
			request.setHeader("Content-Length", Integer.toString(bytes.length));

			request.setContents(bytes);
			try {
				HTTPResponse response = client.doRequest(request);
				if ((response.getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED)) {
					markError("401");
					shutdown(threadPool);
					return null;
				} else {
					return new String(response.getContents());
				}
			} catch (SSLException caught) {
				logger.error(
						String.format(
								"Error in UsageServlet, ip - %s, key - %s, value - %s",
								ipAddress, key, value), caught);
				markError("500");
				shutdown(threadPool);
				return null;
			} catch (Exception e) {
				logger.error(
						String.format(
								"Error in UsageServlet, ip - %s, key - %s, value - %s",
								ipAddress, key, value), e);
				return null;
			}
		}

		/**
		 * Reads inner Xml data.
		 * 
		 * @param xmlData
		 *            Input Xml Data
		 * @param element
		 *            Type of Element
		 * @return Returns the inner xml data.
		 */
		private String readInnerXml(String xmlData, String element) {
			String startTag = "<" + element;
			String endTag = getEndTag(element);

			int startTagIndexEnd = xmlData.indexOf(startTag);
			if (startTagIndexEnd != -1) {
				startTagIndexEnd = startTagIndexEnd + 1
						+ xmlData.substring(startTagIndexEnd).indexOf(">");
			}

			int endTagIndex = xmlData.indexOf(endTag);
			if (startTagIndexEnd != -1 && endTagIndex != -1) {
				return xmlData.substring(startTagIndexEnd, endTagIndex);
			}
			return "";
		}

		/**
		 * Marks the current run as failed.
		 * 
		 * @param msg
		 *            Error message
		 */
		private synchronized void markError(String msg) {
			logger.error("Error in UsageServlet: " + msg);
			status = false;
		}
	}
}
