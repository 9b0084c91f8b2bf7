/*
 * Runs one program process for the whole class and drives its web application's servlets over
 * HTTP. The tests check the answers, the log and preference files the servlets write, and a
 * support bundle zip. All tests share the process, its log and its SystemManager.config, so a test
 * that rewrites or deletes that file leaves the change for any test that runs later. Log checks
 * wait for a matching line with ProgramProcess.awaitLine.
 */
package com.soltevo.sysmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gwt.user.server.Base64Utils;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.sun.net.httpserver.HttpServer;

/** The web application's local servlets, through the war of one started program. */
public class LocalServletsTest {

    private static ProgramProcess program;
    private static String base;
    private static File log;
    private static File preferences;

    @BeforeClass
    public static void start() throws Exception {
        program = new ProgramProcess().withBrowser("true").start();
        base = program.base();
        log = new File(program.preferenceFolder, "SystemManager_3.1.log");
        preferences = new File(program.preferenceFolder, "SystemManager.config");
    }

    @AfterClass
    public static void stop() throws Exception {
        program.close();
    }

    @Test
    public void dnsHostResolve() throws Exception {
        // A resolvable name answers success with its address; a name under the reserved .invalid
        // domain fails and answers status code 5.
        assertEquals("<result><status>success</status><ip-address>127.0.0.1</ip-address></result>",
                ProgramProcess.post(base + "dnsHostResolveServlet", "ip-address=localhost"));
        assertEquals("<result><status>failed</status><status-code>5</status-code></result>",
                ProgramProcess.post(base + "dnsHostResolveServlet", "ip-address=no-such-host.invalid"));
    }

    @Test
    public void hostSystemUtils() throws Exception {
        String servlet = base + "hostSystemUtilsServlet";
        assertEquals("<file-properties><is-file>true</is-file><is-directory>false</is-directory>"
                + "<can-execute>false</can-execute><exists>true</exists></file-properties>",
                ProgramProcess.post(servlet, "operation=file&file-path=" + preferences));
        assertTrue(ProgramProcess.post(servlet, "operation=file&file-path=" + program.home)
                .contains("<is-directory>true</is-directory>"));
        // A path that does not exist answers false for all four flags.
        assertEquals("<file-properties><is-file>false</is-file><is-directory>false</is-directory>"
                + "<can-execute>false</can-execute><exists>false</exists></file-properties>",
                ProgramProcess.post(servlet, "operation=file&file-path=" + program.home + "/missing"));

        // With a key, only that system property is returned, as an element named after the key.
        // Without one, every property is listed, and user.dir must be the canonical working
        // folder.
        assertEquals("<system-properties><user.home>" + program.home + "</user.home></system-properties>",
                ProgramProcess.post(servlet, "operation=system&key=user.home"));
        String all = ProgramProcess.post(servlet, "operation=system");
        assertTrue(all.contains("<user.home>" + program.home + "</user.home>"));
        assertTrue(all.contains("<user.dir>" + program.work.getCanonicalPath() + "</user.dir>"));
    }

    @Test
    public void logServletLogsClientEventsWithoutCredentials() throws Exception {
        // The posted event set is the XML a log4javascript client sends, URL-encoded in the data
        // form field; its message carries a password and a user name that must not reach the log.
        String events = "<log4javascript:eventSet xmlns:log4javascript=\"http://log4javascript.org\" truncated=\"false\">"
                + "<log4javascript:event logger=\"sm\" timestamp=\"1700000000000\" level=\"WARN\"><log4javascript:message>"
                + "<![CDATA[sent <login-password>pw1</login-password> <user-name>admin</user-name> done]]>"
                + "</log4javascript:message></log4javascript:event></log4javascript:eventSet>";
        ProgramProcess.post(base + "logServlet", "data=" + URLEncoder.encode(events, "UTF-8"));
        String line = ProgramProcess.awaitLine(log, "[WARN ] sent");
        assertNotNull(line);
        // The logged line must carry the event's own timestamp in local time. Both credential
        // elements must vanish with their contents: "sent " + " " + " done" leaves three spaces in
        // "sent   done".
        assertTrue(line, line.contains(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS")
                .format(new java.util.Date(1700000000000L))));
        assertTrue(line, line.endsWith("[WARN ] sent   done"));

        ProgramProcess.post(base + "logServlet", "no markup at all");
        assertNotNull(ProgramProcess.awaitLine(log, "[ERROR] Error in LogServlet"));
    }

