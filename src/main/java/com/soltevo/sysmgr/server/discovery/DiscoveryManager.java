package com.soltevo.sysmgr.server.discovery;

import com.soltevo.sysmgr.server.SNMPCaller;
import com.soltevo.sysmgr.server.Utilities;
import com.soltevo.sysmgr.shared.snmp.SNMPAliases;
import com.soltevo.sysmgr.shared.snmp.SNMPOids;
import com.soltevo.sysmgr.shared.snmp.SnmpAliasEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.VariableBinding;

public class DiscoveryManager
{
    private static final String SNMP_DEFAULT_PORT = "161";
	private static final String EQUALS = "=";
	private static Logger logger = Logger.getRootLogger();

	public static DiscoveryInfo discoverSystem(String ipAddress, String community, Integer snmpVersion, String timeout) 
    {
        // First check if the node is up by performing an SNMP get on the product info OIDs
        ResponseEvent response = getSnmpResponse(ipAddress, community, snmpVersion, timeout, getDiscoveryInfoOidArray());
        
        // If the system answered, build a discoveryInfo object with the information that we gather via snmp
        DiscoveryInfo discoveryInfo = null;
        // Null is returned only when this first GET fails. If the cluster or HA GET fails later,
        // the object is still returned with those fields left unset.
        if(response != null)
        {
            discoveryInfo = buildDiscoveryInfo(response, ipAddress, snmpVersion, community, timeout);
            
            // Gather Cluster Information via SNMP GET
            response = getSnmpResponse(ipAddress, community, snmpVersion, timeout, getClusterInfoOidArray());
            
            if(response != null)
            {
                Map<String, Object> map = parseResponse(response);
                
                // parseResponse stores only Strings or null, so these casts hold and an absent
                // value leaves the field null.
                discoveryInfo.setClusterIdentityName((String) map.get("cluster-identity-name"));
                discoveryInfo.setClusterIdentitySerialNum((String) map.get("cluster-identity-serial-num"));
            }
            
            // Check the HA settings
            response = getSnmpResponse(ipAddress, community, snmpVersion, timeout, getHaInfoOidArray());
            if(response != null)
            {
                buildHaInfo(response, discoveryInfo);
            }
        }
        return discoveryInfo;
    }
	
	private static DiscoveryInfo buildDiscoveryInfo(ResponseEvent response, String ipAddress, 
			Integer snmpVersion, String community, String timeout)
	{
		DiscoveryInfo discoveryInfo = new DiscoveryInfo(parseResponse(response));
		
		//The following fields are NOT returned via SNMP, so we fill them in the object.
		//ipAddress is the address of _this_ node.
		discoveryInfo.setIpAddress(ipAddress);
		// Reaching here means the product-info GET answered with Success.
		discoveryInfo.setIsSystemUp(true);
		discoveryInfo.setCommunity(community);
		discoveryInfo.setSnmpVersion(snmpVersion);
		
		return discoveryInfo;
	}
	
	private static ResponseEvent getSnmpResponse(String ipAddress, String community, Integer snmpVersion, String timeout, String[] oidArray) {
		SNMPCaller caller = new SNMPCaller();
		ResponseEvent response = null;
		try
		{
			response = caller.snmpGet(ipAddress, community,
    						SNMP_DEFAULT_PORT, snmpVersion, 
    						timeout, oidArray);
			// SNMP4J gives a null PDU on timeout. A timeout, a non-zero error status (status 0
			// reads "Success") and any exception all become null, which callers read as "no
			// answer".
			if(response == null || response.getResponse() == null ||
				(!response.getResponse().getErrorStatusText().equalsIgnoreCase("Success")))
			{
				response = null;
			}
		}
		catch(IOException e)
		{
			response = null;
		}
		catch (Exception e)
        {
			response = null;
        }
		return response;
	}

