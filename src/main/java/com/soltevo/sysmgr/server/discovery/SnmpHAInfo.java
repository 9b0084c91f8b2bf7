/*
 * Holds the high-availability values of one SNMP response as a map from property names to the
 * strings parsed from it, and hands them back as ints or strings on request. The map constructor
 * copies an already parsed response, while the no-argument constructor fills in defaults instead.
 * The nested classes name the integer codes that the parsed getters return, so callers compare a
 * getter's result against one of those constants.
 */
package com.soltevo.sysmgr.server.discovery;

import java.util.HashMap;

public class SnmpHAInfo extends HashMap<String, Object>
{
    private static final long serialVersionUID = -7474957707611924762L;
    
    public static class CfSettingsValues
    {
        public static final int notConfigured = 1;
        public static final int enabled = 2;
        public static final int disabled = 3;
        public static final int takeoverByPartnerDisabled = 4;
        public static final int thisNodeDead = 5;
    }
    
    /**
     * Copies every entry of the given map; keys missing from the response stay absent here rather
     * than taking defaults.
     */
    public SnmpHAInfo(HashMap<String,Object> hashMap)
    {
        putAll(hashMap);
    }
    
    public SnmpHAInfo()
    {
        setDefaultValues();
    }
    /**
     * Default codes: cf-state 3 is cannotTakeover, cf-partner-status 2 is ok,
     * cf-cannot-takeover-cause 1 is ok and cf-interconnect-status 1 is notPresent. No
     * cf-partner-name is set, so getCfPartnerName returns null.
     */
    private void setDefaultValues()
    {
        // Stored as the strings a response holds, which the getters parse
        put("cif-settings", String.valueOf(CfSettingsValues.notConfigured));
        put("cf-state", "3");
        put("cf-cannot-takeover-cause", "1");
        put("cf-partner-status", "2");
        put("cf-partner-last-status-update", "0");
        put("cf-partner-sysid", "0");
        put("cf-interconnect-status", "1");    //4 is up.
    }

    public static class CfStateValues
    {
        public static final int dead = 1;
        public static final int canTakeover = 2;
        public static final int cannotTakeover = 3;
        public static final int takeover = 4;
    }
    
    public static class CfCannotTakeoverCauseValues
    {
        public static final int ok = 1;
        public static final int unknownReason = 2;
        public static final int disabledByOperator = 3;
        public static final int interconnectOffline = 4;
        public static final int disabledByPartner = 5;
        public static final int takeoverFailed = 6;
        
    }
    
    public static class CfPartnerStatusValues
    {
        public static final int maybeDown = 1;
        public static final int ok = 2;
        public static final int dead = 3;
    }
    
    public static class CfInterconnectStatusValues
    {
        public static final int notPresent = 1;
        public static final int down = 2;
        public static final int partialFailure = 3;
        public static final int up = 4;
    }
    
    public Integer getCfInterconnectStatus()
    {
    	//The value may be missing from the response.
    	String status = (String)get("cf-interconnect-status");
    	// A present value such as "4" parses to 4, which equals CfInterconnectStatusValues.up; a
    	// non-numeric string throws NumberFormatException.
    	if (status != null) {
    		return Integer.parseInt(status);
    	}
    	else {
    		//1 is not present, so let's share that as default.
    		return CfInterconnectStatusValues.notPresent;
    	}
    }

    public Integer getCfSetting()
    {
        // There is no fallback here: a missing key hands null to Integer.parseInt, which throws
        // NumberFormatException.
        return Integer.parseInt((String)get("cif-settings"));
    }
    
    public Integer getCfState()
    {
        return Integer.parseInt((String)get("cf-state"));
    }

    public Integer getCfCannotTakeoverCause()
    {
        return Integer.parseInt((String)get("cf-cannot-takeover-cause"));
    }

    public Integer getCfPartnerStatus()
    {
        return Integer.parseInt((String)get("cf-partner-status"));
    }

    public String getCfPartnerName()
    {
        return (String)get("cf-partner-name");
    }
    
    public String getCfPartnerSysid()
    {
        // Returned as the stored string without parsing.
        return (String)get("cf-partner-sysid");
    }

    public Integer getCfPartnerLastStatusUpdate()
    {
        return Integer.parseInt((String)get("cf-partner-last-status-update"));
    }
}
