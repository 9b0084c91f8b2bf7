/*
 * Names the SNMP values the code can request, and SNMPAliases maps each of these 24 constants to
 * an OID string.
 */
package com.soltevo.sysmgr.shared.snmp;

public enum SnmpAliasEnum {

	sysName,
	productModel,
	productVersion,
	productSerialNum,
	productId,
	cfSettings,
	cfState,
	cfCannotTakeoverCause,
	cfPartnerStatus,
	cfPartnerLastStatusUpdate,
	cfPartnerName,
	cfPartnerSysid,
	cfInterconnectStatus,
	ncIsEnabled,
	clusterIdentityUuid,
	clusterIdentityName,
	clusterIdentitySerialNumber,
	/**
	 * The constants from here on have no counterpart in SNMPOids.
	 */
	nodeName,
	nodeSysId,
	nodeModel,
	nodeProductVersion,
	logicalInterfaceAddress,
	logicalInterfaceServer,
	logicalInterfaceRole;

}