    @Test
    public void remoteLoggingMasksKnownAndGenericParameters() throws Exception {
        // Password and user-name contents become XXX, both inside the password element pair and in
        // a plain user-name element; //OK is the GWT-RPC success prefix.
        assertTrue(logOnServer("call <test-password-get><password>pw2</password></test-password-get>").startsWith("//OK"));
        logOnServer("other <user-name>bob</user-name>");

        String known = ProgramProcess.awaitLine(log, "<test-password-get>");
        // The line must show an INFO tag, a date such as Nov 14, 2023 with an AM or PM time, the
        // logger name remote and level INFO, and then the masked message.
        assertTrue(known, known.matches(".*\\[INFO\\] \\w{3} \\d{2}, \\d{4} .* (AM|PM) remote INFO: call "
                + "<test-password-get><password>XXX</password></test-password-get>"));
        assertTrue(ProgramProcess.awaitLine(log, "other <user-name>").endsWith("other <user-name>XXX</user-name>"));
    }

    /** A GWT-RPC call of RemoteLoggingService.logOnServer in the text form the GWT client posts. */
    private static String logOnServer(String message) throws Exception {
        // GWT-RPC names a type by its class name plus a serialization signature, here computed for
        // LogRecord with the default policy.
        String type = "java.util.logging.LogRecord/"
                + SerializabilityUtil.getSerializationSignature(LogRecord.class, RPC.getDefaultSerializationPolicy());
        String[] strings = { base, "0123", "com.google.gwt.logging.shared.RemoteLoggingService", "logOnServer", type,
                "INFO", message, "remote" };
        StringBuilder body = new StringBuilder("7|0|" + strings.length + "|");
        for (String string : strings) {
            body.append(string).append('|');
        }
        // After version 7, flags 0 and the string count, each number is a 1-based index into the
        // string table. Entries 1 and 2 are the module base and strong name, and 3 and 4 the
        // service and method. One argument of type 5 follows, whose value is a LogRecord (5) with
        // level 6, message 7 and logger name 8. The time is sent as a GWT base64 long, and the
        // final 0 is a null thrown value.
        body.append("1|2|3|4|1|5|5|6|7|8|").append(Base64Utils.toBase64(System.currentTimeMillis())).append("|0|");
        // The permutation header is sent because the GWT servlet rejects RPC posts that lack it.
        return ProgramProcess.post(base + "remote_logging", body.toString(), "Content-Type",
                "text/x-gwt-rpc; charset=utf-8", "X-GWT-Permutation", "0123");
    }

    @Test
    public void persistenceKeepsCredentialsEncrypted() throws Exception {
        String servlet = base + "persistenceServlet?operation=";
        preferences.delete();
        assertEquals("<result><status>passed</status><configuration-data></configuration-data></result>",
                ProgramProcess.post(servlet + "READ_MANAGED_SYSTEMS", ""));

        String systems = "<managed-storage-systems><storage-system><ip-address>127.0.0.1</ip-address>"
                + "<user-name>admin</user-name><password>secret</password></storage-system></managed-storage-systems>";
        String data = "<configuration-data><user-preference><browser>true</browser></user-preference>" + systems
                + "</configuration-data>";
        // A valid write answers an empty body, and reading it back returns the credentials in
        // plain text.
        assertEquals("", ProgramProcess.post(servlet + "WRITE_MANAGED_SYSTEMS", data, "Content-Type", "text/plain"));
        assertEquals("<result><status>passed</status>" + data + "</result>",
                ProgramProcess.post(servlet + "READ_MANAGED_SYSTEMS", ""));

        String stored = ProgramProcess.read(preferences);
        // On disk, the user name and password must be hex strings of at least 32 characters, and
        // the SystemManager.ks file must exist in the same folder.
        assertTrue(stored, stored.matches(".*<user-name>[0-9a-f]{32,}</user-name><password>[0-9a-f]{32,}</password>.*"));
        assertTrue(new File(program.preferenceFolder, "SystemManager.ks").exists());

        // A payload without configuration-data is answered with 500 and leaves the stored file
        // unchanged.
        assertEquals(500, ProgramProcess.send(servlet + "WRITE_MANAGED_SYSTEMS", "<other/>", "Content-Type", "text/plain")
                .status);
        assertEquals(stored, ProgramProcess.read(preferences));

        // A credential that no longer decrypts is left out, and the systems after it are still read
        String both = data.replace("</managed-storage-systems>", "<storage-system><ip-address>127.0.0.2</ip-address>"
                + "<user-name>admin</user-name><password>secret</password></storage-system></managed-storage-systems>");
        ProgramProcess.post(servlet + "WRITE_MANAGED_SYSTEMS", both, "Content-Type", "text/plain");
        // replaceFirst swaps only the first system's stored password for 0123. It must then read
        // back as an empty password element, while the second system still decrypts.
        ProgramProcess.write(preferences, ProgramProcess.read(preferences).replaceFirst("<password>[0-9a-f]+</password>",
                "<password>0123</password>"));
        assertEquals("<result><status>passed</status>" + both.replaceFirst("<password>secret</password>", "<password/>")
                + "</result>", ProgramProcess.post(servlet + "READ_MANAGED_SYSTEMS", ""));

        // A configuration that cannot be written is reported, not answered as saved
        preferences.delete();
        // A directory in place of the preference file makes the write fail with 403; afterwards
        // the file is written back, so later tests find the stored configuration.
        preferences.mkdir();
        assertEquals(403, ProgramProcess.send(servlet + "WRITE_MANAGED_SYSTEMS", data, "Content-Type", "text/plain").status);
        preferences.delete();
        ProgramProcess.write(preferences, stored);
    }

