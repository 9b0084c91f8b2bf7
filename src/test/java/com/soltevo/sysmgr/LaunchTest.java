package com.soltevo.sysmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void sessionOfTheLaunchedBrowserEndsTheProgram() throws Exception {
        try (ProgramProcess program = new ProgramProcess().withBrowser("true").start()) {
            String url = program.launchURL();
            assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/\\?sid=\\d+"));
            String servlet = program.base() + "sessionServlet";
            String sid = url.substring(url.indexOf("sid=") + 4);

            assertEquals("<result><value>desktop-mode</value><ssl-expired></ssl-expired>"
                    + "<server-mode>false</server-mode></result>",
                    ProgramProcess.post(servlet, "operation=register-session&sessionId=" + sid));
            assertTrue(ProgramProcess.post(servlet, "operation=register-session&sessionId=" + sid)
                    .contains("<value>Not Allowed</value>"));

            String port = ProgramProcess.post(servlet, "operation=get-smserver-port");
            assertTrue(port, port.matches("result-smserver-port=\\d+"));
            new Socket("127.0.0.1", Integer.parseInt(port.substring(port.indexOf('=') + 1))).close();

            assertEquals("Done", ProgramProcess.post(servlet, "operation=end-session"));
            assertTrue(program.exits(20));
            assertEquals(0, program.process.exitValue());
            assertFalse(new File(program.work, "SystemManagerLaunchURL.txt").exists());
        }
    }
}