	private static void buildHaInfo(ResponseEvent response, DiscoveryInfo discoveryInfo)
	{
		SnmpHAInfo haInfo = new SnmpHAInfo(parseResponse(response));
		
		//Since we have the partner name and sysid now, set it in discoveryInfo
		discoveryInfo.setPartnerName(haInfo.getCfPartnerName());
		discoveryInfo.setPartnerSysid(haInfo.getCfPartnerSysid());
		
		// The HA setting value depends on whether the interconnect is up
		if(haInfo.getCfInterconnectStatus() == SnmpHAInfo.CfInterconnectStatusValues.up) {
			discoveryInfo.setHaSettingValue(2);
		} else {
			discoveryInfo.setHaSettingValue(1);
		}
	}
	
	
	
	/**
	 * @param discoveryInfo discovery information to be completed with cluster data.
	 * @param ipAddress mgmt ipAdress of the node generating the request.
	 * @param community SNMP community string to be used to generate the request.
	 * @param snmpVersion version of SNMP protocol to be used
	 * @param timeout amount of time to wait for a response
	 * @return -DiscoveryInfo for cluster.
	 * @return - null if SNMP walk failed or the address is not one of the lifs.
	 */
	public static DiscoveryInfo buildClusterInfo(DiscoveryInfo discoveryInfo, String ipAddress,
			String community, Integer snmpVersion, String timeout)
	{
	    /*
	    *   Walk the system tree collecting the nodeProductVersions and the lif matching ipAddress.
	    *   
	    *   The role of that lif is reported.
	    *   node versions collected as a string of all versions.
	    */
	    
		SNMPCaller caller = new SNMPCaller();
		String strOID = "";
		
		// Only IOException is caught. Any other exception from the walks reaches the caller, and
		// the three early returns give null.
		try
		{
			//Collect node product versions.
			strOID = SNMPAliases.toOidString(SnmpAliasEnum.nodeProductVersion);
			
			List<VariableBinding> response = caller.snmpWalk(ipAddress, community,
					SNMP_DEFAULT_PORT, snmpVersion, 
					timeout, strOID);
			
			//since the versions query is walked, put them in a list so we can easily remove
			//duplicates.
			List<String> versions = new ArrayList<String>();
			// Values are kept in first-seen order with duplicates dropped. For example, "NetApp
			// Release 8.1: x", "NetApp Release 8.1: y" and "NetApp Release 8.2: z" become
			// "8.1/8.2", and an empty walk gives "".
			for (Object elem : response)
			{
				String pair = elem.toString();
				int index = pair.indexOf(EQUALS);
				if (index != -1)
				{
					String value = pair.substring(index + 1).trim();
					
					// "null", noSuchObject and noSuchInstance values are
					// treated as missing.
                    if (value.equalsIgnoreCase("null") || value.equals("noSuchObject") || 
                            value.equals("noSuchInstance")) {
                        value = null;
                    } else {
                    	// Shortening before the uniqueness check makes builds that differ only
                    	// after the colon count as one version.
                    	String version = prettyOntapVersion(value).trim();
                    	if(version != null && !version.isEmpty() && !versions.contains(version))
                    	{
                    		//Is unique and we add it to the list.
                        	versions.add(version);
                    	}
                    }
				}
			}
			
			//Now that uniques are in a list, write out the string
			StringBuilder version = new StringBuilder();
			int i = 0;
			int length = versions.size();
			for(i=0; i < length; i++)
			{
				version.append(versions.get(i));
				if(i != length -1) //Separate with slashes as expected
				{
					version.append("/");
				}
			}
			//Finally, assign the computed versions to be reported.
			discoveryInfo.put("ontap-version", version.toString());
			
			
			//Collect lifs.
			strOID = SNMPAliases.toOidString(SnmpAliasEnum.logicalInterfaceAddress);
			
	
			response = caller.snmpWalk(ipAddress, community,
					SNMP_DEFAULT_PORT, snmpVersion, 
					timeout, strOID);
			
			//Find the index value from the lif addresses.
			for (i = 0; i < response.size(); i++)
			{
				VariableBinding elem = response.get(i);
				String value = elem.getVariable().toString();
				
				if (value.equals(ipAddress))
				{
					break;//keep the index number associated with our IP Address
				}
			}
			
			//If our IP wasn't one of the lifs, this is a problem
			if (i >= response.size())
			{
				return null;
			}
			
			//Now, grab all roles and index into them to get the role of _this_ node
			strOID = SNMPAliases.toOidString(SnmpAliasEnum.logicalInterfaceRole);
			
	
			response = caller.snmpWalk(ipAddress, community,
					SNMP_DEFAULT_PORT, snmpVersion, 
					timeout, strOID);
			
			// Row i of the role walk is taken to belong to the address found at row i, so both
			// walks must return their rows in the same order.
			if (response.size() > i)
			{
				discoveryInfo.put("lif-role", response.get(i).getVariable().toInt());
			}
			else
			{
				//Fewer roles than addresses; shouldn't happen
				return null;
			}
		}
		catch (IOException e)
		{
			discoveryInfo = null;
	        logger.error("Error in DiscoveryManager", e);
		}
		
		return discoveryInfo;
	}
	
	
	/**
	 * Resolve the hostname to an IP address and then call discoverSystem with that IP address.
	 * @param discoveryInfo - discovery result that receives the partner information.
	 * @param partnerName - hostname or IP address in string form
	 * @param community SNMP community string to be used to generate the request.
	 * @param snmpVersion version of SNMP protocol to be used
	 * @param timeout amount of time to wait for a response
	 */
	   public static void fetchPartnerInfoByName(DiscoveryInfo discoveryInfo, String partnerName,
				String community, Integer snmpVersion, String timeout)
	    {
	    	//Resolve the partners IP address
			String partnerAddress = Utilities.resolveHostByName(partnerName);
			
			if (partnerAddress == null)
			{
				// discoveryInfo is left unchanged when the name cannot be resolved or the partner
				// does not answer.
				return;//unresolvable partner name, nothing to fetch
			}
	
	    	DiscoveryInfo partnerInfo = discoverSystem(partnerAddress, community, snmpVersion, timeout);
	        
	    	//Must confirm that the systems are actually up to consider them discovered
	    	if (partnerInfo != null)
	    	{
	    		//these calls are on the partner and return if it is clustered and/or if it is a filer;
	    		//the results are not used here.
	    		partnerInfo.isHAPair();
	    		partnerInfo.isFiler();
	            
	            discoveryInfo.setPartnerDiscoveryInfo(partnerInfo);
	        }
	    }
	   
	   
	   
