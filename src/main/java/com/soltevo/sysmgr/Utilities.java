package com.soltevo.sysmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class Utilities {
    public static boolean isNullOrEmptyString(String strValue) {
        // Null, empty and whitespace-only strings all count as empty.
        if (strValue == null) {
            return true;
        } else {
            if (strValue.trim().isEmpty()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * This method reads the content of the file whose path is passed as a
     * parameter.
     * 
     * @param filePath
     *            - The path of the file, whose content is needed.
     * @return The content of the file as a String instance, or null if the
     *         file does not exist or cannot be read.
     */
    public static final String readFile(String filePath) {
        File file = new File(filePath);
        if (file.exists() == false) {
            return null;
        }

        // File exists. Read from the same into a buffer.
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            // The buffer is sized from the file length at call time and filled by a single read.
            byte[] buffer = new byte[(int) file.length()];
            fis.read(buffer);
            fis.close();
            // Decodes with the platform default charset, matching the encoding used by writeFile.
            return new String(buffer);
        } catch (Exception ex) {
            SMLogger.logMessage("Error in reading from file " + filePath + " : " + ex.toString());
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex2) {
                    // Ignore
                }
            }
            return null;
        }
    }

    /**
     * This method writes to a file, the string content passed as method
     * parameter.
     * 
     * @param filePath
     *            - The path of the file, to which the string content needs to
     *            be updated.
     * @param fileContent
     *            - The string content to be written to the file.
     * @return true if the content was written. Otherwise, false.
     */
    public static final boolean writeFile(String filePath, String fileContent) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // Encodes with the platform default charset and replaces any existing file content.
            fos.write(fileContent.getBytes());
            fos.close();
            return true;
        } catch (Exception ex) {
            SMLogger.logMessage("Error in writing to file " + filePath + " : " + ex.toString());
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex2) {
                    // Ignore
                }
            }
            return false;
        }
    }

    /**
     * Returns an opening XML tag for the element name passed as parameter.
     * 
     * @param elementName
     *            - The name of the element for which the opening tag is
     *            required.
     * @return String instance containing the opening tag.
     */
    public static String getStartTagForElement(String elementName) {
        // The name is inserted as given, with no attributes or escaping.
        return "<" + elementName + ">";
    }

    /**
     * Returns an closing XML tag for the element name passed as parameter.
     * 
     * @param elementName
     *            - The name of the element for which the closing tag is
     *            required.
     * @return String instance containing the closing tag.
     */
    public static String getEndTagForElement(String elementName) {
        return "</" + elementName + ">";
    }

    /**
     * Returns the element named by the parameter, with the inner XML enclosed
     * in the appropriate opening and closing tags.
     * 
     * @param elementName
     *            - The name of the element for which the enclosed tag is
     *            needed.
     * @param innerXml
     *            - The value of the inner XML.
     * @return The complete XML.
     */
    public static String getElement(String elementName, String innerXml) {
        return getStartTagForElement(elementName) + innerXml + getEndTagForElement(elementName);
    }

    /**
     * This method returns the inner XML, corresponding to the role identifier
     * given as parameter.
     * 
     * @param fullXml
     *            - The complete XML descriptor.
     * @param identifierTag
     *            - The role or SystemManagerResponse tag, whose inner XML is
     *            needed.
     * @return The inner XML corresponding to the role identifier passed as
     *         parameter or null, if the specified role cannot be found.
     */
    public static String readInnerXml(String fullXml, String identifierTag) {
        if (fullXml == null || identifierTag == null) {
            return null;
        }

        String startTag = getStartTagForElement(identifierTag);
        String endTag = getEndTagForElement(identifierTag);
        // Plain text search for the first occurrence of each tag, so a tag that carries attributes
        // is not matched.
        int startIndex = fullXml.indexOf(startTag);
        int endIndex = fullXml.indexOf(endTag);

        if (startIndex == -1 || endIndex == -1) {
            return null;
        }

        // For example, ("<a><b>x</b></a>", "b") gives "x". If the end tag comes before the start
        // tag, substring throws StringIndexOutOfBoundsException.
        return fullXml.substring(startIndex + startTag.length(), endIndex);
    }

    /**
     * This method modifies the innerXML of the tag identifiering the specified
     * role, with the new value being passed as parameter.
     * 
     * @param currentFullXml
     *            - The current XML that needs to be updated.
     * @param identifierTag
     *            - The role or SystemManagerResponse tag, whose inner XML needs
     *            to be modified.
     * @param newInnerXml
     *            - The new innerXML to be appended.
     * @param samroleStartTag
     *            -The samrole start tag, if the SystemManagerResponse tag does
     *            not exist. The recently modified innerXml will be added before
     *            this tag.
     * @return The modified complete XML.
     */
    public static String replaceInnerXml(String currentFullXml, String identifierTag, String newInnerXml,
            String samroleStartTag) {
        if (currentFullXml == null || identifierTag == null) {
            return null;
        }

        String startTag = getStartTagForElement(identifierTag);
        String endTag = getEndTagForElement(identifierTag);
        int startIndex = currentFullXml.indexOf(startTag);
        int endIndex = currentFullXml.indexOf(endTag);

        // Both tags are found, so only the text between them is replaced; for example,
        // "<r><s>1</s></r>" with "2" becomes "<r><s>2</s></r>".
        if (startIndex != -1 && endIndex != -1) {
            // The specified tags have been found.
            return currentFullXml.substring(0, startIndex + startTag.length()) + newInnerXml
                    + currentFullXml.substring(endIndex);
        } else if (startIndex == -1 && endIndex == -1) {
            // The specified tag was not found. Create a new element before
            // the closing tag of the given parent.
            if (samroleStartTag == null) {
                // Without a parent element name, there is nowhere to insert the new element.
                return null;
            }

            // This parameter is used as an element name and wrapped in an end tag. The new element
            // goes just before the first closing parent tag; for example, ("<r></r>", "s", "1",
            // "r") gives "<r><s>1</s></r>". If that closing tag is absent, substring throws.
            endIndex = currentFullXml.indexOf(getEndTagForElement(samroleStartTag));
            return currentFullXml.substring(0, endIndex) + startTag + newInnerXml + endTag
                    + currentFullXml.substring(endIndex);
        }

        // Returned when only one of the two tags is present.
        return null;
    }

    /**
     * This method checks whether a port is free on the local host machine to
     * start a server.
     * 
     * @param localAddress
     *            - The IP address of the local machine.
     * @param portNumber
     *            - The port number to be tested.
     * @return true - The port can be used to host a server. false - The port is
     *         not free to be used.
     */
    public static boolean checkWhetherPortIsFree(byte[] localAddress, int portNumber) {
        // Port 0 is reported free without binding, because the system will pick a port later.
        if (portNumber == 0) {
            // Zero means ANY port, which means not a specific one.
            return true;
        }

        // The socket is closed at once, so the answer holds only at the moment of the check.
        try (ServerSocket serverSocket = new ServerSocket()) {
            serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(localAddress), portNumber));
            return true;
        } catch (Exception ex) {
            // Any failure gives false, including an address array whose length InetAddress
            // rejects.
            return false;
        }
    }

}
