package com.soltevo.sysmgr.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is used to import, send and clean up the filer's SSL certificate
 * using the keytool of the JRE
 */
public class FilerSSLServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final int READ_BUFFER_SIZE = 1024;
    private static final String OS_NAME_PROPERTY = "os.name";
    private static final String WINDOWS = "Windows";
    private static final String KEYTOOL = "keytool";
    private static String keytoolPath;

    @Override
    public void init() throws ServletException {
        super.init();
        setKeytoolPath();
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String operationType = req.getParameter("operation");
        String ipAddress = req.getParameter("ip-address");

        if (!isSinglePathElement(ipAddress)) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid ip-address");
            return;
        }

        if ("import-certificate".equals(operationType)) {
        	try {
        		importCertificate(resp, ipAddress);
        	} catch (InterruptedException e) {
        		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        	}
        } else if ("get-certificate".equals(operationType)) {
            sendFilerCertificate(resp, ipAddress);
        } else if ("cleanup-certificate".equals(operationType)) {
            cleanupCertificate(ipAddress);
            
            resp.getWriter().write("operation-done");
        }
    }

    /**
     * This method is used to import the certificate to System manager's key store
     * using standard keytool of JRE
     * 
     * @param resp
     * @param ipAddress
     */
    private void importCertificate(HttpServletResponse resp, String ipAddress) throws IOException, InterruptedException {

        File file = new File(Utilities.getFilerCertificateFileName(ipAddress));
        if (!file.exists()) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "File does not exist");
            return;
        }
        
        String[] addCommand = new String [] {
        		keytoolPath,                                  // Path of keytool; set in init
            	"-import",
            	"-keystore",
            	"etc/SystemManager.jks",
            	"-storepass",
            	"sysmgr",
            	"-file",
            	file.toString(),
            	"-alias",
            	Utilities.getFilerCertificateAlias(ipAddress),
            	"-noprompt"
        };

        String result = executeKeytoolCommand(addCommand);
        
        // Map keytool's success message to operation-done
        result = "Certificate was added to keystore".equals(result) ? "operation-done" : result;

        // If the alias already exists in the key store, delete the old certificate and import again
        if (result.contains("alias <" + Utilities.getFilerCertificateAlias(ipAddress) + "> already exists")) {
        	
            String[] deleteCommand = new String [] {
        			keytoolPath,                             // Path of keytool; set in init
            		"-delete",
            		"-keystore",
            		"etc/SystemManager.jks",
            		"-storepass",
            		"sysmgr",
            		"-alias",
            		Utilities.getFilerCertificateAlias(ipAddress),
            		"-noprompt"
            };

            executeKeytoolCommand(deleteCommand);
            
    		importCertificate(resp, ipAddress); // retry the import
            return;
        }

        resp.getWriter().write(result);
        cleanupCertificate(ipAddress);
    }


    /**
     * Uses the process builder to execute the given command
     * 
     * @param command
     * @return the trimmed output of the command
     * @throws IOException
     * @throws InterruptedException
     */
    private String executeKeytoolCommand(String[] command) throws IOException, InterruptedException {
    
    	ProcessBuilder processBuilder = new ProcessBuilder(command);

        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        StringBuffer output = new StringBuffer();
        
        process.waitFor();

        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        int noOfCharsRead = 0;
        do {

            char[] charBuffer = new char[READ_BUFFER_SIZE];
            noOfCharsRead = br.read(charBuffer);
            output.append(charBuffer);

        } while (noOfCharsRead != -1);
        br.close();
        process.destroy();

        return output.toString().trim();
    }

    /**
     * Sends the filer's certificate to client 
     * @param resp
     * @param ipAddress
     * @throws IOException
     */
    private void sendFilerCertificate(HttpServletResponse resp, String ipAddress) throws IOException {

        BufferedReader reader = null;
        try {
            File file = new File(Utilities.getReadableFilerCertificateFileName(ipAddress));
            FileInputStream inputStream = new FileInputStream(file);

            StringBuffer output = new StringBuffer();
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);
            reader = br;

            int noOfCharsRead = 0;
            do {

                char[] charBuffer = new char[READ_BUFFER_SIZE];
                noOfCharsRead = br.read(charBuffer);
                output.append(charBuffer);

            } while (noOfCharsRead != -1);

            resp.getWriter().write(output.toString().trim());
        }
        catch (FileNotFoundException caught) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, caught.getMessage());
        }
        catch (Exception caught) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, caught.getMessage());
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Checks that the given address can only name a file within the certificate folder
     *
     * @param ipAddress
     * @return true if the address holds no path separators or parent references
     */
    private static boolean isSinglePathElement(String ipAddress) {
        if (ipAddress == null) {
            return true;
        }
        return ipAddress.equals(new File(ipAddress).getName()) && !ipAddress.contains("..");
    }

    private void cleanupCertificate(String ipAddress) {

        File file = new File(Utilities.getFilerCertificateFileName(ipAddress));
        if (file.exists()) {
            file.delete();
        }
        file = new File(Utilities.getReadableFilerCertificateFileName(ipAddress));
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * If Windows, use the keytool in the evaluated JRE path, where one is found.
     * If not, just use "keytool".
     */
        
    private static void setKeytoolPath() {
                
        String osName = System.getProperty(OS_NAME_PROPERTY);
        String jrePath = osName.contains(WINDOWS) ? WindowsJrePathFinder.evaluateJrePath() : null;
        if (jrePath != null)
            keytoolPath = jrePath + "/" + KEYTOOL;
        else
            keytoolPath = KEYTOOL;
    }
    
}
