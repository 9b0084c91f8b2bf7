/*
 * Serves three version-related requests, chosen by the "operation" parameter, in the same way for
 * GET and POST. The first fetches the latest-version properties from a hosting server. The second
 * returns the local System Manager config file, and the third returns the installed version. For
 * the first, the server URL comes from the request, where it must be http or https, or else from
 * the config file. The downloaded properties have their download URL keys rewritten for the
 * running OS and are serialised with CustomProperties. The config file is found from the parent of
 * the servlet context's real path, and any exception is logged and passed to
 * Utilities.respondToClientWithError instead of propagating.
 */
package com.soltevo.sysmgr.server;

import com.soltevo.sysmgr.shared.version.VersionConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class VersionServlet extends BaseServlet
{
    private static final long serialVersionUID = 11111L;
    private static final String pathSeparator = File.separator;
    final private String configDir = "config";
    /**
     * Relative location of the config file, e.g. config/SystemManagerConfig.properties when the
     * separator is /; getPropertiesFilePath puts a directory in front of it.
     */
    final private String configFilePath = configDir + pathSeparator
            + "SystemManagerConfig.properties";
    final private String DOT = ".";
    final private String WINDOWS_OS_NAME = "Windows";
    final private String LINUX_OS_NAME = "linux";
    private Logger logger = Logger.getRootLogger();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException
    {
        // Delegating keeps GET and POST identical, so the same parameters work with either method.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    {
        try
        {
            String operation = req.getParameter("operation");
            // An unknown or missing operation matches none of the branches and writes this empty
            // string.
            String outputData = "";
            if (VersionConstants.VersionOperations.LOAD_LATEST_VERSIONS.toString().equals(operation))
            {
                String hostingServerURL = req.getParameter("server_url");
                // A server_url request parameter takes precedence over the config file and must
                // use http or https.
                if (null == hostingServerURL)
                {
                    hostingServerURL = getHostingServerURL();
                }
                else
                {
                    requireHttpURL(hostingServerURL);
                }
                logger.debug("hostingServerURL=" + hostingServerURL);
                outputData = loadLatestVersionInfoFromServer(hostingServerURL);
            }
            else if (VersionConstants.VersionOperations.LOAD_INSTALLED_CONTEXTS.toString().equals(operation))
            {
                outputData = loadSysMgrConfiguration();
            }
            else if (VersionConstants.VersionOperations.GET_INSTALLED_VERSION.toString().equals(operation))
            {
                outputData = getVersion();
                logger.debug("Installed System Manager Version =" + outputData);
            }
            resp.getWriter().write(outputData);
        }
        catch (Exception ex)
        {
            // Any failure above ends here and is reported to the client through Utilities rather
            // than thrown to the container. Examples are a rejected URL, a missing config file, a
            // config file without server_url, or a timeout.
            logger.debug("Error in VersionServlet", ex);
            Utilities.respondToClientWithError(ex, resp);
        }
    }

    /**
     * Reads server_url from the config file; a file without that key gives an IOException naming
     * the file rather than a null URL. The reader is closed in the finally block whether or not
     * loading succeeds.
     */
    private String getHostingServerURL() throws IOException
    {
        String hostingServerURL = null;
        Properties configurationProperties = new Properties();
        Reader fileReader = null;
        try
        {
            fileReader = new FileReader(getPropertiesFilePath(configFilePath));
            configurationProperties.load(fileReader);
            hostingServerURL = configurationProperties.getProperty("server_url");
            // An empty file also makes getProperty return null, so both conditions lead to the
            // same exception.
            if (configurationProperties.size() == 0 || hostingServerURL == null)
            {
                throw new IOException("Hosting server URL Property is not available in "
                        + configFilePath + " file");
            }
        }
        finally
        {
            if (fileReader != null)
            {
                fileReader.close();
            }
        }
        return hostingServerURL;
    }

    private void requireHttpURL(String urlSpec) throws MalformedURLException
    {
        String protocol = new URL(urlSpec).getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
        {
            throw new MalformedURLException("Unsupported protocol: " + protocol);
        }
    }

    /**
     * Returns every key of the config file, formatted by CustomProperties.toString, for the
     * installed-contexts operation.
     */
    private String loadSysMgrConfiguration() throws IOException
    {
        Reader fileReader = null;
        try
        {
            fileReader = new FileReader(getPropertiesFilePath(configFilePath));
            Properties configurationProperties = new CustomProperties();
            configurationProperties.load(fileReader);
            logger.debug("System Manager Config Map = " + configurationProperties);
            return configurationProperties.toString();
        }
        finally
        {
            if (fileReader != null)
            {
                fileReader.close();
            }

        }
    }

    private String getVersion()
    {
        return AppConstants.APP_VERSION;
    }

    /**
     * Builds the config file location from the parent of the path the servlet context reports for
     * ".", followed by configFilePath.
     */
    private String getPropertiesFilePath(String fileName)
    {
        String rootContextPath = getServletContext().getRealPath(DOT);
        File rootContextFolder = new File(rootContextPath);
        return rootContextFolder.getParent() + pathSeparator + configFilePath;
    }

    /**
     * Downloads a properties-format body with 10-second connect and read timeouts and returns it
     * after the OS-specific URL rewriting. A connection or read failure surfaces as an exception
     * to doPost.
     */
    private String loadLatestVersionInfoFromServer(String hostingServerURL) throws IOException
    {
        BufferedReader reader = null;
        try
        {
            URL url = new URL(hostingServerURL);
            URLConnection connection = url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            // No charset is given, so the stream is decoded with the platform's default charset.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            Properties versionInfoProperties = new CustomProperties();
            versionInfoProperties.load(reader);
            // Rewriting happens before serialising, so the client sees only the URL values that
            // suit this server's OS.
            updateURLProperty(versionInfoProperties);
            logger.debug("Latest Versions Info = " + versionInfoProperties);
            return versionInfoProperties.toString();
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    /**
     * Adjusts the latest-version URL properties to the OS this server runs on.
     * On Windows the ".linux" variants of version.7_mode.latest.url and
     * version.c_mode.latest.url are removed; on other systems the ".linux"
     * values replace the plain keys.
     * 
     * @param versionInfoProperties
     */
    private void updateURLProperty(Properties versionInfoProperties)
    {
        String osName = System.getProperty("os.name");
        String sevenModeLatestURLStr = "version.7_mode.latest.url";
        String clusterModeLatestURLStr = "version.c_mode.latest.url";

        String sevenModeLatestLinuxURLStr = sevenModeLatestURLStr + DOT + LINUX_OS_NAME;
        String clusterModeLatestLinuxURLStr = clusterModeLatestURLStr + DOT + LINUX_OS_NAME;

        // The match on os.name is case sensitive: any name containing Windows takes this branch,
        // and every other OS takes the Linux branch.
        if (osName.contains(WINDOWS_OS_NAME))
        {
            versionInfoProperties.remove(sevenModeLatestLinuxURLStr);
            versionInfoProperties.remove(clusterModeLatestLinuxURLStr);
        }
        else
        {
            // remove returns the removed value, so a missing .linux key leaves the plain key
            // unchanged. For example, version.c_mode.latest.url.linux=B replaces the value of
            // version.c_mode.latest.url with B and drops the .linux entry.
            String sevenModeLinuxURL = (String) versionInfoProperties
                    .remove(sevenModeLatestLinuxURLStr);
            if (sevenModeLinuxURL != null)
            {
                versionInfoProperties.put(sevenModeLatestURLStr, sevenModeLinuxURL);
            }
            String clusterModeLinuxURL = (String) versionInfoProperties
                    .remove(clusterModeLatestLinuxURLStr);
            if (clusterModeLinuxURL != null)
            {
                versionInfoProperties.put(clusterModeLatestURLStr, clusterModeLinuxURL);
            }
        }
    }

    /**
     * Properties whose toString wraps the entries in braces and writes each as key=value followed
     * by ::, e.g. {a=1::b=2::}. Entry order follows the table's iteration order, not the input
     * order.
     */
    private class CustomProperties extends Properties
    {
        private static final long serialVersionUID = -2096009951033939812L;

        @Override
        public synchronized String toString()
        {
            // An empty property set serialises to null rather than to {}.
            int max = size() - 1;
            if (max == -1)
            {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            sb.append('{');
            for (Map.Entry<Object, Object> e : entrySet())
            {
                // The casts assume String keys and values, which holds for entries added by load
                // or by updateURLProperty.
                String key = (String) e.getKey();
                String value = (String) e.getValue();
                sb.append(key).append('=');
                sb.append(value).append("::");
            }

            return sb.append('}').toString();

        }
    }
}
