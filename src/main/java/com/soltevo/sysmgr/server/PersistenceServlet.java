/*
 * Handles POST requests that read or write a per-user XML configuration file of managed storage
 * systems and user preferences, keeping the password and user-name values inside it encrypted on
 * disk. doPost dispatches on the "operation" parameter: reads go through readManagedSystems, which
 * decrypts the file and wraps it in result and status elements, and writes are checked by
 * isConfigFileValid before saveConfigFile encrypts the credentials and overwrites the file. Both
 * paths use the static configFileDirectory set in init. The inner EncryptDecrypt class does AES in
 * CBC mode with a key kept in a JCEKS keystore under the user home, creating the keystore on first
 * use, and each kind of failure maps to its own HTTP error code.
 */
package com.soltevo.sysmgr.server;

import com.google.gwt.user.server.Base64Utils;
import com.soltevo.sysmgr.server.jetty.config.util.SMLogger;
import com.soltevo.sysmgr.shared.persistence.PersistenceConstants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This serves as an server side object of persistence Service
 *
 */
public class PersistenceServlet extends BaseServlet

{
    /**
     * These status codes are passed to sendError and carry this servlet's own meanings: 408 for
     * keystore or encryption failure, 409 for a read result without configuration-data, 401 for a
     * keystore password failure, 403 for a failed config write and 404 for a missing config file.
     */
    private static final int ENCRYPTION_ERROR_CODE = 408;
    private static final int INVALIDXML_ERROR_CODE = 409;
    private static final int PASSWORD_FAIL_ERROR_CODE = 401;
    private static final int FILECREATIONFAIL_ERROR_CODE = 403;
    private static final int FILENOTFOUND_ERROR_CODE = 404;
    private static final long serialVersionUID = 8517971627214171348L;
    private static final String pathSeparator = File.separator;
    private static final String USER_HOME = "user.home";
    private static final String CURRENT_DIRECTORY = ".";
    private static final String WINDOWS_OS = "Windows";
    /**
     * Static, so it is shared by every instance; getConfigFilePath sets it, and readManagedSystems
     * and saveConfigFile both build the config file path from it.
     */
    private static String configFileDirectory;
    private static final String ENCRYPTION_ERROR_MSG = "OnCommand System Manager cannot "
            + "encrypt the credentials because the file SystemManager.ks is corrupted. "
            + " To log in, stop the current session of OnCommand System Manager and "
            + "delete the file SystemManager.ks. "
            + " However, this operation will result in the loss of previously saved credentials.";
    private static final String ENCRYPTION_PASSWORD_ERROR_MSG = "OnCommand System Manager cannot "
            + "access SystemManager.ks file because authentication for file failed."
            + "This may happen if the keystore file was created using a different username";
    private static final String FILE_CREATION_FAIL_ERROR_MSG = "OnCommand System Manager could create the necessary "
            + "config files in the users home directory due to lack of write permission.";
    private static final String FILENOTFOUND_ERROR_MSG = "OnCommand System Manager could not find "
            + "the config file in the User Home Directory. Please check if all the necessary permissions to access and "
            + "write into the Home Directory are provided.";
    
    private static final String configFileName = "SystemManager.config";
    private static final int READ_BUFFER_SIZE = 1024;
    private static final String emptyString = "";
    /**
     * The message of a failed keystore load is checked for this text, so a wrong password is told
     * apart from other load failures.
     */
    private static final String INCORRECT_PASSWORD_ERROR_STRING = "Keystore was tampered with, or password was incorrect";

    /**
     * In server mode the file lives in the process working directory. Otherwise it lives under the
     * user home, so "/home/u" becomes "/home/u" + separator + "NetApp" + separator +
     * "SystemManager".
     */
    private void getConfigFilePath() {

        if (isServerMode()) {

            configFileDirectory = ".";

        } else {

            configFileDirectory = System.getProperty(USER_HOME) + pathSeparator
                    + "NetApp" + pathSeparator + "SystemManager";
        }
    }

    /**
     * Resolves the config directory once at startup, so it is already set when doPost runs.
     */
    public void init() throws ServletException {

        super.init();
        getConfigFilePath();
    }

