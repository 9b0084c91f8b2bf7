/*
 * Finds the bin folder of the installed Java runtime on Windows by running the reg query command
 * twice. The first query reads the CurrentVersion value of the Java Runtime Environment key, and
 * the second reads JavaHome under the subkey named by that version. Each query's output is scanned
 * for the first line holding a string-typed value, and the text after the type becomes the value.
 * Failures are logged and give null instead of an exception.
 */
package com.soltevo.sysmgr.server;

import com.soltevo.sysmgr.server.jetty.config.util.SMLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class WindowsJrePathFinder
{
    private static final String REGISTRY_PATH_JAVA_RUNTIME_VERSION = "\"HKEY_LOCAL_MACHINE\\Software\\JavaSoft\\Java Runtime Environment\"";
    private static final String REGISTRY_KEY_JRE_VERSION = "CurrentVersion";
    private static final String REGISTRY_KEY_JAVAHOME = "JavaHome";

    private static final String REGISTRY_READ_SPECIFIC_VALUE_COMMAND = "reg query %1$s /v %2$s";

    private static final String REGISTRY_STRING_VALUE_IDENTIFIER_1 = "REG_";
    private static final String REGISTRY_STRING_VALUE_IDENTIFIER_2 = "_SZ";

    /**
     * For example, CurrentVersion V leads to a query of the key ending \V, and a JavaHome of
     * C:\jre becomes C:\jre\bin.
     */
    public static String evaluateJrePath()
    {
        String javaHome = null;

        String jreVersion = readStringValueFromRegistry(REGISTRY_PATH_JAVA_RUNTIME_VERSION,
                REGISTRY_KEY_JRE_VERSION);

        javaHome = readStringValueFromRegistry(REGISTRY_PATH_JAVA_RUNTIME_VERSION + "\\"
                + jreVersion, REGISTRY_KEY_JAVAHOME);

        // No Java runtime found in the registry: null, as for a failed read
        return javaHome == null ? null : javaHome + "\\bin";
    }

    /**
     * Reads windows registry key value of type string.
     * 
     * @param registryKey windows registry key name
     * @param valueName name of the value to read under the key
     * @return string value if read is successful, else null
     */
    private static String readStringValueFromRegistry(final String registryKey,
            final String valueName)
    {
        String regCommandToReadValue = String.format(REGISTRY_READ_SPECIFIC_VALUE_COMMAND, registryKey,
                valueName);

        String valueLine = null;
        try
        {
            Process process = Runtime.getRuntime().exec(regCommandToReadValue);
            BufferedReader inReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            // The first output line is read and discarded before matching begins.
            String lineRead = inReader.readLine();

            while (lineRead != null)
            {
                lineRead = inReader.readLine();
                if (lineRead == null)
                {
                    break;
                }
                lineRead = lineRead.trim();
                // A line carrying both REG_ and _SZ, such as REG_SZ or REG_EXPAND_SZ, marks the
                // value line, and only the first such line is kept.
                if (lineRead.contains(REGISTRY_STRING_VALUE_IDENTIFIER_1)
                        && lineRead.contains(REGISTRY_STRING_VALUE_IDENTIFIER_2))
                {
                    valueLine = lineRead;
                    break;
                }
            }
            inReader.close();
            process.destroy();

            if (valueLine != null)
            {
                // The value is everything after the first _SZ, trimmed: "JavaHome    REG_SZ
                // C:\jre" yields "C:\jre".
                int index = valueLine.indexOf(REGISTRY_STRING_VALUE_IDENTIFIER_2);
                valueLine = valueLine.substring(
                        index + REGISTRY_STRING_VALUE_IDENTIFIER_2.length()).trim();
            }

            return valueLine;
        }
        catch (Exception ex)
        {
            SMLogger.logMessage(ex.getMessage());
        }
        return valueLine;
    }
}
