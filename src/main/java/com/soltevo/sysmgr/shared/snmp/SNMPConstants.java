/*
 * Gathers the request keys, actions, status words, result property names and numeric role codes
 * that SNMP discovery code exchanges. Several values must match other tables exactly, and some
 * repeat persistence keys. These include result and message here and in PersistenceConstants, and
 * the property names that SNMPOids returns.
 */
package com.soltevo.sysmgr.shared.snmp;

public class SNMPConstants {

	public static final String RESULT = "result";
	public static final String IP_ADDRESS = "ip-address";
	public static final String TYPE = "type";
	public static final String MODE = "mode";
	public static final String RETRIVE_HA_INFO = "retrieve-ha-info";
	public static final String SNMP_COMMUNITY = "snmp-community";
	public static final String SNMP_TIMEOUT = "timeout";
	public static final String ACTION = "action";
	public static final String SNMP_VERSION = "snmp-version";
	public static final String SINGLE = "single";
	public static final String TRUE = "true";
	public static final String MULTI = "multi";
	public static final String REFRESH = "refresh";
	/**
	 * These are the SNMP version labels v1 and v2c, as they appear under the SNMP_VERSION key.
	 */
	public static final String SNMP_V1 = "v1";
	public static final String SNMP_V2 = "v2c";
	/**
	 * This is an Integer object rather than an int, so it unboxes wherever an int is required.
	 */
	public static final Integer DEFAULT_SNMP_TIMEOUT = 2000;
	public static final String DISCOVERY_RESULT = "discovery-result";
	public static final String DISCOVERY_INFO_LIST = "discovery-info-list";

	/*
	 * For iterator.
	 */
	public static final String NO_OF_OBJECTS = "no-of-objects";
	/**
	 * INIT, NEXT and STOP are the action words that step the iterator, with NO_OF_OBJECTS as the
	 * key for how many objects to return.
	 */
	public static final String INIT = "init";
	public static final String NEXT = "next";
	public static final String STOP = "stop";
	public static final String VERSION_DELIMITER = "/";
	public static final String OID = "oid";
	public static final String ELEMENT_DELIMITER = ",";
	public static final String AMPERSAND = "&";

	/**
	 * SUCCESS is a separate word from PASSED. A status compared against one will not match the
	 * other.
	 */
	public static final String SUCCESS = "success";
	public static final String STATUS = "status";
	public static final String ERROR_MESSAGE = "message";
	public static final String PASSED = "passed";
	public static final String FAILED = "failed";
	/**
	 * This is the four-letter text "null", not a Java null, so it matches only a literal string.
	 */
	public static final String NULL = "null";
	/**
	 * These match the SNMPv2 exception value names that an agent reports when an OID has no object
	 * or no instance.
	 */
	public static final String NO_SUCH_OBJECT = "noSuchObject";
	public static final String NO_SUCH_INSTANCE = "noSuchInstance";
	public static final String STATUS_CODE = "status-code";
	public static final int HOST_NOT_RESOLVABLE_CODE = 5;
	public static final int SNMP_NOT_RESPONDING_CODE = 6;

	/**
	 * These property names are the values that SNMPOids.toPropertyString returns, so changing one
	 * here without the other breaks matching. For example, SYS_NAME equals the name mapped to
	 * 1.3.6.1.2.1.1.5.0.
	 */
	public static final String SYS_NAME = "system-name";
	public static final String SYS_STATUS = "system-status";
	public static final String PRODUCT_MODEL = "product-model";
	public static final String PRODUCT_VERSION = "product-version";
	public static final String ONTAP_VERSION = "ontap-version";
	public static final String PRODUCT_SERIAL_NUM = "product-serial-number";
	public static final String PARTNER_DISCOVERY_INFO = "partner-discovery-info";
	public static final String PRODUCT_ID = "product-id";
	/**
	 * The values read "cif-settings" and "nic-is-enabled", which differ from the constant names.
	 * They must stay spelled this way to match SNMPOids.
	 */
	public static final String CF_SETTINGS = "cif-settings";
	public static final String NC_IS_ENABLED = "nic-is-enabled";
	public static final String HA_INFO = "ha-info";
	public static final String CF_STATE = "cf-state";
	public static final String CF_CANNOT_TAKEOVER_CAUSE = "cf-cannot-takeover-cause";
	public static final String CF_PARTNER_STATUS = "cf-partner-status";
	public static final String CF_PARTNER_LAST_STATUS_UPDATE = "cf-partner-last-status-update";
	public static final String CF_PARTNER_NAME = "cf-partner-name";
	public static final String CF_PARTNER_SYSID = "cf-partner-sysid";
	public static final String CF_INTERCONNECT_STATUS = "cf-interconnect-status";
	public static final String CLUSTER_IDENTITY_NAME = "cluster-identity-name";
	public static final String CLUSTER_IDENTITY_SERIAL_NUM = "cluster-identity-serial-num";
	public static final String CLUSTER_IDENTITY_UUID = "cluster-identity-uuid";

	public static final String LIF_ROLE = "lif-role";
	public static final String IS_HA_PAIR = "is-ha-pair";
	public static final String IS_CLUSTER = "is-cluster";
	public static final String IS_CONFIGURED = "is-configured";
	public static final String IS_FILER = "is-filer";
	public static final String IS_METROCLUSTER = "is-metrocluster";
	public static final String DR_PARTNER = "dr-partner";
	public static final String METROCLUSTER_MODE = "metrocluster-mode";

	/**
	 * These are the five interface role codes, numbered 1 to 5, for comparison with role values
	 * read under LIF_ROLE.
	 */
	public static final int ROLE_CLUSTER = 1;
	public static final int ROLE_DATA = 2;
	public static final int ROLE_NODE_MGMT = 3;
	public static final int ROLE_INTERCLUSTER = 4;
	public static final int ROLE_CLUSTER_MGMT = 5;

}
