/*
 * Holds the attributes of one discovered storage system as a map with hyphenated string keys, plus
 * typed getters and setters over fixed keys. The constructor copies a supplied map and derives a
 * formatted ontap-version from product-version through DiscoveryManager.prettyOntapVersion. The
 * flags is-filer, is-ha-pair, is-configured and is-cluster are computed on first request and
 * cached back into the map. A caller may therefore preset them, and later changes to their inputs
 * don't recompute them. A partner system can be nested as another DiscoveryInfo, which the static
 * toString renders recursively as XML.
 */
package com.soltevo.sysmgr.server.discovery;

import java.util.HashMap;

public class DiscoveryInfo extends HashMap<String, Object>
{

    private static final long serialVersionUID = 1127396042062637289L;
    private static final int PARTNER_ID_NOT_ASSIGNED = 0;

    public DiscoveryInfo(HashMap<String, Object> hashMap)
    {
        putAll(hashMap);
        // ontap-version is set only here, from the product-version present at construction;
        // putting a new product-version later leaves it unchanged.
        setOntapVersion(getVersion());
    }

    private void setOntapVersion(String version)
    {
        if (version != null)
        {
            put("ontap-version", DiscoveryManager.prettyOntapVersion(version));
        }
    }

    /**
     * A missing, empty or whitespace-only system-name gives null; any other value is returned
     * untrimmed.
     */
    public String getSystem()
    {
        String systemName = (String) get("system-name");
        if (systemName == null || systemName.trim().length() == 0)
        {
            return null;
        }
        return systemName;
    }

    /**
     * @return the raw product version string of the system
     */
    public String getVersion()
    {
        return (String) get("product-version");
    }

    private String getProductModel()
    {
        return (String) this.get("product-model");
    }

    /**
     * A missing nic-is-enabled counts as 1. Any present value is parsed as an int, so non-numeric
     * text throws NumberFormatException.
     */
    public Integer getNetCache()
    {
        Object nicEnabled = get("nic-is-enabled");
        if (nicEnabled == null)
        {
            return 1;
        }

        return Integer.parseInt(nicEnabled.toString());
    }

    /**
     * A missing cif-settings counts as 0, which makes both isFiler's first condition and isHAPair
     * false.
     */
    public int getCfSettings()
    {
        Object settings = get("cif-settings");
        if (settings == null)
        {
            return 0;
        }

        return Integer.parseInt(settings.toString());
    }

    /**
     * Returns the product serial number.
     * 
     * @return product serial number
     */

    public String getProductSerialNum()
    {
        return (String) get("product-serial-number");
    }

    /**
     * Returns the Product ID.
     * 
     * @return Product ID, or an empty string if not set
     */
    public String getProductId()
    {
        Object productId = get("product-id");
        if (productId == null)
        {
            return "";
        }
        return productId.toString();
    }

    /**
     * Returns ClusterIdentityName in cluster mode.
     * 
     * @return ClusterIdentityName in cluster mode
     */
    public String getClusterIdentityName()
    {
        return (String) get("cluster-identity-name");
    }

    public void setClusterIdentityName(String clusterIdentityName)
    {
        put("cluster-identity-name", clusterIdentityName);
    }

    /**
     * Returns ClusterIdentitySerialNum in cluster mode.
     * 
     * @return ClusterIdentitySerialNum in cluster mode
     */
    public String getClusterIdentitySerialNum()
    {
        return (String) get("cluster-identity-serial-num");
    }

    public void setClusterIdentitySerialNum(String clusterIdentitySerialNum)
    {
        put("cluster-identity-serial-num", clusterIdentitySerialNum);
    }

    public DiscoveryInfo getPartnerDiscoveryInfo()
    {
        return (DiscoveryInfo) get("partner-discovery-info");
    }

    public void setPartnerDiscoveryInfo(DiscoveryInfo partnerInfo)
    {
        put("partner-discovery-info", partnerInfo);
    }

    public void setPartnerName(String cfPartnerName)
    {
        put("cf-partner-name", cfPartnerName);
    }

    public void setPartnerSysid(String cfPartnerSysid)
    {
        put("cf-partner-sysid", cfPartnerSysid);
    }

    /**
     * Parses the String stored by setPartnerSysid. A missing value returns 0, so hasValidPartnerID
     * treats a stored 0 the same as no partner.
     */
    public int getPartnerSysid()
    {
        Object partnerSysId = get("cf-partner-sysid");
        if (partnerSysId == null)
        {
            return PARTNER_ID_NOT_ASSIGNED;
        }
        return Integer.parseInt(partnerSysId.toString());
    }

    /**
     * HA Setting value of the CF System.
     * 
     * @param cfSettingValue
     */
    public void setHaSettingValue(int cfSettingValue)
    {
        // Stored under cf-cluster-value, a key that none of the getters here read; getCfSettings
        // and isHAPair use cif-settings.
        put("cf-cluster-value", cfSettingValue);

    }

