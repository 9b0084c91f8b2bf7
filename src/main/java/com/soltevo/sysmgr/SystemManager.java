package com.soltevo.sysmgr;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is the main class of the System Manager utility.
 * 
 */
class SystemManager {
    private static final String APPLICATION_CONTEXT = "/";
    private static final String APPLICATION_WAR = "war";
    private static final String LAUNCHED_URL_WRITE_FILE = "SystemManagerLaunchURL.txt";
    /**
     * Both the message listener and the web server bind only to loopback, so the console is
     * reachable only from this machine.
     */
    private static final byte[] HOST_ADDRESS = { 127, 0, 0, 1 };

    /**
     * This is the main function of this utility. All the business logic starts
     * here.
     */
    public static void main(String[] args) {
        // Assert if there are any command line arguments given.
        if (args.length == 0) {
            // Read the user preference data
            SMUserPrefData userPreferenceData = SMConfigManager.getUserPreferenceData();
            // The error window keeps the process alive after this return; it ends when OK is
            // pressed and calls System.exit.
            if (userPreferenceData == null) {
                // The preferences could not be read
                displayAndLogErrorMessage("Application configuration file corrupted");
                return;
            }

            // Create the listener for incoming messages.
            SMMessageListener messageListener = new SMMessageListener(HOST_ADDRESS);
            // The listener is created first so its port can be handed to the web application as an
            // init parameter.
            int listenerPortNumber = messageListener.getListenerPort();

            // We are good to start the application. Keep all the relevant
            // parameters ready.
            int serverPortNumber = userPreferenceData.getPortNumber();
            // Creating a session id
            String sessionId = createSessionId();
            if (sessionId == null) {
                // If session id creation failed, exit.
                displayAndLogErrorMessage("Failed to create the application instance.");
                return;
            }

            // Checking whether a Jetty server can be started at this port
            SMServer server = new SMServer(HOST_ADDRESS, serverPortNumber, APPLICATION_CONTEXT, APPLICATION_WAR,
                    listenerPortNumber, sessionId, userPreferenceData.getIsSecurityEnabled());
            // Port 0 always passes this check; the real port is fixed by start().
            if (server.dryRun() == false) {
                displayAndLogErrorMessage(String.format(
                        "%1$s cannot be started using port number '%2$d' as the port is already used "
                                + "by another application.", "Cluster Console", serverPortNumber));
                return;
            }

            // Embedded server instance
            // Start it.
            if (server.start() == false) {
                // If server could not be started, then exit.
                displayAndLogErrorMessage(server.getLastErrMsg());
                return;
            }

            // Compute the launch URL.
            serverPortNumber = server.getPortNumber();
            String launchURL = String.format("http://%1$d.%2$d.%3$d.%4$d:%5$d%6$s?sid=%7$s", HOST_ADDRESS[0] & 0xFF,
                    HOST_ADDRESS[1] & 0xFF, HOST_ADDRESS[2] & 0xFF, HOST_ADDRESS[3] & 0xFF, serverPortNumber,
                    APPLICATION_CONTEXT, sessionId);

            // Written before the browser starts; the file is removed when the JVM exits.
            writeURLToFile(launchURL);

            boolean fNoBrowserLaunch = false;
            // Launch the browser process.
            try {
                // The array form passes the URL as one argument, even if the browser path contains
                // spaces. An IOException means the configured path could not be executed.
                Runtime.getRuntime().exec(new String[] { userPreferenceData.getBrowserPath(), launchURL });
            } catch (IOException ex) {
                displayAndLogErrorMessage("Browser launch failed. Configured path is '"
                        + userPreferenceData.getBrowserPath() + "'");
                SMLogger.logMessage("Error while invoking the browser process : " + ex.toString());
                // Jetty is already running here; the process exits when the error window is closed
                // or OK is pressed.
                return;
            }

            if (fNoBrowserLaunch == false) {
                // Start listening to incoming messages.
                messageListener.start();
                // The main thread is free to complete the work. Wait for the
                // incoming messages.
                try {
                    // Blocks until the listener thread ends; System.exit then stops Jetty through
                    // its shutdown hook.
                    messageListener.join();
                } catch (Exception ex) {
                    SMLogger.logMessage("Error while waiting for incoming messages : " + ex.toString());
                }
            }

            // Exit the main thread
            System.exit(0);

        } else { // This indicates that there are invalid command line
            // arguments passed to this application. Log it.
            StringBuilder strBuilder = new StringBuilder();
            for (int i = 0; i < args.length; ++i) {
                // Arguments are joined without separators. This branch only logs; no window is
                // shown.
                strBuilder.append(args[i]);
            }
            SMLogger.logMessage("Wrong invocation of the application : " + strBuilder);
        }
    }

    /**
     * This method can be used to show an error window, when there is any
     * failure. It also logs the error that is being displayed.
     */
    private static void displayAndLogErrorMessage(String errMsg) {
        // Display a Java based error message
        final JFrame errorFrame = new JFrame("Example Vendor Cluster Console");
        // This method returns right after showing the window, and callers return too. The OK
        // button and closing the window both exit the process.
        errorFrame.setSize(400, 150);
        errorFrame.setResizable(false);
        errorFrame
                .setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        JPanel errorPanel = new JPanel(new BorderLayout());
        // The HTML table gives the label a fixed 350-pixel cell so long messages wrap inside the
        // 400-pixel frame.
        String message = "<html><table><td width='350'><div align=center>" + errMsg
                + "</div></td></table></html>";
        errorPanel.add(new JLabel(message, javax.swing.SwingConstants.CENTER),
                BorderLayout.CENTER);
        errorFrame.getContentPane().add(errorPanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        JButton okBtn = new JButton("OK");
        buttonPanel.add(okBtn);
        okBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                errorFrame.setVisible(false);
                errorFrame.dispose();
                System.exit(0);
            }
        });

        errorFrame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        errorFrame.setLocationRelativeTo(null); // This centres the window on
                                                // the
                                                // screen
        errorFrame.setVisible(true);

        // Also log the error
        SMLogger.logMessage(errMsg);
    }

    /**
     * This method creates a random string to be placed in the URL that System
     * Manager uses. This is to ensure that the URL is unique.
     * 
     * @return The generated session id. If random string generation fails, then
     *         this method returns null.
     */
    private static String createSessionId() {
        String sessionId = null;
        try {
            SecureRandom seeder = SecureRandom.getInstance("SHA1PRNG");
            // Four non-negative ints of up to 10 digits each are concatenated, giving an id of up
            // to 40 digits.
            sessionId = String.valueOf(Math.abs(seeder.nextInt())) + String.valueOf(Math.abs(seeder.nextInt()))
                    + String.valueOf(Math.abs(seeder.nextInt())) + String.valueOf(Math.abs(seeder.nextInt()));
        } catch (NoSuchAlgorithmException e) {
            SMLogger.logMessage("Error while generating a random number for creating unique url: " + e.toString());
        }
        // This is null only when SHA1PRNG is unavailable.
        return sessionId;
    }

    /**
     * This method writes URL to file, which can be retrieved later to bring up
     * the browser.
     */
    private static void writeURLToFile(String launchURL) {
        try {
            File file = new File(LAUNCHED_URL_WRITE_FILE);
            // Overwrites any earlier content; the relative name resolves against the working
            // directory.
            FileWriter fileWriter = new FileWriter(file, false);
            fileWriter.write(launchURL);
            fileWriter.close();
            // Any failure is ignored, and the launch goes on without the file.
            file.deleteOnExit();
        } catch (Exception ex) {
            // Ignore
        }
    }
}