		private static HashMap<String, Object> parseResponse(ResponseEvent response) 
		{
			PDU pduresponse = response.getResponse();
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			
			// Each binding prints as "oid = value" and is split at the first '=', so a value
			// containing '=' stays whole. A repeated key keeps the last value.
			for (Object elem : pduresponse.getVariableBindings())
			{
				String pair = elem.toString();
				int index = pair.indexOf(EQUALS);
				if (index != -1)
				{
					String key = SNMPOids.toPropertyString(pair.substring(0, index).trim());
					String value = index == pair.length() ? "" :
						pair.substring(index + 1).trim();
					
					// "null", noSuchObject and noSuchInstance values are
					// treated as missing.
					if (value.equalsIgnoreCase("null") || value.equals("noSuchObject") || 
							value.equals("noSuchInstance")) {
						value = null;
					}

					hashMap.put(key, value);
				}
			}
			return hashMap;
		}
		
		
		/**
		 * Shortens a node product version string by stripping the release prefix, any leading
		 * path and everything from the first colon on.
		 */
		public static String prettyOntapVersion(String longOntapVersion)
		{
		    final String NETAPP_RELEASE = "NetApp Release ";
		    final String DATAONTAP_RELEASE = "Data ONTAP Release ";

		    // A string without either prefix is returned as is, even if it has a colon. Null input
		    // throws NullPointerException.
		    if (longOntapVersion.startsWith(NETAPP_RELEASE))
		    {
		        longOntapVersion = longOntapVersion.substring(NETAPP_RELEASE.length());
		    }
		    else if (longOntapVersion.startsWith(DATAONTAP_RELEASE))
		    {
		        longOntapVersion = longOntapVersion.substring(DATAONTAP_RELEASE.length());
		    }
		    else
		    {
		        return longOntapVersion;
		    }

		    // With a leading path only the last segment is kept, for example "/a/b/8.1:x" becomes
		    // "8.1".
		    if (longOntapVersion.startsWith("/"))
		    {
		        int slashIndex = longOntapVersion.lastIndexOf("/");
		        if (slashIndex > 0)
		            longOntapVersion = longOntapVersion.substring(slashIndex + 1);
		    }
		    
		    int colonIndex = longOntapVersion.indexOf(":");
		    // "8.1.2 7-Mode: Tue" becomes "8.1.2 7-Mode". A colon at position 0 is left in place.
		    if(colonIndex > 0)
		    {
		        longOntapVersion = longOntapVersion.substring(0, colonIndex);
		    }

		    return longOntapVersion;
		}

