/*
 * Maps each SnmpAliasEnum alias to its SNMP object identifier through one shared map that is
 * filled when the class loads. The constructor is private, so callers go through the static
 * toOidString rather than building their own copy.
 */
package com.soltevo.sysmgr.shared.snmp;

import java.util.HashMap;

public class SNMPAliases extends HashMap<SnmpAliasEnum, String> {

	private static final long serialVersionUID = -8044840923949044775L;

	/**
	 * The static block creates this single instance.
	 */
	private static SNMPAliases snmpOIDDictionary;
	static {
		snmpOIDDictionary = new SNMPAliases();
	}

	private SNMPAliases() {
		// The first entry is the standard MIB-II sysName object, and the rest sit under one
		// enterprise prefix. Entries ending in .0 name scalar instances; the seven node and
		// logical-interface entries lack that suffix.
		this.put(SnmpAliasEnum.sysName, "1.3.6.1.2.1.1.5.0");
		this.put(SnmpAliasEnum.productModel, "1.3.6.1.4.1.789.1.1.5.0");
		this.put(SnmpAliasEnum.productVersion, "1.3.6.1.4.1.789.1.1.2.0");
		this.put(SnmpAliasEnum.productSerialNum, "1.3.6.1.4.1.789.1.1.9.0");
		this.put(SnmpAliasEnum.productId, "1.3.6.1.4.1.789.1.1.3.0");
		this.put(SnmpAliasEnum.ncIsEnabled, "1.3.6.1.4.1.789.1.8.1.1.0");
		this.put(SnmpAliasEnum.cfSettings, "1.3.6.1.4.1.789.1.2.3.1.0");
		this.put(SnmpAliasEnum.cfState, "1.3.6.1.4.1.789.1.2.3.2.0");
		this.put(SnmpAliasEnum.cfCannotTakeoverCause, "1.3.6.1.4.1.789.1.2.3.3.0");
		this.put(SnmpAliasEnum.cfPartnerStatus, "1.3.6.1.4.1.789.1.2.3.4.0");
		this.put(SnmpAliasEnum.cfPartnerLastStatusUpdate, "1.3.6.1.4.1.789.1.2.3.5.0");
		this.put(SnmpAliasEnum.cfPartnerName, "1.3.6.1.4.1.789.1.2.3.6.0");
		this.put(SnmpAliasEnum.cfPartnerSysid, "1.3.6.1.4.1.789.1.2.3.7.0");
		this.put(SnmpAliasEnum.cfInterconnectStatus, "1.3.6.1.4.1.789.1.2.3.8.0");
		this.put(SnmpAliasEnum.clusterIdentityUuid, "1.3.6.1.4.1.789.1.25.1.1.0");
		this.put(SnmpAliasEnum.clusterIdentityName, "1.3.6.1.4.1.789.1.25.1.2.0");
		this.put(SnmpAliasEnum.clusterIdentitySerialNumber, "1.3.6.1.4.1.789.1.25.1.3.0");
		this.put(SnmpAliasEnum.nodeName, "1.3.6.1.4.1.789.1.25.2.1.1");
		this.put(SnmpAliasEnum.nodeModel, "1.3.6.1.4.1.789.1.25.2.1.4");
		this.put(SnmpAliasEnum.nodeSysId, "1.3.6.1.4.1.789.1.25.2.1.9");
		this.put(SnmpAliasEnum.nodeProductVersion, "1.3.6.1.4.1.789.1.25.2.1.23");
		this.put(SnmpAliasEnum.logicalInterfaceServer, "1.3.6.1.4.1.789.1.22.4.1.1");
		this.put(SnmpAliasEnum.logicalInterfaceRole, "1.3.6.1.4.1.789.1.22.4.1.3");
		this.put(SnmpAliasEnum.logicalInterfaceAddress, "1.3.6.1.4.1.789.1.22.4.1.11");
	}

	/**
	 * Every one of the 24 enum constants has an entry, so any alias returns a string. A null key
	 * finds nothing and returns null.
	 */
	public static String toOidString(SnmpAliasEnum key) {
		return snmpOIDDictionary.get(key);
	}

}
