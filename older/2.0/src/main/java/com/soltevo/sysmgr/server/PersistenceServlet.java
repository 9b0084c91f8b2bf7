/*
 * Keeps the managed storage systems and user preferences as one XML text file in a folder under
 * the user's home, served through POST requests whose body names an operation and, for writes,
 * carries the XML. A read returns the stored text wrapped in result and status elements after
 * decrypting the user-name and password values. A write moves the current file to a backup,
 * encrypts those same values inside managed-storage-systems and writes the new text, putting the
 * backup back on failure. Tags are found by plain string search, and encryption goes through the
 * inner EncryptDecrypt with a key kept in a key store in the same folder.
 */
package com.soltevo.sysmgr.server;

import com.soltevo.sysmgr.shared.persistence.PersistenceConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PersistenceServlet 
	extends HttpServlet
{
	private static final long serialVersionUID = 8517971627214171348L;		
	private static final String pathSeparator = File.separator;
	/**
	 * The config, its backup, the temporary backup and the key store of EncryptDecrypt all live in
	 * this one folder; writeManagedSystems creates it when it is missing.
	 */
	private static final String configFileDirectory = 
		System.getProperty("user.home") + pathSeparator + "NetApp" + pathSeparator + "SystemManager";
	private static final String configFileName = "SystemManager.config";
	/**
	 * Holds the previous version of the config while a write runs; writeManagedSystems renames it
	 * back if the write fails.
	 */
	private static final String backupConfigFileName = "SystemManagerBackup.config";
	/**
	 * Holds the older backup during a write so it can be put back on failure; it is deleted once a
	 * write succeeds.
	 */
	private static final String tmpBackupFile = "SystemManagerBackup.tmp";
	private static final int READ_BUFFER_SIZE = 1024;
	
	private final static String emptyString = "";
	private final Logger logger = Logger.getRootLogger(); 
	
	@Override
	public void init() throws ServletException {
		super.init();
	}
	
	/**
	 * The body is split on "&" and each part on "=", keeping the text after the first "=": for a
	 * body "a=X&b=Y" the operation is X and the payload Y, and the names before "=" are ignored.
	 * The payload is not URL-decoded.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			ServletInputStream stream = req.getInputStream();      
	        int length = req.getContentLength();
	        byte[] bData = Utilities.readContentFromInputStream(stream, length);
	        String[] contentData = new String(bData).split("&");
	        String operation = contentData[0].split("=")[1];
			String payLoad = null;
	        if(contentData.length > 1) {
	        	payLoad = contentData[1].split("=")[1];	
	        }	        
	        
	        // Writes and unknown operations answer with an empty body; only a read puts text in
	        // the response.
	        String outputData = emptyString;
	        if(operation.equals(PersistenceConstants.PersistenceOperation.READ_MANAGED_SYSTEMS.toString())) {
	        	outputData = readManagedSystems();
	        } else if (operation.equals(PersistenceConstants.PersistenceOperation.WRITE_MANAGED_SYSTEMS.toString())) {
	        	writeManagedSystems(payLoad);
	        }
			resp.getWriter().write(outputData);
		} catch(Exception ex) {
			// Any failure, including a first field without "=", which makes the index 1 lookup
			// throw, is logged and handed to Utilities.respondToClientWithError.
			logger.error("Exception in PersistenceServlet", ex);
			Utilities.respondToClientWithError(ex, resp);
		}
	}
	
	/**
	 * Uses the first start tag and the first end tag in the whole text, so with repeated elements
	 * only the first one's content comes back. "<a><b>1</b></a>" with element "b" gives "1"; a
	 * missing tag gives "". Tags must appear exactly as "<b>", with no attributes.
	 */
	private String readInnerXml(String xmlData, String element) {
		String startTag = getStartTag(element);
		String endTag = getEndTag(element);
		int startTagIndex = xmlData.indexOf(startTag);
		int endTagIndex = xmlData.indexOf(endTag);
		if(startTagIndex != -1 && endTagIndex != -1) {
			return xmlData.substring(startTagIndex + startTag.length(), endTagIndex);
		}
		return "";
	}
	
	/**
	 * There are three cases. When both tags exist, the content of the first pair is replaced. When
	 * neither exists, any self-closing form is removed and a full element is added just before the
	 * parent's end tag. When only one exists, the result is "". Example:
	 * "<configuration-data><user-preference/></configuration-data>" with element user-preference,
	 * content "x" and parent configuration-data gives
	 * "<configuration-data><user-preference>x</user-preference></configuration-data>".
	 */
	private String replaceInnerXml(String xmlData, String element, String newInnerXml, String parentElement) {
		String startTag = getStartTag(element);
		String endTag = getEndTag(element);
		int startTagIndex = xmlData.indexOf(startTag);
		int endTagIndex = xmlData.indexOf(endTag);
		if(startTagIndex != -1 && endTagIndex != -1) {
			return  xmlData.substring(0, startTagIndex + startTag.length()) +
			newInnerXml + xmlData.substring(endTagIndex);
		} 
		if(startTagIndex == -1 && endTagIndex == -1) {
			String emptyTag = getEmptyElement(element);
			Integer indexEmptyTag = null;
			if((indexEmptyTag = xmlData.indexOf(emptyTag)) != -1) {
				xmlData = xmlData.substring(0,indexEmptyTag) +  
					xmlData.substring(indexEmptyTag + emptyTag.length());				
			}
			// The parent's end tag must be present, since indexOf returning -1 makes the substring
			// call throw.
			String parentEndTag = getEndTag(parentElement);			
			int parentEndTagIndex = xmlData.indexOf(parentEndTag);
			return xmlData.substring(0,parentEndTagIndex) + 
			startTag + newInnerXml + endTag + xmlData.substring(parentEndTagIndex);
		}
		return "";	
	}
	/**
	 * A missing config file counts as success with an empty configuration-data element, so a first
	 * start shows no systems; any other error returns null.
	 */
	private String readManagedSystems() throws IOException {
		BufferedReader reader = null;
		try {			
			File file = new File(configFileDirectory + pathSeparator + configFileName );
			FileReader fileReader = new FileReader(file);
			reader = new BufferedReader(fileReader);			
			StringBuffer output = new StringBuffer();
			int noOfCharsRead = 0;
			do {
				char[] charBuffer = new char[READ_BUFFER_SIZE];				
				noOfCharsRead = reader.read(charBuffer);
				output.append(charBuffer);
			}
			while (noOfCharsRead != -1);
			String outputString = output.toString().trim();
			String successTag = convertKeyValueToXML("status", "passed"); 
			outputString = decryptCreds(outputString);
			// The reply has the shape <result><status>passed</status> followed by the stored text,
			// then </result>.
			return convertKeyValueToXML("result", successTag + outputString);		
		} 
		catch(FileNotFoundException caught) {
			String successTag = convertKeyValueToXML("status", "passed");
			return convertKeyValueToXML("result", successTag + convertKeyValueToXML("configuration-data", emptyString)); 			
		}
		catch(Exception caught) {
			return null;
		}
		finally {		
			if(reader!=null) {
				reader.close();
			}
		}
	}
	
	/**
	 * The folder and an empty file are made first so backupConfigFile has a file to move; after
	 * that rename the config path is free and FileOutputStream creates the file again.
	 */
	private void writeManagedSystems(String payLoad) throws IOException {
		PrintStream out = null;		
		new File(configFileDirectory).mkdirs();		
		File file = new File(configFileDirectory + pathSeparator + configFileName );		
		try {
			if(!file.exists()) {
				file.createNewFile();
			}
			backupConfigFile(file);
			
			//Split the payload into user-preference and managedsystems.
			String userPreferenceData = readInnerXml(payLoad, "user-preference");
			
			// Both parts are taken out before any change. user-preference is put back with its own
			// content, which also adds an empty element under configuration-data when the payload
			// had none, and it stays plain text.
			String newManagedSystems = readInnerXml(payLoad, "managed-storage-systems");
			newManagedSystems = encryptCreds(newManagedSystems);			
			
			// The replacement hits the first managed-storage-systems element, so its encrypted
			// content takes the place of the plain one.
			payLoad =  replaceInnerXml(payLoad, "managed-storage-systems", newManagedSystems, "configuration-data");   
			payLoad =  replaceInnerXml(payLoad, "user-preference", userPreferenceData, "configuration-data");

			FileOutputStream outputStream = new FileOutputStream(file);
			out = new PrintStream(outputStream, true);			
			out.print(payLoad.trim());
			out.close();
			
			// After a successful write, the older backup kept in the temporary file is no longer
			// needed; the backup just made remains.
			File tmp = new File(configFileDirectory + pathSeparator + tmpBackupFile);			
			if(tmp.exists()) {
				tmp.delete();
			}
			
		} catch (Exception e) {
			// This also runs when encryptDecryptElement throws because a value could not be
			// encrypted. It reverses backupConfigFile: the partial file is dropped, the backup
			// becomes the config again and the temporary file becomes the backup. The cause is
			// rethrown wrapped, so doPost reports it.
			File backup = new File(configFileDirectory + pathSeparator + backupConfigFileName);
			File tmp = new File(configFileDirectory + pathSeparator + tmpBackupFile);
			file.delete();
			backup.renameTo(file);
			tmp.renameTo(backup);
			throw new IOException("Error while writing the configuration file", e);
		}
		finally {
			if(out!=null) {
				out.close();
			}
		}		
	}
	
	private String encryptCreds(String managedSystems) {
		
		managedSystems = encryptDecryptElement(managedSystems, "password", "storage-system", true);
		return encryptDecryptElement(managedSystems, "user-name", "storage-system", true);
		 
	}
	
	private String decryptCreds(String managedSystems) {
		
		managedSystems = encryptDecryptElement(managedSystems, "password", "storage-system", false);
		return encryptDecryptElement(managedSystems, "user-name", "storage-system", false);
	}
	
	/**
	 * Walks the text one occurrence at a time, converting the first non-empty element found.
	 * Everything up to and including that element's end tag moves into the buffer, and the search
	 * repeats on the rest, so each element is converted once although readInnerXml finds only the
	 * first. With two storage-system entries, each password is converted once. parentElement never
	 * takes effect here, since readInnerXml has just found both tags.
	 */
	private String encryptDecryptElement(String xmlString, String element, String parentElement, boolean encrypt) {
		// A new engine per call loads the key store again; on a machine without a store, the first
		// call creates it and later calls read it.
		EncryptDecrypt encryptor = new EncryptDecrypt();
		encryptor.initializeEngine();
		String endTag = getEndTag(element);			
		StringBuffer processedStringBuffer = new StringBuffer();
		String valueBefore = readInnerXml(xmlString, element);
		String valueAfter;
		while (valueBefore != null && valueBefore.isEmpty() == false) {
			valueAfter = encrypt ? encryptor.encryptString(valueBefore) : encryptor.decryptString(valueBefore);
			// Without a key nothing is encrypted, and no credential is written as "null"
			if (encrypt && valueAfter == null) {
				throw new IllegalStateException("The credentials could not be encrypted");
			}
			xmlString = replaceInnerXml(xmlString, element, valueAfter, parentElement);
			int endTagIndex = xmlString.indexOf(endTag);
			// The end tag is found here because the element just replaced keeps it.
			processedStringBuffer.append(xmlString.subSequence(0,endTagIndex + endTag.length()));			
			xmlString = xmlString.substring(endTagIndex + endTag.length());			
			valueBefore = readInnerXml(xmlString, element);
		}		
		processedStringBuffer.append(xmlString);
		return processedStringBuffer.toString();
	}
	
	/**
	 * An existing backup moves to the temporary name first, so the current config can take the
	 * backup name without losing the older copy.
	 */
	private void backupConfigFile(File oldVersion) {
		File backup = new File(configFileDirectory + pathSeparator + backupConfigFileName);
		if(backup.exists()) {
			File tmp = new File(configFileDirectory + pathSeparator + tmpBackupFile);
			backup.renameTo(tmp);
		}
		oldVersion.renameTo(backup);
	}	
	
	private String getStartTag(String key) {
		return "<"+key+">";
	}
	
	private String getEndTag(String key) {
		return "</"+key+">";
	}
	
	private String getEmptyElement(String key) {
		return "<"+key+"/>";
	}
	
	private String convertKeyValueToXML(String key, String value) {
		return getStartTag(key) + value + getEndTag(key);
	}	
	
	/**
	 * The cipher, random source and key stay null until initializeEngine has run; until
	 * isEngineInitialized is set, encryptString and decryptString return null.
	 */
	private class EncryptDecrypt{
		
		private final String ALGORITHM 					= "AES";
		private final String MODE 						= "CBC";
		private final String PADDING 					= "PKCS5Padding";
		private final String transformation;
		private Cipher cipher;
		
		private final String SECURE_RANDOM_ALGORITHM	= "SHA1PRNG";
		private SecureRandom secureRandom;
		
		private Key key;		
		private final String KEY_STORE_TYPE				= "jceks";
		private final int KEY_LENGTH_BYTES 				= 16;
		
		/**
		 * Each encrypted value starts with this many random IV bytes, written as 32 hex chars.
		 */
		private final int IV_LENGTH_BYTES				= 16;
		private final String userName;
		private final String userHome;
		
		private final String VENDOR_NAME				= "NetApp";
		private final String keyStorePath;
		
		private boolean isEngineInitialized;

		public EncryptDecrypt() {
			transformation = String.format("%1$s/%2$s/%3$s", ALGORITHM, MODE, PADDING);
			userName = System.getProperty("user.name");
			userHome = System.getProperty("user.home");
			cipher = null;
			secureRandom = null;
			key = null;
			// The key store file sits in the same folder as the config file, under the user's
			// home.
			keyStorePath = String.format("%1$s%2$s%3$s%2$sSystemManager%2$sSystemManager.ks", userHome, File.separator, VENDOR_NAME);
			isEngineInitialized = false;
		}
		
		/**
		 * Failures here are swallowed and leave isEngineInitialized false, so callers only see
		 * null results. retrieveKeyFromStore handles its own errors, so a key failure still marks
		 * the engine ready with a null key; cipher.init then throws in each call, which also gives
		 * null.
		 */
		public void initializeEngine() {
			try {
				secureRandom = SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
				retrieveKeyFromStore();
				cipher = Cipher.getInstance(transformation);
				isEngineInitialized = true;
			} catch (Exception ex) {
		
			}
		}
		
		/**
		 * With a store file, the key is read under its alias. Without one, an empty store is
		 * started, a new 128-bit AES key is put in it and the file is written. Any error sets key
		 * to null.
		 */
		private void retrieveKeyFromStore() {
			try {
				KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
				File keyStoreFile = new File(keyStorePath);
				char[] keyStorePassword	= (userName + VENDOR_NAME + userHome).toCharArray();
				char[] keyEntryPassword	= userName.toCharArray();
				String keyAlias	= "SystemManagerKey";
				FileInputStream inputStream = null;
				boolean doesKeyFileExist = keyStoreFile.exists();
				if(doesKeyFileExist) {
					inputStream = new FileInputStream(keyStoreFile);
				}
				// load with a null stream starts an empty store, so this one call serves both
				// branches.
				keyStore.load(inputStream, keyStorePassword);
				if(doesKeyFileExist) {
					key = keyStore.getKey(keyAlias, keyEntryPassword);
					inputStream.close();
				}
				else {
					KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
					keyGenerator.init(128);
					Key secretKey	= keyGenerator.generateKey();
					keyStore.setKeyEntry(keyAlias, secretKey, keyEntryPassword, null);
					FileOutputStream outputStream	= new FileOutputStream(keyStoreFile);
					keyStore.store(outputStream, keyStorePassword);
					outputStream.close();					
					key = secretKey;
				}
			} catch (Exception ex) {
				key	= null;
			}		
		}	
		
		/**
		 * A fresh random IV per call makes two encryptions of the same text differ; decryptString
		 * reads the IV back from the front. The output is lowercase hex of the IV, then the
		 * ciphertext. A 5-byte password pads to one 16-byte block, giving 32 + 32 = 64 hex chars.
		 */
		public String encryptString (String plainText) {
			if(isEngineInitialized)	{
				if(plainText	== null)	{
					return null;
				}
				try {
					byte[] ivData	= new byte[IV_LENGTH_BYTES];
					secureRandom.nextBytes(ivData);
					cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivData));
					
					byte[] bPlainText	= plainText.getBytes();
					byte[] encryptedData	= cipher.doFinal(bPlainText);				
					StringBuilder encryptedString	= new StringBuilder();
					int index = 0;
					for (index = 0; index < ivData.length; index++) {
						// "%x" on a byte prints 0x00 to 0x0f as one digit and negative bytes as
						// their unsigned value. The "0" pad keeps every byte at two chars: 0x0a
						// becomes "0a", and -1 becomes "ff".
						if((ivData[index] & 0xff) < 16) {
							encryptedString.append("0");
						}
						encryptedString.append(String.format("%x",	ivData[index]));
					}
					for (index = 0; index < encryptedData.length; index++) {
						if((encryptedData[index] & 0xff) < 16) {
							encryptedString.append("0");
						}
						encryptedString.append(String.format("%x",	encryptedData[index]));
					}
					return encryptedString.toString();
				} catch (Exception ex) {
					return null;
				}			
			} else {
				return null;
			}
		}	
		
		/**
		 * Reverses encryptString. It rejects odd lengths and anything shorter than the 32 hex
		 * chars of the IV, decodes each pair of chars as one byte, then decrypts. A wrong key, bad
		 * hex or bad padding gives null.
		 */
		public String decryptString (String encryptedText) {
			if(isEngineInitialized) {
				if(encryptedText	== null) {
					return null;
				}
				int encryptedTextLength = encryptedText.length();	
				if(encryptedTextLength % 2	!= 0) {	
					return null;				
				}
				try {
					int actualDataLength = encryptedTextLength / 2;
					if(actualDataLength < IV_LENGTH_BYTES) {
						return null;
					}
					byte[] ivData = new byte[IV_LENGTH_BYTES];
					byte[] bEncryptedData = new byte[actualDataLength - IV_LENGTH_BYTES];	
					
					// Decode IV 
					int index = 0;
					for (index = 0; index < IV_LENGTH_BYTES ; index++) {
						// Integer.decode reads "0xff" as 255, and byteValue turns it back into -1,
						// undoing the unsigned print in encryptString.
						ivData[index] = Integer.decode("0x"	+ encryptedText.substring(index * 2, index * 2 + 2)).byteValue();
					}	
					// Decode encrypted data
					for(index = IV_LENGTH_BYTES; index < actualDataLength; index++) {
						bEncryptedData[index - IV_LENGTH_BYTES] = Integer.decode("0x" + encryptedText.substring(index * 2, index * 2 + 2)).byteValue();
					}					
					
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivData));
					byte[] plainData	= cipher.doFinal(bEncryptedData);	
					return new String(plainData);
				} catch (Exception ex) {	
					return null;
				}
			} else {
				return null;			
			}
		}
		
	}
	// END OF CLASS IMPLEMENTATION	
}