    /**
     * Sets the flag to indicate whether the System is UP or NOT
     * 
     * @param status
     */
    public void setIsSystemUp(Boolean status)
    {
        put("system-status", status);
    }

    public Boolean getIsSystemUp()
    {
        return (Boolean) get("system-status");
    }

    /**
     * There are three possible results. An empty string means the system is not an HA pair, null
     * means it is one but cf-partner-name is missing or empty, and otherwise the name is returned.
     */
    public String getPartnerString()
    {
        String partnerName = "";
        if (this.isHAPair())
        {
            partnerName = (String) get("cf-partner-name");
            if (partnerName == null || partnerName.isEmpty())
                partnerName = null;
        }
        return partnerName;
    }

    public Boolean hasValidPartnerID()
    {
        return getPartnerSysid() != PARTNER_ID_NOT_ASSIGNED;
    }

    public Boolean isFiler()
    {
        Object isFiler = get("is-filer");
        if (isFiler == null)
        {
            // && binds tighter than ||. A system is a filer when the NIC flag is 1 or absent,
            // cif-settings is positive and a model is set, or when a cluster serial number is set,
            // whatever the rest. E.g. NIC absent, cif-settings 2 and a model set give true.
            isFiler = getNetCache() == 1 && getCfSettings() > 0 && getProductModel() != null
                    || getClusterIdentitySerialNum() != null;
            put("is-filer", isFiler);
        }
        // Parsing toString accepts both a cached Boolean and a preset string such as "true"; any
        // other text gives false.
        return Boolean.parseBoolean(isFiler.toString());
    }

    public Boolean isHAPair()
    {
        Object isHaPair = this.get("is-ha-pair");
        if (isHaPair == null)
        {
            Integer cfSettings = getCfSettings();
            // Requires cif-settings above 1 as well as being a filer. With cif-settings 1 a filer
            // is not an HA pair, and with 2 it is. A filer known only by its cluster serial
            // number, with no cif-settings, is not.
            isHaPair = isFiler() && cfSettings > 1;
            put("is-ha-pair", isHaPair);
        }
        return Boolean.parseBoolean(isHaPair.toString());
    }

    public Boolean isConfigured()
    {
        Object isConfigured = get("is-configured");
        if (isConfigured == null)
        {
            // True when system-name holds non-blank text, since getSystem already returns null for
            // blank names.
            isConfigured = getSystem() != null && getSystem().length() != 0;
            put("is-configured", isConfigured);
        }
        return Boolean.parseBoolean(isConfigured.toString());
    }

    public Boolean isCluster()
    {
        Object isCluster = get("is-cluster");
        if (isCluster == null)
        {
            // there is a DiscoveryInfo object which is a cluster if
            // clusterIdentityName is NOT null
            String clusterName = getClusterIdentityName();

            isCluster = clusterName != null;
            put("is-cluster", isCluster);
        }
        return Boolean.parseBoolean(isCluster.toString());
    }

    /**
     * Returns the product model name for the system
     * 
     * @return product model name, or null if not set
     */
    public String getProductModelName()
    {
        String modelName = getProductModel();
        if (modelName == null || modelName.length() == 0)
        {
            return null;
        }
        return modelName;
    }

    public static class SnmpLogic
    {
        public static final int False = 1;
        public static final int True = 2;
    }

    public void setIpAddress(String ipAddress)
    {
        put("ip-address", ipAddress);
    }

    public String getIpAddress()
    {
        return (String) get("ip-address");
    }

    public void setCommunity(String community)
    {
        put("snmp-community", community);
    }

    public String getCommunity()
    {
        return (String) get("snmp-community");
    }

    public void setSnmpVersion(Integer version)
    {
        put("snmp-version", version);
    }

    /**
     * Casts to Integer, so a String stored under snmp-version, for example through the constructor
     * map, throws ClassCastException here.
     */
    public Integer getSnmpVersion()
    {
        return (Integer) get("snmp-version");
    }

    /**
     * Writes each non-null entry as <key>value</key> inside <discovery-info>, in the map's
     * iteration order. The partner entry is expanded recursively, and other values use their
     * toString. E.g. {system-name=a} gives
     * <discovery-info><system-name>a</system-name></discovery-info>.
     */
    public static String toString(DiscoveryInfo discoveryInfo)
    {
        StringBuffer strXML = new StringBuffer("<discovery-info>");
        for (String key : discoveryInfo.keySet())
        {
            Object value = discoveryInfo.get(key);
            if (value != null)
            {
                if (key.equals("partner-discovery-info"))
                {
                    strXML.append("<" + key + ">");
                    strXML.append(DiscoveryInfo.toString((DiscoveryInfo) value));
                    strXML.append("</" + key + ">");
                }
                else
                {
                    strXML.append("<" + key + ">");
                    strXML.append(value);
                    strXML.append("</" + key + ">");
                }
            }
        }
        strXML.append("</discovery-info>");
        return strXML.toString();
    }

    public String getOntapVersion()
    {
        return (String) get("ontap-version");
    }
}
