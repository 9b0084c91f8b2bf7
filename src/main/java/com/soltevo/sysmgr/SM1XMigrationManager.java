/*
 * Reads a 1.x user.config XML file under the user's home folder and rewrites its storage-system
 * entries as a managed-storage-systems XML fragment. getSystemsConfigFrom1X walks three folder
 * levels and uses getLatestDirectory at the two middle levels to pick the most recently modified
 * directory. It then parses the first matching config file and copies a fixed set of child
 * elements for each system. Any missing folder, empty listing or parse failure returns null
 * instead of a fragment, so callers must treat null as nothing to migrate. All members are static
 * and no state is kept between calls.
 */
package com.soltevo.sysmgr;

import java.io.File;
import java.io.FilenameFilter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SM1XMigrationManager {

	/**
	 * Appended to the home path as one piece, so its separators stay backslashes whatever
	 * fileSeparator is passed in.
	 */
	private static final String SM1X_CONFIG_FILE_DIR_PREFIX1 = "Local Settings\\Application Data\\Microsoft_Corporation"; //$NON-NLS-1$
	private static final String SM1X_CONFIG_FILE_DIR_PREFIX2 = "_NsmSnapIn"; //$NON-NLS-1$
	private static final String SM1X_CONFIG_FILE_NAME = "user.config"; //$NON-NLS-1$

	private static final String MANAGED_STORAGE_SYSTEM = "managed-storage-systems"; //$NON-NLS-1$
	private static final String STORAGE_SYSTEM = "storage-system"; //$NON-NLS-1$
	private static final String IP_ADDRESS = "ip-address"; //$NON-NLS-1$
	private static final String SYSTEM_NAME = "system-name"; //$NON-NLS-1$
	private static final String SNMP_VERSION = "snmp-version"; //$NON-NLS-1$
	private static final String SNMP_VERSION_VALUE = "1"; //$NON-NLS-1$
	private static final String SNMP_COMMUNITY = "snmp-community"; //$NON-NLS-1$
	private static final String SYSTEM_TYPE = "type"; //$NON-NLS-1$
	private static final String STORAGE_CONTROLLER = "Storage Controller"; //$NON-NLS-1$
	private static final String HA_PAIR = "HA Pair"; //$NON-NLS-1$
	private static final String PRODUCT_ID = "product-id"; //$NON-NLS-1$
	private static final String SYSTEM_ID = "system-id"; //$NON-NLS-1$
	private static final String CMODE_SYSTEM = "c-mode-system"; //$NON-NLS-1$
	private static final String CMODE_SYSTEM_VALUE = "false"; //$NON-NLS-1$
	private static final String PARTNER_SYSTEM_NAME = "partner-system-name"; //$NON-NLS-1$
	private static final String PARTNER_IP = "partner-ip"; //$NON-NLS-1$

	/**
	 * Returns the fragment, or null when any step fails. For example, a config with two
	 * storage-system elements yields one managed-storage-systems element holding two
	 * storage-system elements, each ending with snmp-version 1 and c-mode-system false.
	 */
	public static String getSystemsConfigFrom1X(final String userHome, String fileSeparator){
		String sm1XRootFolderPath = userHome + fileSeparator + SM1X_CONFIG_FILE_DIR_PREFIX1;
		File sm1XRootFolder = new File(sm1XRootFolderPath);
		if (sm1XRootFolder.exists() && sm1XRootFolder.isDirectory()) {
			//Find the folder that contains the user.config file.
			File[] subFolderList = sm1XRootFolder.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					// A prefix match, so any folder whose name starts with the suffix text
					// qualifies, whatever follows it.
					return name.startsWith(SM1X_CONFIG_FILE_DIR_PREFIX2);
				}
			});

			if (subFolderList == null || subFolderList.length == 0) {
				return null;
			}

			// Several matching folders can exist; the one with the newest modification time wins,
			// and the same rule picks the folder one level below it.
			File latestDirectory = getLatestDirectory(subFolderList);
			if (latestDirectory == null) {
				return null;
			}
			File[] ver2subFolderList = latestDirectory.listFiles();
			if (ver2subFolderList == null || ver2subFolderList.length == 0) {
				return null;
			}

			latestDirectory = getLatestDirectory(ver2subFolderList);
			if (latestDirectory == null) {
				return null;
			}

			File[] ver3subFolderList = latestDirectory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.equals(SM1X_CONFIG_FILE_NAME);
				}
			});

			if (ver3subFolderList == null || ver3subFolderList.length == 0) {
				return null;
			}

			//Now we have reached to the xml file that contains the 1.x data.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			Document doc = null;
			try {
				//Keep external entities and DTDs out of the parsed document.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
				dbFactory.setExpandEntityReferences(false);
				// Only the first listed user.config is parsed; any parser error, including an
				// unreadable file, ends the migration with null.
				doc = dbFactory.newDocumentBuilder().parse(ver3subFolderList[0]);
			} catch (Exception e) {
				return null;

			}

			if (doc == null) {
				return null;
			}

			NodeList storageSystemNodeList = doc.getElementsByTagName(STORAGE_SYSTEM);
			if (storageSystemNodeList == null) {
				return null;
			}

			StringBuilder sysMngrUserConfigXml = new StringBuilder();

			sysMngrUserConfigXml.append(Utilities.getStartTagForElement(MANAGED_STORAGE_SYSTEM));
			StringBuilder strBldrForStorageSystem = null;
			for (int ss = 0; ss < storageSystemNodeList.getLength(); ss++) {
				Node fstNode = storageSystemNodeList.item(ss);
				NodeList childNodes = fstNode.getChildNodes();
				if (childNodes != null) {
					strBldrForStorageSystem = new StringBuilder();
					strBldrForStorageSystem.append(Utilities.getStartTagForElement(STORAGE_SYSTEM));
					// Children are matched by node name; unlisted elements and text nodes between
					// elements are skipped, so output order follows input order.
					for (int cn = 0; cn < childNodes.getLength(); cn++) {
						Node childNode = childNodes.item(cn);
						String elementName = childNode.getNodeName();
						String elementValue = childNode.getTextContent();
						if (elementName.equals(SYSTEM_NAME)) {
							strBldrForStorageSystem.append(Utilities.getElement(SYSTEM_NAME, elementValue));
						} else if (elementName.equals(PRODUCT_ID)) {
							// product-id is written out under the name system-id.
							strBldrForStorageSystem.append(Utilities.getElement(SYSTEM_ID, elementValue));
						} else if (elementName.equals(IP_ADDRESS)) {
							strBldrForStorageSystem.append(Utilities.getElement(IP_ADDRESS, elementValue));
						} else if (elementName.equals(SNMP_COMMUNITY)) {
							strBldrForStorageSystem.append(Utilities.getElement(SNMP_COMMUNITY, elementValue));
						} else if (elementName.equals(PARTNER_SYSTEM_NAME)) {
							// An empty or missing partner name gives type Storage Controller and
							// any other value gives HA Pair; in both cases the same value is also
							// written into partner-ip.
							if (Utilities.isNullOrEmptyString(elementValue)) {
								strBldrForStorageSystem.append(Utilities.getElement(SYSTEM_TYPE, STORAGE_CONTROLLER));
							} else {
								strBldrForStorageSystem.append(Utilities.getElement(SYSTEM_TYPE, HA_PAIR));
							}
							strBldrForStorageSystem.append(Utilities.getElement(PARTNER_IP, elementValue));

						}
					}

					//for smv2
					strBldrForStorageSystem.append(Utilities.getElement(SNMP_VERSION, SNMP_VERSION_VALUE));
					// Added to every system regardless of its input, after all copied children.
					strBldrForStorageSystem.append(Utilities.getElement(CMODE_SYSTEM, CMODE_SYSTEM_VALUE));

					strBldrForStorageSystem.append(Utilities.getEndTagForElement(STORAGE_SYSTEM));
					sysMngrUserConfigXml.append(strBldrForStorageSystem);
				}
			}
			sysMngrUserConfigXml.append(Utilities.getEndTagForElement(MANAGED_STORAGE_SYSTEM));
			return sysMngrUserConfigXml.toString();
		} else {
			return null;
		}
	}

	/**
	 * Returns the directory with the largest lastModified, skipping plain files. On a tie the
	 * earlier entry stays because the comparison is strict, and null means no entry was a
	 * directory.
	 */
	private static File getLatestDirectory(File[] fileList) {
		File latestDirectory = null;
		File file = null;
		for (int i = 0; i < fileList.length; i++) {
			file = fileList[i];
			if (file.isDirectory()) {
				if (latestDirectory == null) {
					latestDirectory = file;
					continue;
				}
				if (file.lastModified() > latestDirectory.lastModified()) {
					latestDirectory = file;
				}
			}
		}
		return latestDirectory;
	}
}
