/*
 * Starts the whole program as a separate process through ProgramProcess. Over HTTP and through the
 * files it leaves in its working and preference folders, the tests check how it launches,
 * registers browser sessions, converts old settings, picks its port and shuts down. Most tests set
 * the browser to true, a command that exits at once, so no window opens but a launch URL is still
 * produced.
 */
package com.soltevo.sysmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void sessionOfTheLaunchedBrowserEndsTheProgram() throws Exception {
        try (ProgramProcess program = new ProgramProcess().withBrowser("true").start()) {
            String url = program.launchURL();
            // The launch URL must name the loopback address, a port and a numeric session id; the
            // id is everything after sid=.
            assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/\\?sid=\\d+"));
            String servlet = program.base() + "sessionServlet";
            String sid = url.substring(url.indexOf("sid=") + 4);

            // The first registration of that id answers desktop mode and no server mode, and
            // registering the same id again is refused with Not Allowed.
            assertEquals("<result><value>desktop-mode</value><ssl-expired></ssl-expired>"
                    + "<server-mode>false</server-mode></result>",
                    ProgramProcess.post(servlet, "operation=register-session&sessionId=" + sid));
            assertTrue(ProgramProcess.post(servlet, "operation=register-session&sessionId=" + sid)
                    .contains("<value>Not Allowed</value>"));

            String port = ProgramProcess.post(servlet, "operation=get-smserver-port");
            assertTrue(port, port.matches("result-smserver-port=\\d+"));
            // The port is read from after the equals sign, and a plain TCP connect to it must
            // succeed, so the server is already listening there.
            new Socket("127.0.0.1", Integer.parseInt(port.substring(port.indexOf('=') + 1))).close();

            // Ending the only session must make the program exit with code 0 within the wait given
            // to exits, and it must remove its launch URL file.
            assertEquals("Done", ProgramProcess.post(servlet, "operation=end-session"));
            assertTrue(program.exits(20));
            assertEquals(0, program.process.exitValue());
            assertFalse(new File(program.work, "SystemManagerLaunchURL.txt").exists());
        }
    }

    @Test
    public void shutdownIsAbortedByAClientConnectingWithinTheGracePeriod() throws Exception {
        try (ProgramProcess program = new ProgramProcess().withBrowser("true").start()) {
            String url = program.launchURL();
            String servlet = program.base() + "sessionServlet";
            String register = "operation=register-session&sessionId=" + url.substring(url.indexOf("sid=") + 4);
            File bootLog = new File(program.work, "BootLog.log");

            ProgramProcess.post(servlet, register);
            ProgramProcess.post(servlet, "operation=end-session");
            // Registering again right after end-session, inside the grace period, must log
            // Shutdown aborted to BootLog.log and keep the process alive; a second end-session
            // then lets it exit.
            ProgramProcess.post(servlet, register);
            assertTrue(ProgramProcess.awaitLine(bootLog, "Shutdown aborted") != null);
            assertTrue(program.process.isAlive());

            ProgramProcess.post(servlet, "operation=end-session");
            assertTrue(program.exits(20));
        }
    }

    @Test
    public void firstStartWritesDefaultPreferencesWithThe1xSystems() throws Exception {
        // The program is built but not started yet, so the old settings file can be placed under
        // the home folder before the first start reads it.
        try (ProgramProcess program = new ProgramProcess()) {
            File settings = new File(program.home, "Local Settings\\Application Data\\Microsoft_Corporation/"
                    + "_NsmSnapIn.exe_Url_abc/1.1.0.0/user.config");
            ProgramProcess.write(settings, "<configuration><storage-systems>"
                    + "<storage-system><system-name>one</system-name><product-id>101</product-id>"
                    + "<ip-address>127.0.0.1</ip-address><snmp-community>public</snmp-community>"
                    + "<partner-system-name>two</partner-system-name></storage-system>"
                    + "<storage-system><system-name>three</system-name><product-id>103</product-id>"
                    + "<ip-address>127.0.0.3</ip-address><partner-system-name></partner-system-name></storage-system>"
                    + "</storage-systems></configuration>");
            program.start();
            File preferences = new File(program.preferenceFolder, "SystemManager.config");
            assertTrue(ProgramProcess.awaitLine(preferences, "configuration-data") != null);

            // In the expected conversion, product-id becomes system-id. A named partner gives type
            // HA Pair with that name as partner-ip, and an empty partner gives Storage Controller.
            // The second system's missing snmp-community stays out, and browser firefox and log
            // level INFO are filled in as defaults.
            assertEquals("<configuration-data><user-preference><browser>firefox</browser><log-level>INFO</log-level>"
                    + "</user-preference><managed-storage-systems><storage-system><system-name>one</system-name>"
                    + "<system-id>101</system-id><ip-address>127.0.0.1</ip-address><snmp-community>public</snmp-community>"
                    + "<type>HA Pair</type><partner-ip>two</partner-ip><snmp-version>1</snmp-version>"
                    + "<c-mode-system>false</c-mode-system></storage-system><storage-system><system-name>three</system-name>"
                    + "<system-id>103</system-id><ip-address>127.0.0.3</ip-address><type>Storage Controller</type>"
                    + "<partner-ip></partner-ip><snmp-version>1</snmp-version><c-mode-system>false</c-mode-system>"
                    + "</storage-system></managed-storage-systems></configuration-data>",
                    ProgramProcess.read(preferences));
        }
    }

    @Test
    public void portOfTheWorkingFolderAndDisabledSecurityAreTaken() throws Exception {
        try (ProgramProcess program = new ProgramProcess().withBrowser("true")) {
            // Binding port 0 and closing the socket yields a port that was free a moment ago,
            // which the program is then told to use.
            ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            int port = probe.getLocalPort();
            probe.close();
            ProgramProcess.write(new File(program.work, "SystemManager.config"),
                    "<configuration-data><port>" + port + "</port></configuration-data>");
            ProgramProcess.write(new File(program.preferenceFolder, "systemmanager.security"),
                    "<security>disabled</security>");
            program.start();

            assertTrue(program.launchURL().startsWith("http://127.0.0.1:" + port + "/?sid="));
            // With security disabled, register-session is answered with desktop mode even though
            // no session id is sent.
            assertTrue(ProgramProcess.post(program.base() + "sessionServlet", "operation=register-session")
                    .contains("<value>desktop-mode</value>"));
        }
    }

    /** Needs a display (xvfb-run): the checks open the error window before they log. */
    @Test
    public void launchChecksLogTheirMessages() throws Exception {
        try (ProgramProcess program = new ProgramProcess().withBrowser("true");
                ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The taken socket stays bound for the whole block, so the port written to the config
            // is busy when the program starts; this config holds only a bare port element.
            ProgramProcess.write(new File(program.work, "SystemManager.config"),
                    "<port>" + taken.getLocalPort() + "</port>");
            program.start();
            assertTrue(ProgramProcess.awaitLine(new File(program.work, "BootLog.log"), "cannot be started using port number '"
                    + taken.getLocalPort() + "' as the port is already used") != null);
        }
        try (ProgramProcess program = new ProgramProcess().withBrowser("/nonexistent/browser").start()) {
            assertTrue(ProgramProcess.awaitLine(new File(program.work, "BootLog.log"),
                    "Browser launch failed. Configured path is '/nonexistent/browser'") != null);
        }
        // An unknown argument must make the program exit, log its arguments joined without a
        // space, and write no launch URL file.
        try (ProgramProcess program = new ProgramProcess().withBrowser("true").start("--port", "80")) {
            assertTrue(program.exits(20));
            assertTrue(ProgramProcess.read(new File(program.work, "BootLog.log"))
                    .contains("Wrong invocation of the application : --port80"));
            assertFalse(new File(program.work, "SystemManagerLaunchURL.txt").exists());
        }
    }
}