    @Test
    public void supportBundleZipsConfigurationWithoutCredentialsAndLogs() throws Exception {
        ProgramProcess.write(preferences, "<configuration-data>\n<storage-system><ip-address>127.0.0.1</ip-address>"
                + "<user-name>admin</user-name><password>secret</password></storage-system>\n</configuration-data>");
        // Posting an invalid payload puts "Payload is in invalid xml format" into BootLog.log,
        // which the bundle must include.
        ProgramProcess.send(base + "persistenceServlet?operation=WRITE_MANAGED_SYSTEMS", "<bad/>", "Content-Type",
                "text/plain");

        // The request has no body and a User-Agent header; each zip entry is read into a map from
        // its name to its UTF-8 text.
        ProgramProcess.Answer answer = ProgramProcess.send(base + "supportBundleServlet", null, "User-Agent", "TestAgent/1.0");
        Map<String, String> entries = new HashMap<String, String>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(answer.bytes));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The bundled configuration keeps the system but drops its user-name and password
        // elements, and it ends with an added newline.
        assertEquals("<configuration-data>\n<storage-system><ip-address>127.0.0.1</ip-address></storage-system>\n"
                + "</configuration-data>\n", entries.get("SystemManager.config"));
        assertTrue(entries.containsKey("SystemManager_3.1.log"));
        assertTrue(entries.get("BootLog.log").contains("Payload is in invalid xml format"));
        assertTrue(entries.get("SystemConfigurationDetails.txt").endsWith("User Agent\t:\tTestAgent/1.0"));

        assertEquals("Not supported", ProgramProcess.post(base + "supportBundleServlet", ""));

        // Before any configuration is saved, the bundle holds the logs
        preferences.delete();
        // With the preference file deleted, the bundle still answers 200, with the log but no
        // configuration entry.
        answer = ProgramProcess.send(base + "supportBundleServlet", null);
        assertEquals(200, answer.status);
        entries.clear();
        zip = new ZipInputStream(new ByteArrayInputStream(answer.bytes));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            entries.put(entry.getName(), "");
        }
        assertTrue(entries.containsKey("SystemManager_3.1.log"));
        assertFalse(entries.containsKey("SystemManager.config"));
    }

    @Test
    public void versionServlet() throws Exception {
        String servlet = base + "versionServlet";
        assertEquals("3.1", ProgramProcess.post(servlet, "operation=GET_INSTALLED_VERSION"));
        String contexts = ProgramProcess.post(servlet, "operation=LOAD_INSTALLED_CONTEXTS");
        // Two entries inside braces, in either order and each followed by ::, are the onbox
        // context path and a server_url ending in /latest.properties.
        assertTrue(contexts, contexts.matches("\\{(onbox_context=/sysmgr::|server_url=[^:]+://[^:]+:\\d+/latest.properties::){2}\\}"));

        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A local HTTP server answers every path with the stub properties file, read relative to
        // the test's working folder.
        site.createContext("/", exchange -> {
            byte[] file = Files.readAllBytes(Paths.get("stubs/version-site/latest.properties"));
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        site.start();
        try {
            String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/latest.properties";
            String given = ProgramProcess.post(servlet, "operation=LOAD_LATEST_VERSIONS&server_url=" + url);
            // Entries come back as key=value followed by ::, and no key containing .linux may
            // appear.
            assertTrue(given, given.contains("version.c_mode.latest.url=http://127.0.0.1:8765/c_mode/SystemManager-3.1.2.tgz::"));
            assertTrue(given, given.contains("version.7_mode.latest.url=http://127.0.0.1:8765/7_mode/SystemManager-3.1.2.tgz::"));
            assertTrue(given, given.contains("version.7_mode.latest=3.1.2::"));
            assertFalse(given, given.contains(".linux"));

            // With server_url written to the program's config properties file, a request without
            // the parameter must give the same answer.
            ProgramProcess.write(new File(program.work, "config/SystemManagerConfig.properties"), "server_url=" + url);
            assertEquals(given, ProgramProcess.post(servlet, "operation=LOAD_LATEST_VERSIONS"));
        } finally {
            site.stop(0);
        }
        // A file URL is answered with 500 instead of being read.
        assertEquals(500, ProgramProcess.send(servlet, "operation=LOAD_LATEST_VERSIONS&server_url=file:///etc/hostname").status);
    }
}
