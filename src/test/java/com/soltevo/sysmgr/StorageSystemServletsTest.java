package com.soltevo.sysmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StorageSystem;

/** The servlets that talk to storage systems, through the war of a started program and the stand-in. */
public class StorageSystemServletsTest {

    // The password holds characters that a form body must encode
    private static final String PASSWORD = "se&c+r=et%";
    /**
     * Flat name/value pairs in the order send expects; with appends more pairs to them.
     */
    private static final String[] CREDENTIALS = { "ip-address", "127.0.0.1", "UserName", "admin", "Password", PASSWORD };
    private static final String VERSION_CALL = "<netapp version=\"1.7\"><system-get-version/></netapp>";

    private static StorageSystem system;
    private static ProgramProcess program;
    /**
     * Ends in '/', so servlet names are appended directly.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The third argument matches the snmp-community value that the SNMP and discovery tests
        // send.
        system = new StorageSystem("admin", PASSWORD, "public").start();
        // base() blocks until the program writes its launch URL, so every test starts with a
        // running server.
        program = new ProgramProcess().withBrowser("true").start();
        base = program.base();
    }

    @AfterClass
    public static void stop() throws Exception {
        program.close();
        system.stop();
    }

    private static String[] with(String[] headers, String... more) {
        // Concatenates the arrays; pairs stay aligned when both lengths are even, so 6 credential
        // entries plus 4 more give 10 entries, or five headers.
        String[] all = new String[headers.length + more.length];
        System.arraycopy(headers, 0, all, 0, headers.length);
        System.arraycopy(more, 0, all, headers.length, more.length);
        return all;
    }

    @Test
    public void zapiRelay() throws Exception {
        // zapi-name and start-time go out as headers; the test expects both back unchanged and a
        // zapi-time header added.
        ProgramProcess.Answer answer = ProgramProcess.send(base + "zapiServlet", VERSION_CALL,
                with(CREDENTIALS, "zapi-name", "system-get-version", "start-time", "1234"));
        assertEquals(200, answer.status);
        assertTrue(answer.body(), answer.body().contains("<results status=\"passed\"><version>"));
        assertEquals("system-get-version", answer.connection.getHeaderField("zapi-name"));
        assertEquals("1234", answer.connection.getHeaderField("start-time"));
        // matches needs the whole value to be digits.
        assertTrue(answer.connection.getHeaderField("zapi-time").matches("\\d+"));

        // A wrong password is expected to come back from the relay as 401.
        assertEquals(401, ProgramProcess.send(base + "zapiServlet", VERSION_CALL,
                "ip-address", "127.0.0.1", "UserName", "admin", "Password", "wrong").status);

        answer = ProgramProcess.send(base + "zapiServlet", VERSION_CALL, "ip-address", "127.0.0.9", "UserName", "admin",
                "Password", PASSWORD);
        assertEquals(500, answer.status);
        assertTrue(answer.body(), answer.body().contains("Connection refused"));
    }

    @Test
    public void legacyRelaySendsTheForm() throws Exception {
        // The reply is expected to be the form without its api field and still encoded. The
        // registry receives the decoded value: "on+1" stays as is in the reply, while the stored
        // value is "on 1".
        assertEquals("key0=legacy.key&value0=on+1", ProgramProcess.post(base + "legacyServlet",
                "api=/registry/setn&key0=legacy.key&value0=on+1", CREDENTIALS));
        assertEquals("on 1", system.registryValue("legacy.key"));
    }

    @Test
    public void cmRelayRewritesPagesAndKeepsTheCookie() throws Exception {
        // The trailing slash lets page names be appended.
        String servlet = base + "cmServlet/";
        // set-context stores the credentials, with Secure set to false, that the page fetches
        // below use; the reply is expected to be "Done".
        assertEquals("Done", ProgramProcess.post(servlet, "", with(CREDENTIALS, "operation", "set-context", "Secure", "false")));
        // clear-context is expected to be rejected.
        assertEquals("Invalid operation", ProgramProcess.post(servlet, "", "operation", "clear-context"));
        // A baseline, so the checks below count only the logins made by this test.
        int logins = system.logins();

        assertEquals("<html><head><link href=\"style.css\"></head><body><img src=\"logo.png\">"
                + "<a href=\"navigation.html\">Menu</a><form action=\"status\"><input value=\"status\"></form></body></html>",
                ProgramProcess.send(servlet + "index.html", null).body());
        assertEquals("<ul>\n<li><a href=\"status\">STATUS</a></li>\n\n\n</ul>",
                ProgramProcess.send(servlet + "navigation.html", null).body());
        assertEquals("body { background: url(logo.png); }", ProgramProcess.send(servlet + "style.css", null).body());
        // Three page fetches under one context are expected to cost a single login, the session
        // cookie being reused.
        assertEquals(logins + 1, system.logins());

        // Drops the server's sessions, so the next fetch must log in again and the count goes to
        // baseline + 2.
        system.dropSessions();
        ProgramProcess.Answer logo = ProgramProcess.send(servlet + "logo.png", null);
        // Binary content must pass through byte for byte, with its content type kept.
        assertArrayEquals(StorageSystem.logo(), logo.bytes);
        assertEquals("image/png", logo.connection.getContentType());
        assertEquals(logins + 2, system.logins());

        // A context of other credentials logs in again instead of taking the cookie of the last one
        ProgramProcess.post(servlet, "", "operation", "set-context", "ip-address", "127.0.0.1", "UserName", "admin",
                "Password", "wrong");
        // The server's 401 and its login page are expected to pass through unchanged.
        ProgramProcess.Answer refused = ProgramProcess.send(servlet + "index.html", null);
        assertEquals(401, refused.status);
        assertEquals("<html><body>Please log in</body></html>", refused.body());
    }

    private static void usage(String payload, String... headers) throws Exception {
        // Sent as text/plain, with the credentials and the extra headers; the reply is ignored,
        // and the registry is polled instead.
        ProgramProcess.post(base + "usageServlet", payload, with(with(CREDENTIALS, headers), "Content-Type", "text/plain"));
    }

    private static void awaitRegistry(String key, String value) throws Exception {
        // Polls up to 100 times at 100 ms, about 10 s, then asserts, so a timeout fails and shows
        // the last value seen.
        for (int i = 0; i < 100 && !value.equals(system.registryValue(key)); i++) {
            Thread.sleep(100);
        }
        assertEquals(value, system.registryValue(key));
    }

    @Test
    public void usageCountersAddToTheRegistry() throws Exception {
        // Entries are split on ";;". The browser value is expected to be stored with spaces turned
        // into '_' and the ';' dropped: "Mozilla 5.0; X11" becomes "Mozilla_5.0_X11".
        usage("count.api=3;;useragent.browser=Mozilla 5.0; X11");
        awaitRegistry("count.api", "3");
        awaitRegistry("useragent.browser", "Mozilla_5.0_X11");
        usage("count.api=4;;useragent.browser=Mozilla 5.0; X11");
        // Counters add up, 3 + 4 = 7, while the user agent value is stored again unchanged.
        awaitRegistry("count.api", "7");
        assertEquals("Mozilla_5.0_X11", system.registryValue("useragent.browser"));

        // The use-legacy header sends the update the legacy way; counts still add up, 2 + 5 = 7.
        usage("count.legacy=2", "use-legacy", "true");
        awaitRegistry("count.legacy", "2");
        usage("count.legacy=5", "use-legacy", "true");
        awaitRegistry("count.legacy", "7");

        // A key stored with no value yet counts from zero
        ProgramProcess.post(base + "legacyServlet", "api=/registry/setn&key0=count.empty&value0=", CREDENTIALS);
        // The empty stored value counts as 0, so 0 + 2 = 2.
        usage("count.empty=2", "use-legacy", "true");
        awaitRegistry("count.empty", "2");

        // With a primary-node header the counts also add up, 2 + 6 = 8.
        usage("count.node=2", "primary-node", "clus-01");
        awaitRegistry("count.node", "2");
        usage("count.node=6", "primary-node", "clus-01");
        awaitRegistry("count.node", "8");
    }

    @Test
    public void snmpValuesAndFailures() throws Exception {
        String servlet = base + "snmpServlet";
        // The expected reply is "&status = passed" followed by one "&oid = value" entry per
        // requested OID, in request order.
        assertEquals("&status = passed&1.3.6.1.2.1.1.5.0 = sys-a&1.3.6.1.4.1.789.1.1.5.0 = FAS3240",
                ProgramProcess.post(servlet, "ip-address=127.0.0.1&snmp-community=public&snmp-version=0"
                        + "&oid=1.3.6.1.2.1.1.5.0,1.3.6.1.4.1.789.1.1.5.0"));
        assertTrue(ProgramProcess.post(servlet, "ip-address=127.0.0.1&snmp-community=public&oid=1.3.x.5")
                .startsWith("&status = failed&message = OID '1.3.x.5' cannot be parsed"));
        assertEquals("&status = failed&message = No Response", ProgramProcess.post(servlet,
                "ip-address=127.0.0.9&snmp-community=public&oid=1.3.6.1.2.1.1.5.0&timeout=200"));

        // A request that fails on its parameters leaves no socket open
        long sockets = udpSockets();
        // Three rounds of two requests that fail on their parameters, a bad OID and a non-numeric
        // timeout; any socket left open would raise the count.
        for (int i = 0; i < 3; i++) {
            ProgramProcess.post(servlet, "ip-address=127.0.0.1&snmp-community=public&oid=1.3.x.5");
            ProgramProcess.post(servlet, "ip-address=127.0.0.1&snmp-community=public&oid=1.3.6.1.2.1.1.5.0&timeout=x");
        }
        // Header lines are counted on both sides, so only the difference matters.
        assertEquals(sockets, udpSockets());
    }

    private static long udpSockets() throws Exception {
        // Counts lines of /proc/net/udp and /proc/net/udp6, so the test needs a system that has
        // these files.
        return Files.readAllLines(Paths.get("/proc/net/udp")).size() + Files.readAllLines(Paths.get("/proc/net/udp6")).size();
    }

    @Test
    public void singleDiscovery() throws Exception {
        String servlet = base + "discoveryServlet";
        // Asks for HA info about localhost; the node's partner is expected to be nested in the
        // reply.
        String pair = ProgramProcess.post(servlet,
                "mode=single&ip-address=localhost&retrieve-ha-info=true&snmp-community=public&snmp-version=0&timeout=500");
        assertTrue(pair, pair.startsWith("<discovery-result><status>passed</status><discovery-info>"));
        assertTrue(pair, pair.matches(".*<partner-discovery-info><discovery-info>.*<ip-address>127.0.0.2</ip-address>.*"
                + "<system-name>sys-b</system-name>.*</partner-discovery-info>.*<ip-address>127.0.0.1</ip-address>.*"));
        assertTrue(pair, pair.contains("<ontap-version>8.1.2 7-Mode</ontap-version>"));
        assertTrue(pair, pair.contains("<cf-cluster-value>2</cf-cluster-value>"));

        String cluster = ProgramProcess.post(servlet, "mode=single&ip-address=127.0.0.3&snmp-community=public&timeout=500");
        assertTrue(cluster, cluster.contains("<ontap-version>8.3/8.3.1</ontap-version>"));
        assertTrue(cluster, cluster.contains("<lif-role>2</lif-role>"));
        assertTrue(cluster, cluster.contains("<cluster-identity-serial-num>1-80-000011</cluster-identity-serial-num>"));

        // The .invalid domain never resolves; an unresolvable name is expected to give status code
        // 5, and an address that does not answer gives 6.
        assertEquals("<discovery-result><status>failed</status><status-code>5</status-code></discovery-result>",
                ProgramProcess.post(servlet, "mode=single&ip-address=no-such-host.invalid"));
        assertEquals("<discovery-result><status>failed</status><status-code>6</status-code></discovery-result>",
                ProgramProcess.post(servlet, "mode=single&ip-address=127.0.0.9&timeout=200"));
    }

    @Test
    public void multipleDiscoveryOverAPrefixAndRefresh() throws Exception {
        String servlet = base + "discoveryServlet";
        // The ip-address is a prefix, not a full address; init is expected to answer "success".
        assertEquals("success", ProgramProcess.post(servlet,
                "mode=multi&action=init&ip-address=127.0.0.&snmp-community=public&timeout=200"));
        StringBuilder found = new StringBuilder();
        String next = "";
        // Polls every 200 ms up to 100 times. Found systems arrive spread over replies, so all
        // replies are collected, and the loop ends once a reply reports 256 objects.
        for (int i = 0; i < 100 && !next.contains("<no-of-objects>256</no-of-objects>"); i++) {
            Thread.sleep(200);
            next = ProgramProcess.post(servlet, "mode=multi&action=next");
            found.append(next);
        }
        assertTrue(next, next.contains("<no-of-objects>256</no-of-objects>"));
        for (String address : new String[] { "127.0.0.1", "127.0.0.2", "127.0.0.3" }) {
            assertTrue(found.toString(), found.toString().contains("<ip-address>" + address + "</ip-address>"));
        }
        // Stops the scan started by init.
        assertEquals("Stopped", ProgramProcess.post(servlet, "mode=multi&action=stop"));

        ProgramProcess.post(servlet, "mode=refresh&action=init&ip-address=127.0.0.3,null,0,127.0.0.9,public,1&timeout=200");
        // next still holds the last multi reply, whose "<no-of-objects>256</no-of-objects>" does
        // not contain the 2-object text, so the loop runs at least once.
        found.setLength(0);
        for (int i = 0; i < 50 && !next.contains("<no-of-objects>2</no-of-objects>"); i++) {
            Thread.sleep(100);
            next = ProgramProcess.post(servlet, "mode=refresh&action=next");
            found.append(next);
        }
        assertTrue(next, next.contains("<no-of-objects>2</no-of-objects>"));
        assertTrue(found.toString(), found.toString().contains("<ip-address>127.0.0.3</ip-address>")
                && found.toString().contains("<snmp-version>0</snmp-version>") && !found.toString().contains("127.0.0.9"));
    }

    @Test
    public void failingCertificateIsSavedImportedAndTrusted() throws Exception {
        // Its own program, so the edited web.xml leaves the shared one alone; try-with-resources
        // kills it and deletes its folders.
        try (ProgramProcess verifying = new ProgramProcess().withBrowser("true")) {
            File webXml = new File(verifying.work, "war/WEB-INF/web.xml");
            // Edits the copy before start. replace needs this exact text, line break and
            // indentation included; otherwise the file stays unchanged.
            ProgramProcess.write(webXml, ProgramProcess.read(webXml).replace(
                    "<param-name>verifyFilerCertificate</param-name>\n        <param-value>false",
                    "<param-name>verifyFilerCertificate</param-name>\n        <param-value>true"));
            // This local base shadows the static field for the rest of the test.
            String base = verifying.start().base();
            String[] secure = with(CREDENTIALS, "Secure", "true");
            File etc = new File(verifying.work, "etc");

            // The failing handshake is expected to give 500 and to save the certificate and a text
            // file under etc, named from the address with dots turned into '_'.
            ProgramProcess.Answer answer = ProgramProcess.send(base + "zapiServlet", VERSION_CALL, secure);
            assertEquals(500, answer.status);
            assertTrue(answer.body().contains("Invalid Certificate"));
            assertTrue(new File(etc, "127_0_0_1.cer").exists());
            assertTrue(new File(etc, "127_0_0_1.txt").exists());

            String filerSSL = base + "filerSSLServlet";
            assertTrue(ProgramProcess.post(filerSSL, "operation=get-certificate&ip-address=127.0.0.1")
                    .contains("Subject: CN=127.0.0.1"));
            assertEquals("operation-done", ProgramProcess.post(filerSSL, "operation=import-certificate&ip-address=127.0.0.1"));
            // Loads the store with the default key store type and the password "sysmgr".
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream in = new FileInputStream(new File(etc, "SystemManager.jks"))) {
                store.load(in, "sysmgr".toCharArray());
            }
            // The alias is expected to match the base name of the saved files, and the import
            // removes those files.
            assertTrue(store.isCertificateEntry("127_0_0_1"));
            assertFalse(new File(etc, "127_0_0_1.cer").exists());
            assertFalse(new File(etc, "127_0_0_1.txt").exists());

            // Now that the certificate is trusted, the same call is expected to pass.
            answer = ProgramProcess.send(base + "zapiServlet", VERSION_CALL, secure);
            assertEquals(200, answer.status);
            assertTrue(answer.body().contains("<results status=\"passed\">"));

            assertEquals("operation-done", ProgramProcess.post(filerSSL, "operation=cleanup-certificate&ip-address=127.0.0.1"));
            // An address holding path parts is expected to be refused with 400.
            assertEquals(400, ProgramProcess.send(filerSSL, "operation=get-certificate&ip-address=../etc/x").status);
        }
    }
}
