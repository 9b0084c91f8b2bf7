/*
 * Gives the reverse lookup of SNMPAliases, from an OID string to a property name, through one
 * shared map filled when the class loads. It covers only the 17 scalar OIDs ending in .0, so node
 * and logical-interface OIDs have no entry.
 */
package com.soltevo.sysmgr.shared.snmp;

import java.util.HashMap;

public class SNMPOids extends HashMap<String, String> {

	private static final long serialVersionUID = 8061020819825004545L;

	private static SNMPOids snmpOIDDictionary;
	static {
		snmpOIDDictionary = new SNMPOids();
	}

	/**
	 * The constructor is public, so each new SNMPOids fills its own full copy. toPropertyString
	 * still reads only the static instance.
	 */
	public SNMPOids() {
		this.put("1.3.6.1.2.1.1.5.0", "system-name");
		this.put("1.3.6.1.4.1.789.1.1.5.0", "product-model");
		this.put("1.3.6.1.4.1.789.1.1.2.0", "product-version");
		this.put("1.3.6.1.4.1.789.1.1.9.0", "product-serial-number");
		this.put("1.3.6.1.4.1.789.1.1.3.0", "product-id");
		this.put("1.3.6.1.4.1.789.1.8.1.1.0", "nic-is-enabled");
		this.put("1.3.6.1.4.1.789.1.2.3.1.0", "cif-settings");
		this.put("1.3.6.1.4.1.789.1.2.3.2.0", "cf-state");
		this.put("1.3.6.1.4.1.789.1.2.3.3.0", "cf-cannot-takeover-cause");
		this.put("1.3.6.1.4.1.789.1.2.3.4.0", "cf-partner-status");
		this.put("1.3.6.1.4.1.789.1.2.3.5.0", "cf-partner-last-status-update");
		this.put("1.3.6.1.4.1.789.1.2.3.6.0", "cf-partner-name");
		this.put("1.3.6.1.4.1.789.1.2.3.7.0", "cf-partner-sysid");
		this.put("1.3.6.1.4.1.789.1.2.3.8.0", "cf-interconnect-status");
		this.put("1.3.6.1.4.1.789.1.25.1.1.0", "cluster-identity-uuid");
		this.put("1.3.6.1.4.1.789.1.25.1.2.0", "cluster-identity-name");
		this.put("1.3.6.1.4.1.789.1.25.1.3.0", "cluster-identity-serial-num");
	}

	/**
	 * Matching is exact. For example, "1.3.6.1.2.1.1.5.0" gives "system-name", while
	 * "1.3.6.1.2.1.1.5" or an unmapped OID gives null.
	 */
	public static String toPropertyString(String oid) {
		return snmpOIDDictionary.get(oid);
	}

}
