/*
 * Runs examples/SSLExpiryCheck.java as a separate java process against key stores made with
 * keytool, and compares the single line it prints. JUnit creates a fresh instance per test, so
 * each test gets a new temporary folder whose etc holds a copy of examples/etc/jetty.xml. keyStore
 * writes etc/keystore there. check runs the example in that folder, with it as user.home and 30 as
 * the argument, and delete removes the folder after each test.
 */
package com.soltevo.sysmgr.server.jetty.config.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/** The util library's example, run as the README runs it, over key stores of each state. */
public class JettyServerUtilTest {

    private final Path work;

    public JettyServerUtilTest() throws Exception {
        work = Files.createTempDirectory("sslcheck");
        Files.createDirectories(work.resolve("etc"));
        Files.copy(Paths.get("examples/etc/jetty.xml"), work.resolve("etc/jetty.xml"));
    }

    @After
    public void delete() throws Exception {
        try (Stream<Path> paths = Files.walk(work)) {
            // Reverse order deletes children before their folders; File::delete ignores failures.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * keytool must be on the PATH; the store and the key share one password, and the validity
     * options are appended to the command.
     */
    private void keyStore(String password, String... validity) throws Exception {
        String[] command = { "keytool", "-genkeypair", "-alias", "jetty", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-storepass", password, "-keypass", password, "-keystore", work.resolve("etc/keystore").toString() };
        String[] all = new String[command.length + validity.length];
        System.arraycopy(command, 0, all, 0, command.length);
        System.arraycopy(validity, 0, all, command.length, validity.length);
        // A non-zero exit from keytool fails the test before any check runs.
        assertEquals(0, new ProcessBuilder(all).redirectErrorStream(true).start().waitFor());
    }

    private String check() throws Exception {
        // Passing a .java file makes java run it from source; target/classes gives it the
        // library's compiled classes.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + work, "-cp", new File("target/classes").getAbsolutePath(),
                new File("examples/SSLExpiryCheck.java").getAbsolutePath(), "30").directory(work.toFile())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, and trim drops the trailing line break.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        process.waitFor();
        return output;
    }

    @Test
    public void expiringWithinTheGivenDaysTellsTheDaysLeft() throws Exception {
        // 10 days of validity lies inside the 30-day window, so the days left are reported.
        keyStore("changeit", "-validity", "10");
        assertEquals("SSL_EXPIRY_BEGINS: The SSL certificate of the server expires in 10 day(s).", check());
    }

    @Test
    public void expiredNotYetValidAndValidCertificates() throws Exception {
        // Started 20 days ago and valid for 10, so the certificate ended 10 days ago.
        keyStore("changeit", "-startdate", "-20d", "-validity", "10");
        assertEquals("SSL_EXPIRED: The SSL certificate of the server has expired.", check());

        Files.delete(work.resolve("etc/keystore"));
        keyStore("changeit", "-startdate", "+5d", "-validity", "100");
        // Derives the expected start date the same way, 5 days from now, formatted as dd-MMM-yy in
        // the default locale.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 5);
        assertEquals("SSL_BEFORE_DATE: The SSL certificate of the server is not valid before "
                + new SimpleDateFormat("dd-MMM-yy").format(start.getTime()) + ".", check());

        Files.delete(work.resolve("etc/keystore"));
        keyStore("changeit", "-validity", "100");
        // 100 days lies beyond the 30-day window; the expected message part is "null".
        assertEquals("SSL_NOT_EXPIRED: null", check());
    }

    @Test
    public void missingStoreAndWrongPassword() throws Exception {
        // No key store has been created at this point.
        assertEquals("SSL_CERTIFICATE_NOT_FOUND: The SSL certificate of the server was not found.", check());

        // A store whose password differs from the "changeit" that the other tests use is expected
        // to be unreadable.
        keyStore("another");
        assertTrue(check().startsWith("SSL_CERTIFICATE_ERROR: The SSL certificate of the server could not be read."));
    }
}