	    private static String[] getDiscoveryInfoOidArray() 
	    {
	        return new String[]
	            {
	                // ProductInfo OIDs
	                SNMPAliases.toOidString(SnmpAliasEnum.sysName),
	                SNMPAliases.toOidString(SnmpAliasEnum.productModel),
	                SNMPAliases.toOidString(SnmpAliasEnum.productVersion),
	                SNMPAliases.toOidString(SnmpAliasEnum.productSerialNum),
	                SNMPAliases.toOidString(SnmpAliasEnum.productId),
	                SNMPAliases.toOidString(SnmpAliasEnum.cfSettings),
	                SNMPAliases.toOidString(SnmpAliasEnum.ncIsEnabled)
	            };
	    }
	    
	    private static String[] getClusterInfoOidArray() 
	    {
	        return new String[]
	            {   // DiscoveryInfo OIDs
	                SNMPAliases.toOidString(SnmpAliasEnum.clusterIdentityName),
	                SNMPAliases.toOidString(SnmpAliasEnum.clusterIdentitySerialNumber)
	            };
	    }

	    private static String[] getHaInfoOidArray() 
	    {
	        return new String[]
	            {   // DiscoveryInfo OIDs
	                SNMPAliases.toOidString(SnmpAliasEnum.cfSettings),
	                SNMPAliases.toOidString(SnmpAliasEnum.cfState),
	                SNMPAliases.toOidString(SnmpAliasEnum.cfCannotTakeoverCause),
	                SNMPAliases.toOidString(SnmpAliasEnum.cfPartnerStatus),
	                SNMPAliases.toOidString(SnmpAliasEnum.cfPartnerLastStatusUpdate),
	                SNMPAliases.toOidString(SnmpAliasEnum.cfPartnerName),
	                SNMPAliases.toOidString(SnmpAliasEnum.cfPartnerSysid),
	                SNMPAliases.toOidString(SnmpAliasEnum.cfInterconnectStatus)
	            };
	    }

	    
	    /**
	     * Builds the cluster node OID array, appending the given suffix to each OID.
	     */
	    public static String[] getClusterNodeInfoOidArray(String OIDSuffix)
	    {
	        // The suffix is appended as given, with no separator. The order is name, model, sysid,
	        // version.
	        return new String[]
	        {
	            SNMPAliases.toOidString(SnmpAliasEnum.nodeName) + OIDSuffix,
	            SNMPAliases.toOidString(SnmpAliasEnum.nodeModel) + OIDSuffix,
	            SNMPAliases.toOidString(SnmpAliasEnum.nodeSysId) + OIDSuffix,
	            SNMPAliases.toOidString(SnmpAliasEnum.nodeProductVersion) + OIDSuffix
	        };
	    }
	    
		/**
		 * Tests a string to determine if it is a valid IP Address.
		 */
		public static boolean isValidIPAddress(String address)
		{
		    // address must be non-null, since trim throws NullPointerException.
		    address = address.trim();
		    if (address.length() == 0) {
		    	return false;
		    }
		    if (!(isValidIPv4Address(address) || isValidIPv6Address(address)))
		    {
		    	return false;
		    }

		    return true;		
		}
		