    /**
     * A missing "operation" parameter makes operation.equals throw NullPointerException, which the
     * last catch answers with 500. An operation that matches neither constant writes an empty
     * body.
     */
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
            throws IOException {

        try {

            String operation = req.getParameter("operation");
            String outputData = "";
            if (operation.equals(PersistenceConstants.PersistenceOperation.READ_MANAGED_SYSTEMS.toString())) {

                outputData = readManagedSystems();
                // The wrapped result must contain a configuration-data element; when the file is
                // missing, readManagedSystems supplies an empty one, so that case passes this
                // check.
                if (!isConfigFileValid(outputData.getBytes())) {
                    resp.sendError(INVALIDXML_ERROR_CODE, "Invalid XML format");
                    return;
                }

            } else if (operation.equals(PersistenceConstants.PersistenceOperation.WRITE_MANAGED_SYSTEMS.toString())) {

                ServletInputStream stream = req.getInputStream();
                int length = req.getContentLength();
                byte bData[] = Utilities.readContentFromInputStream(stream, length);

                // An invalid payload is rejected before the file is touched, and the SAXException
                // handler below reports it as 500 with this message.
                if (!isConfigFileValid(bData)) {
                    throw new SAXException(
                            "Unable to persist the Configuration file payload. As it is in invalid xml format");

                }

                // Decoded with the platform default charset.
                String payload = new String(bData);

                writeManagedSystems(payload);

            }

            // After a write, outputData is still empty, so a successful write returns an empty
            // body.
            resp.getWriter().write(outputData);

        } catch (AuthenticationException ex) {
            /* If password retrieval fails */
            resp.sendError(PASSWORD_FAIL_ERROR_CODE, ENCRYPTION_PASSWORD_ERROR_MSG);
        } catch (EncryptionException ex) {
            /* If encryption of the password fails */
            resp.sendError(ENCRYPTION_ERROR_CODE, ENCRYPTION_ERROR_MSG);
        } catch (SecurityException ex) {
            /* If file creation in user home directory fails */
            resp.sendError(FILECREATIONFAIL_ERROR_CODE, FILE_CREATION_FAIL_ERROR_MSG);
        } catch (SAXException ex) {
            // Only the payload check above throws SAXException in this block, because
            // isConfigFileValid catches its own parser errors.
            SMLogger.logMessage("Exception in PersistenceServlet: Payload is in invalid xml format");
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        } catch (FileNotFoundException ex) {
            SMLogger.logMessage("Exception in PersistenceServlet : Config File Not Found");
            resp.sendError(FILENOTFOUND_ERROR_CODE, FILENOTFOUND_ERROR_MSG);
        } catch (Exception ex) {
            SMLogger.logMessage("Exception in PersistenceServlet" + ex);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(ex));
        }
    }

    /**
     * In server mode, writes to the shared file are serialized on the lock from the base class, so
     * two requests cannot interleave their saves. Reads take no lock.
     */
    private void writeManagedSystems(final String payLoad) throws EncryptionException,
            AuthenticationException, SecurityException {

        if (isServerMode()) {

            synchronized (getServerLock()) {

                saveConfigFile(payLoad);
            }

        } else {

            saveConfigFile(payLoad);
        }

    }

    /**
     * Returns true only when the bytes parse as XML and contain at least one configuration-data
     * element at any depth. A parse or I/O failure gives false rather than an exception.
     */
    private boolean isConfigFileValid(final byte[] payLoad) {
        Node resultElem = null;
        try {
            DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
            // Keep external entities and DTDs from being resolved
            docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuildFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuildFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = docBuildFactory.newDocumentBuilder();
            InputStream inputStream = new ByteArrayInputStream(payLoad);
            Document document = documentBuilder.parse(inputStream);

            // item(0) returns null for an empty list, so a well-formed document that lacks the
            // element gives false.
            NodeList list = document.getElementsByTagName("configuration-data");
            // As there can be only one configuration-data tag
            resultElem = list.item(0);
            return resultElem != null;
        } catch (IOException | ParserConfigurationException | SAXException e) {
            return false;
        }
    }

    /**
     * Plain text search for the first start tag and the first end tag; for example, ("<p>ab</p>",
     * "p") gives "ab". When either tag is missing it returns an empty string, unlike
     * Utilities.readInnerXml, and that empty string is what ends the loop in
     * encryptDecryptElement.
     */
    private String readInnerXml(final String xmlData, final String element) {

        String startTag = getStartTag(element);
        String endTag = getEndTag(element);
        int startTagIndex = xmlData.indexOf(startTag);
        int endTagIndex = xmlData.indexOf(endTag);

        if (startTagIndex != -1 && endTagIndex != -1) {

            return xmlData.substring(startTagIndex + startTag.length(), endTagIndex);
        }

        return emptyString;
    }

    /**
     * Replaces the first whole element, tags included, with its self-closing form; for example,
     * "<s><password>x</password></s>" becomes "<s><password/></s>". If either tag is missing, the
     * input comes back unchanged.
     */
    private String removeInnerXml(final String xmlData, final String element,
            final String newInnerXml, final String parentElement) {

        String startTag = getStartTag(element);
        String endTag = getEndTag(element);
        int startTagIndex = xmlData.indexOf(startTag);
        int endTagIndex = xmlData.indexOf(endTag);

        if (startTagIndex != -1 && endTagIndex != -1) {

            return xmlData.substring(0, startTagIndex) + getEmptyElement(element)
                    + xmlData.substring(endTagIndex + endTag.length());

        }

        return xmlData;
    }

    /**
     * When both tags are found, only the text between them is replaced. When neither is found, the
     * element is created just before the first closing tag of the parent; for example,
     * ("<c><u/></c>", "u", "v", "c") gives "<c><u>v</u></c>".
     */
    private String replaceInnerXml(String xmlData, final String element,
            final String newInnerXml, final String parentElement) {

        String startTag = getStartTag(element);
        String endTag = getEndTag(element);
        int startTagIndex = xmlData.indexOf(startTag);
        int endTagIndex = xmlData.indexOf(endTag);

        if (startTagIndex != -1 && endTagIndex != -1) {

            return xmlData.substring(0, startTagIndex + startTag.length()) + newInnerXml
                    + xmlData.substring(endTagIndex);

        } else if (startTagIndex == -1 && endTagIndex == -1) {

            String emptyTag = getEmptyElement(element);

            Integer indexEmptyTag = null;

            // The self-closing form is dropped first so the file does not end up with both "<u/>"
            // and a full "<u>" element.
            if ((indexEmptyTag = xmlData.indexOf(emptyTag)) != -1) {
                // Remove empty element if present in config file
                xmlData = xmlData.substring(0, indexEmptyTag)
                        + xmlData.substring(indexEmptyTag + emptyTag.length());
            }

            // Element to be edited not found, insert it
            String parentEndTag = getEndTag(parentElement);
            // If the parent closing tag is absent, this index is -1 and the substring below
            // throws; saveConfigFile turns that into a SecurityException.
            int parentEndTagIndex = xmlData.indexOf(parentEndTag);

            return xmlData.substring(0, parentEndTagIndex) + startTag + newInnerXml + endTag
                    + xmlData.substring(parentEndTagIndex);
        }

        // Reached when only one of the two tags is present; saveConfigFile then takes this empty
        // string as the whole payload.
        return "";
    }

    /**
     * Reads the whole config file, decrypts its credentials and wraps it, giving
     * "<result><status>passed</status>" + content + "</result>". A missing file yields the same
     * wrapper around an empty configuration-data element, and any other failure returns null.
     */
    private String readManagedSystems() throws IOException, EncryptionException,
            AuthenticationException {

        BufferedReader reader = null;

        try {

            File file = new File(configFileDirectory + pathSeparator + configFileName);
            FileReader fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            StringBuffer output = new StringBuffer();
            int noOfCharsRead = 0;

            do {

                // Each pass appends the whole 1024-char buffer, so slots the read left unfilled go
                // in as zero characters. The trim below removes those that sit at the end of the
                // text.
                char[] charBuffer = new char[READ_BUFFER_SIZE];

                noOfCharsRead = reader.read(charBuffer);
                output.append(charBuffer);

            } while (noOfCharsRead != -1);

            String outputString = output.toString().trim();
            String successTag = convertKeyValueToXML("status", "passed");
            // Decryption runs over the whole file text, so a password or user-name element
            // anywhere in it is processed, not only those under managed-storage-systems.
            outputString = decryptCreds(outputString);
            return convertKeyValueToXML("result", (successTag + outputString));

        } catch (AuthenticationException ex) {
            // The original exception is wrapped as the cause; doPost matches on type alone, so the
            // 401 and 408 mappings still apply.
            throw new AuthenticationException(ex);
        } catch (EncryptionException ex) {
            throw new EncryptionException(ex);
        } catch (FileNotFoundException caught) {
            String successTag = convertKeyValueToXML("status", "passed");
            return convertKeyValueToXML(
                    "result",
                    (successTag + convertKeyValueToXML(
                            "configuration-data",
                            emptyString)));
        } catch (Exception caught) {
            return null;
        } finally {
            // Closing the BufferedReader also closes the FileReader under it.
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Creates the directory and file if needed, then pulls out the user-preference and
     * managed-storage-systems sections, encrypts credentials only within the latter, puts both
     * sections back into configuration-data and overwrites the file. If a section is missing,
     * readInnerXml gives "" and replaceInnerXml inserts an empty element, so both sections are
     * always present in the saved file.
     */
    private void saveConfigFile(String payLoad) throws EncryptionException,
            AuthenticationException {

        PrintStream out = null;
        try {
            // The mkdirs result is not checked; if the directory cannot be made, opening the
            // output stream throws and the last catch turns that into a SecurityException, which
            // doPost answers with 403.
            new File(configFileDirectory).mkdirs();
            File file = new File(configFileDirectory + pathSeparator + configFileName);

            if (!file.exists()) {
                file.createNewFile();
            }

            String userPreferenceData = readInnerXml(payLoad, "user-preference");
            String newManagedSystems = readInnerXml(payLoad, "managed-storage-systems");
            // Only this section is encrypted; the rest of the payload is written as plain text.
            newManagedSystems = encryptCreds(newManagedSystems);
            payLoad = replaceInnerXml(payLoad, "managed-storage-systems", newManagedSystems,
                    "configuration-data");
            payLoad = replaceInnerXml(payLoad, "user-preference", userPreferenceData,
                    "configuration-data");
            FileOutputStream outputStream = new FileOutputStream(file);
            // The stream flushes automatically, and print encodes with the platform default
            // charset.
            out = new PrintStream(outputStream, true);
            out.print(payLoad.trim());

            out.close();

        } catch (AuthenticationException ex) {
            throw new AuthenticationException(ex);
        } catch (EncryptionException ex) {
            throw new EncryptionException(ex);
        } catch (SecurityException ex) {
            throw new SecurityException(ex);
        } catch (Exception e) {
            SMLogger.logMessage("Error while writing to the configuration file" + e);
            // Any other failure, such as I/O or a bad string index, becomes a SecurityException,
            // which doPost answers with 403.
            throw new SecurityException(e);

        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Passwords are encrypted first, then user names. Each encryptDecryptElement call builds its
     * own EncryptDecrypt, so the keystore is loaded, or created, once for each pass.
     */
    private String encryptCreds(String managedSystems) throws EncryptionException,
            AuthenticationException {

        managedSystems = encryptDecryptElement(managedSystems,
                "password",
                "storage-system", true);

        return encryptDecryptElement(managedSystems,
                "user-name",
                "storage-system", true);
    }

    private String decryptCreds(String managedSystems) throws EncryptionException,
            AuthenticationException {

        managedSystems = encryptDecryptElement(managedSystems,
                "password",
                "storage-system", false);

        return encryptDecryptElement(managedSystems,
                "user-name",
                "storage-system", false);
    }

    /**
     * Walks the string one element at a time. It reads the first non-empty element, transforms its
     * value, rewrites it in place, then moves everything up to and including that element's
     * closing form into the buffer and carries on with the rest. For example,
     * "<s><password>a</password></s><s><password>b</password></s>" first moves
     * "<s><password>HEX</password>" into the buffer, and the next pass handles "b". An empty
     * element stops the loop, so any later occurrences are left as they are.
     */
    private String encryptDecryptElement(String xmlString, final String element,
            final String parentElement, final boolean encrypt) throws EncryptionException,
            AuthenticationException {

        EncryptDecrypt encryptor = new EncryptDecrypt();
        encryptor.initializeEngine();

        String endTag = getEndTag(element);
        String valueBefore, valueAfter;
        StringBuffer processedStringBuffer = new StringBuffer();

        for (valueBefore = readInnerXml(xmlString, element); valueBefore != null
                && !valueBefore.isEmpty(); valueBefore = readInnerXml(xmlString, element)) {

            valueAfter = (encrypt) ? encryptor.encryptString(valueBefore) : encryptor
                    .decryptString(valueBefore);

            // A null result, or the literal text "null" on decryption, drops the value and leaves
            // "<password/>" or "<user-name/>". A credential that cannot be decrypted is therefore
            // left out of what the client receives.
            if (valueAfter == null || (valueAfter.equals("null") && !encrypt)) {

                xmlString = removeInnerXml(xmlString, element, valueAfter, parentElement);
                endTag = getEmptyElement(element);
            } else {

                xmlString = replaceInnerXml(xmlString, element, valueAfter, parentElement);
                endTag = getEndTag(element);
            }

            // Only text after earlier splits remains, so this match marks the end of the element
            // just handled, either its closing tag or its self-closing form.
            int endTagIndex = xmlString.indexOf(endTag);

            processedStringBuffer.append(xmlString.subSequence(0, endTagIndex + endTag.length()));
            xmlString = xmlString.substring(endTagIndex + endTag.length());
        }
        // Append remaining string to the processed string
        processedStringBuffer.append(xmlString);
        return processedStringBuffer.toString();
    }

    private String getStartTag(final String key) {

        return "<" + key + ">";
    }

    private String getEndTag(final String key) {

        return "</" + key + ">";
    }

    /**
     * Marks a dropped credential; for example, "password" gives "<password/>".
     */
    private String getEmptyElement(final String key) {

        return "<" + key + "/>";
    }

    /**
     * Does no escaping; for example, ("status", "passed") gives "<status>passed</status>".
     */
    private String convertKeyValueToXML(final String key, final String value) {

        return getStartTag(key) + value + getEndTag(key);
    }

    /**
     * doPost catches this type to answer with 408; it only wraps a cause.
     */
    private class EncryptionException extends Exception

    {

        public EncryptionException(final Throwable cause) {

            super(cause);
        }
    }

    /**
     * doPost catches this type to answer with 401, the keystore password failure.
     */
    private class AuthenticationException extends Exception

    {
        public AuthenticationException(final Throwable cause) {

            super(cause);
        }
    }

    /**
     * Encrypts with AES/CBC/PKCS5Padding using a fresh 16-byte IV each time, and writes the result
     * as lowercase hex of the IV followed by the ciphertext, the same layout decryptString splits.
     * initializeEngine must be called first; until it succeeds, both methods return null.
     */
    private class EncryptDecrypt

    {
        private final String ALGORITHM = "AES";

        private final String MODE = "CBC";

        private final String PADDING = "PKCS5Padding";

        private final String transformation;

        private Cipher cipher;

        private final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

        private SecureRandom secureRandom;

        private Key key;

        private final String KEY_STORE_TYPE = "jceks";

        private final int KEY_LENGTH_BYTES = 16;

        private final int IV_LENGTH_BYTES = 16;

        /**
         * The user name and home come from system properties and feed both the keystore path and
         * its passwords, so a different OS user or home directory gives different passwords for
         * the same file.
         */
        private final String userName;

        private final String userHome;

        private final String VENDOR_NAME = "NetApp";

        private final String keyStorePath;

        private boolean isEngineInitialized;

        public EncryptDecrypt() {
            transformation = String.format("%1$s/%2$s/%3$s", ALGORITHM, MODE, PADDING);
            userName = System.getProperty("user.name");
            userHome = System.getProperty("user.home");
            cipher = null;
            secureRandom = null;
            key = null;
            // With userHome "/home/u" and separator "/", this gives "/home/u/" + VENDOR_NAME +
            // "/SystemManager/SystemManager.ks".
            keyStorePath = String.format("%1$s%2$s%3$s%2$sSystemManager%2$sSystemManager.ks",
                    userHome, File.separator, VENDOR_NAME);
            isEngineInitialized = false;
        }

        /**
         * An ASCII name such as "bob" is kept as it is; any other name is replaced by the Base64
         * of its default-charset bytes before use as a key entry password.
         */
        private String toAscii(final String data) {

            return isAscii(data) ? data : Base64Utils.toBase64(data.getBytes());
        }

        private boolean isAscii(final String data) {

            for (char character : data.toCharArray()) {

                if (character >= 128) {
                    return false;
                }
            }

            return true;
        }

        /**
         * The flag is set only when all three steps succeed. Keystore password and encryption
         * errors propagate, but any other exception, such as an unavailable algorithm, is caught
         * here and leaves the engine uninitialized, so encryptString and decryptString return
         * null.
         */
        public void initializeEngine() throws EncryptionException, AuthenticationException {

            try {

                /* Initialize an 'SHA1PRNG' algorithm for secure random number generation */
                secureRandom = SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);

                /* Retrieve a key from keystore file or generate a new one */
                retrieveKeyFromStore();

                /* Initialize the 'Cipher' instance */
                cipher = Cipher.getInstance(transformation);

                isEngineInitialized = true;

            } catch (AuthenticationException ex) {

                throw new AuthenticationException(ex);

            } catch (EncryptionException ex) {

                throw new EncryptionException(ex);

            } catch (Exception ex) {

            }
        }

        /**
         * Loads the keystore with the password userName + VENDOR_NAME + userHome; a null stream,
         * when no file exists, makes load start an empty store. On Windows a failed load is tried
         * again with the user name in lower case in both passwords, and new stores there are
         * created with the lower-case form. An existing file yields the key stored under the
         * alias; otherwise a new 128-bit AES key is generated, stored and saved.
         */
        private void retrieveKeyFromStore() throws EncryptionException, AuthenticationException {

            try {

                /* Create a new key store */
                KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
                File keyStoreFile = new File(keyStorePath);
                String OS = System.getProperty("os.name");
                boolean windows = OS.startsWith(WINDOWS_OS);
                char[] keyStorePassword = (userName + VENDOR_NAME + userHome).toCharArray();
                char[] keyEntryPassword = toAscii(userName).toCharArray();
                char[] keyStorePasswordForCreate = ((windows) ? (userName.toLowerCase()
                        + VENDOR_NAME + userHome).toCharArray() : (userName + VENDOR_NAME + userHome)
                        .toCharArray());

                char[] keyEntryPasswordForCreate = ((windows) ? toAscii(userName.toLowerCase())
                        .toCharArray() : toAscii(userName).toCharArray());

                String keyAlias = "SystemManagerKey";
                FileInputStream inputStream = null;

                /* Check for key file */
                boolean doesKeyFileExist = keyStoreFile.exists();

                if (doesKeyFileExist) {

                    inputStream = new FileInputStream(keyStoreFile);

                }

                try {

                    /* Load contents from the key file */
                    keyStore.load(inputStream, keyStorePassword);

                } catch (Throwable e) {
                    if (windows == false) {
                        // Off Windows, a message holding the incorrect-password text becomes
                        // AuthenticationException (401); any other load failure reaches the outer
                        // catch as EncryptionException (408). A null message throws
                        // NullPointerException here, which also ends as EncryptionException.
                        if (e.getMessage().contains(INCORRECT_PASSWORD_ERROR_STRING)) {
                            throw new AuthenticationException(e);
                        }
                        throw new Exception(e);

                    } else {
                        // The first load may already have read part of the stream, so it is
                        // reopened before the retry.
                        if (doesKeyFileExist) {
                            inputStream.close();
                            inputStream = new FileInputStream(keyStoreFile);
                        }
                        keyStorePassword = (userName.toLowerCase() + VENDOR_NAME + userHome)
                                .toCharArray();
                        keyEntryPassword = toAscii(userName.toLowerCase()).toCharArray();

                        try {
                            keyStore.load(inputStream, keyStorePassword);
                        } catch (Throwable ex) {
                            if (ex.getMessage().contains(INCORRECT_PASSWORD_ERROR_STRING)) {
                                throw new AuthenticationException(ex);
                            }
                            throw new Exception(ex);
                        }
                    }
                }

                // If the Windows retry ran, keyEntryPassword now holds the lower-case form,
                // matching how the entry was created.
                if (doesKeyFileExist) {

                    /* Retrieve the key */
                    key = keyStore.getKey(keyAlias, keyEntryPassword);
                    inputStream.close();

                } else {

                    /* Generate a new key */
                    KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
                    // 16 bytes times 8 gives a 128-bit key.
                    keyGenerator.init(KEY_LENGTH_BYTES * 8);
                    Key secretKey = keyGenerator.generateKey();

                    keyStore.setKeyEntry(keyAlias, secretKey, keyEntryPasswordForCreate, null);

                    /* Save the key in key file */
                    FileOutputStream outputStream = new FileOutputStream(keyStoreFile);
                    // Saved with the creation password, which on Windows uses the lower-case user
                    // name, so later loads on Windows succeed on the retry path.
                    keyStore.store(outputStream, keyStorePasswordForCreate);
                    outputStream.close();
                    key = secretKey;
                }

            } catch (AuthenticationException ex) {

                // The key is cleared so no key from an earlier call stays after a failed
                // retrieval.
                SMLogger.logMessage("Incorrect Password" + ex);
                key = null;
                throw new AuthenticationException(ex);

            } catch (Exception ex) {

                SMLogger.logMessage("Error while reading the keystore file" + ex);
                key = null;
                throw new EncryptionException(ex);
            }
        }

        /**
         * Returns null for null text or an engine that is not initialized, and throws
         * EncryptionException if the cipher fails. Because the IV is random, the same plain text
         * gives different output each time. With PKCS5 padding a 5-byte password becomes 16 bytes
         * of ciphertext, so the output is 2 × (16 + 16) = 64 hex characters.
         */
        public String encryptString(final String plainText) throws EncryptionException {

            if (plainText == null) {

                SMLogger.logMessage("Error while encrypting the credentials: Invalid plain text");
                return null;
            }

            if (!isEngineInitialized) {

                SMLogger.logMessage("Error while encrypting the credentials: "
                        + "Encryption engine not initialized");
                return null;
            }

            try {

                byte[] ivData = new byte[IV_LENGTH_BYTES];
                secureRandom.nextBytes(ivData);
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivData));
                byte[] bPlainText = plainText.getBytes();
                byte[] encryptedData = cipher.doFinal(bPlainText);
                StringBuilder encryptedString = new StringBuilder();
                int index = 0;

                for (index = 0; index < ivData.length; index++) {

                    // %x prints a byte without sign, so -1 gives "ff", but values below 0x10 print
                    // one digit; the added "0" keeps each byte at two characters, so 0x0a gives
                    // "0a".
                    if ((ivData[index] & 0xFF) < 0x10) {

                        encryptedString.append("0");
                    }

                    encryptedString.append(String.format("%x", ivData[index]));
                }

                for (index = 0; index < encryptedData.length; index++) {

                    if ((encryptedData[index] & 0xFF) < 0x10) {

                        encryptedString.append("0");
                    }

                    encryptedString.append(String.format("%x", encryptedData[index]));
                }

                return encryptedString.toString();

            } catch (Exception ex) {

                SMLogger.logMessage("Error while encrypting the credentials" + ex);
                throw new EncryptionException(ex);
            }
        }

        /**
         * Expects an even-length hex string of at least 32 characters: the first 32 are the IV and
         * the rest is ciphertext. Every failure, including bad hex or a wrong key that makes
         * doFinal throw, is logged and gives null rather than an exception.
         */
        public String decryptString(final String encryptedText) {

            if (isEngineInitialized && encryptedText != null) {

                int encryptedTextLength = encryptedText.length();

                if (encryptedTextLength % 2 != 0) {

                    SMLogger
                            .logMessage("Error while decrypting the credentials: "
                                    + "Invalid cipher text length");
                    return null;
                }

                try {

                    int actualDataLength = encryptedTextLength / 2;

                    // For example, 30 characters give 15 bytes, fewer than the 16 the IV needs, so
                    // null is returned.
                    if (actualDataLength < IV_LENGTH_BYTES) {

                        SMLogger.logMessage("Error while decrypting the credentials: "
                                + "Invalid cipher text length");
                        return null;
                    }

                    byte[] ivData = new byte[IV_LENGTH_BYTES];
                    byte[] bEncryptedData = new byte[actualDataLength - IV_LENGTH_BYTES];
                    int index = 0;

                    for (index = 0; index < IV_LENGTH_BYTES; index++) {

                        // Integer.decode("0xff") gives 255, and byteValue turns it into -1,
                        // undoing the unsigned hex form used by encryptString.
                        ivData[index] = Integer.decode(
                                "0x" + encryptedText.substring(index * 2, (index * 2) + 2))
                                .byteValue();
                    }

                    for (index = IV_LENGTH_BYTES; index < actualDataLength; index++) {

                        bEncryptedData[index - IV_LENGTH_BYTES] = Integer.decode(
                                "0x" + encryptedText.substring(index * 2, (index * 2) + 2))
                                .byteValue();
                    }

                    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivData));
                    byte[] plainData = cipher.doFinal(bEncryptedData);

                    // Decoded with the platform default charset, the same one encryptString used
                    // to get the plain-text bytes.
                    return new String(plainData);

                } catch (Exception ex) {

                    SMLogger.logMessage("Error while decrypting the credentials" + ex);

                    return null;
                }

            } else {

                SMLogger.logMessage("Error while decrypting the credentials: Invalid cipher text");
                return null;
            }
        }
    }
}
