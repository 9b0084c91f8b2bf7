/*
 * Static helpers for the servlets. One turns an exception into an HTTP 500 error, one reads a
 * request body of known length, and one resolves a host name. The rest build small XML fragments
 * and certificate file names from an IP address.
 */
package com.soltevo.sysmgr.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletResponse;

public class Utilities{
	
	public static void respondToClientWithError(Exception exception,
            HttpServletResponse res) {
        // Any failure while sending the error, such as a response that is already committed, is
        // swallowed, so this method never throws.
        try {
            String message = exception.getMessage();
            // A connection error keeps only the known phrase, so a message like "Connection
            // refused: connect" reaches the client as "Connection refused".
            if (exception instanceof ConnectException && message != null) {
                if (message.contains("Connection refused")) {
                    message = "Connection refused";
                } else if (message.contains("Connection timed out")) {
                    message = "Connection timed out";
                }
            }
            if (message != null) {
                // The bytes are taken in the platform charset and decoded with the charset that
                // ServerConstants.ISO88591 names; a null message goes to sendError as null.
                message = new String(message.getBytes(), ServerConstants.ISO88591);
            }
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    message);
        } catch (Exception ex) {
            // do nothing
        }
    }
	
	public static byte[] readContentFromInputStream(InputStream istream,
            int bytesToRead) throws IOException {
        byte[] readData = new byte[bytesToRead];
        int totalRead = 0;
        int readSize = bytesToRead;
        // readSize always equals the bytes still missing, so no read can run past the buffer: for
        // 10 bytes, a first read of 4 leaves offset 4 and readSize 6. With bytesToRead 0 the loop
        // does not run and an empty array is returned.
        while (totalRead < bytesToRead) {
            int read = istream.read(readData, totalRead, readSize);
            if (read == -1) {
                throw new EOFException("Content ended after " + totalRead + " of " + bytesToRead + " bytes");
            }
            totalRead = totalRead + read;
            readSize = bytesToRead - totalRead;
        }
        return readData;
    }
	
	/**
     * This is the helper method which provide the IP Address for the
     * name provided.
     * @param address
     * @return ipAddress
     */
    public static String resolveHostByName(String address) {
        String ipAddress = null;
        try {
            // Returns null when the name cannot be resolved.
            ipAddress = InetAddress.getByName(address).getHostAddress();
        } catch (UnknownHostException e) {
            /* Ipaddress may not have been resolved. */
        }
        return ipAddress;
    }
    
    private static String getStartTag(String key) {
        return "<" + key + ">";
    }
    
    private static String getEndTag(String key) {
        return "</" + key + ">";
    }
    
    public static String getEmptyElement(String key) {
        return "<" + key
                + "/>";
    }
    
    public static String convertKeyValueToXML(String key, String value) {
        return getStartTag(key) + value + getEndTag(key);
    }
    
    public static String getFilerCertificateFileName(String ipAddress) {
        return "etc/"
                + ipAddress.replaceAll("\\.", "_")
                + ".cer";
    }
    
    public static String 
    getReadableFilerCertificateFileName(String ipAddress) {
        return "etc/"
                + ipAddress.replaceAll("\\.", "_")
                + ".txt";
    }
    
    public static String getFilerCertificateAlias(String ipAddress) {
        return ipAddress.replaceAll("\\.", "_");
    }
}