    	private static boolean isValidIPv4Address(String address)
    	{
    		final String IpOctet = "([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])";
    		final String strPattern = "^" + IpOctet + "(\\." + IpOctet + "){3}$";

            if (address.matches(strPattern)) {
                return true;
            }
    		
    		return false;
    	}
    
		/**
		 * Tests a string to determine if it is a valid IPv6 Address.
		 */
		public static boolean isValidIPv6Address(String ipAddress)
		{
		    // null is a bad address.
		    if (ipAddress == null) return false;
        
		    int numberOfColons = 0;
		    int numberOfPoints = 0;
		    int numberOfLettersInGroup = 0;
		    
		    // :::
		    if (ipAddress.indexOf(":::") != -1) {
		        return false;
		    }
		    
		    // ::
		    int ipLength = ipAddress.length();
		    int index = ipAddress.indexOf("::"); 
		    if (index != -1) {
		        // The first "::" is shortened to ":". A second "::" still present means two
		        // collapsed runs, for example "1::1::2" becomes "1:1::2" and fails.
		        String newstring = 
		            ipAddress.substring(0, index) + ":" + ipAddress.substring(index + 2, ipAddress.length());

		        if (newstring.indexOf("::") != -1) {
		            return false;
		        }
		    }
		    
		    char character = 0;
		    // must be at least 2 characters
		    if (ipLength < 2) {
		        return false;
		    }
		    // can't start with dot
		    else if (ipAddress.charAt(0) == '.') {
		        return false;
		    }
		    // can't start with a single colon.
		    else if (ipAddress.charAt(0) == ':' && ipAddress.charAt(1) != ':')  {
		        return false;
		    }
        
		    for (int i = 0; i < ipLength; i++) {
		        character = ipAddress.charAt(i);
		        // if not a hex number, dot, or colon, it's an illegal.
		        if (!(character >= '0' && character <= '9') &&
		            !(character >= 'a' && character <= 'f') &&
		            !(character >= 'A' && character <= 'F') &&
		            character != '.' && character != ':') {
		            return false;
		        }
		        
		        // Keep a count of the colons, and number of characters in group
		        if (character == ':') {
		            // Characters in group cannot be more than 4
		            if (numberOfLettersInGroup > 4) {
		                return false;
		            }
		            numberOfLettersInGroup = 0;
		            numberOfColons++;
		        }
		        else {
		            numberOfLettersInGroup++;
		        }
		        
		        if (character == '.') {
		            numberOfPoints++;
		        }
		        else if (numberOfPoints > 0 && character == ':') {
		            // IPv4 mapped to IPv6 should always come at the end.
		            return false;
		        }
		    }
		    
		    // The last group has no colon after it, so it is measured here
		    if (numberOfPoints == 0 && numberOfLettersInGroup > 4) {
		        return false;
		    }
		    // cant end with . or a single : i.e. 1.1. OR 1: or 1:1: or 1::1:
		    if (character == '.') {
		        return false;
		    }
		    else if (character == ':' && ipAddress.charAt(ipLength - 2) != ':') {
		        return false;
		    }
		    
		    // Can't have less than two colons.
		    if (numberOfColons < 2) {
		        return false;
		    }
		    // Can't have more than 7 colons
		    if (numberOfColons > 7 )
		    {
		    	return false;
		    }

		    // If we don't have collapsed zeros (::), we need at least 6 colons
		    if (numberOfColons < 6 && index == -1) {
		        return false;
		    }
		    
		    // Legal number of dots is 0 or 3
		    if (numberOfPoints != 0 && numberOfPoints != 3) {
		        return false;
		    }
		    
		    // If using IPv4 mapped the number of colons should be six.
		    if (index == -1 && numberOfColons == 6 && numberOfPoints != 3) {
		        return false;
		    }
		    
		    return true;        
		}

}
