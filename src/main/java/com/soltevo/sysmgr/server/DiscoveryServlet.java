package com.soltevo.sysmgr.server;

import com.soltevo.sysmgr.server.discovery.DiscoveryInfo;
import com.soltevo.sysmgr.server.discovery.DiscoveryManager;
import com.soltevo.sysmgr.shared.snmp.SNMPConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/*
 *
 * This Servlet has capability for both single discovery and mutiple system discovery.
 *
 * The single discovery is supported by discoverSingleSystem method which does discovery
 * of same system, its storage HA partner or its cluster topology.
 *
 * Multiple system discovery is achieved by using DiscoverSystem threads to discover systems in
 * parallel. The startDiscovery method consumes the IP address ranges and spawn the DiscoverSystem threads.
 * The number of threads is fixed to 32.
 *
 * The discovery results are collected in DiscoveryInfo structures which will be consumed by the client.
 */

public class DiscoveryServlet extends HttpServlet {

	private static final long serialVersionUID = 1254618433038836361L;
	private static final String DEFAULT_COMMUNITY = "public";

	private final List<DiscoveryInfo> discoveryInfoList = new ArrayList<DiscoveryInfo>();

	// This is used to avoid duplicate discovery
	private final Map<String, DiscoveryInfo> discoveredSystems = new ConcurrentHashMap<String, DiscoveryInfo>();

	private Integer noOfObjectsRetrieved = 0;	
	private volatile Boolean discoveryStop = false;

	// Tracks IP address delivery to discovery threads
	private DiscoveryAddressTracker discoveryAddressTracker;

	private ExecutorService threadPool;

	private Logger logger =  Logger.getRootLogger();

	@Override
	public void init() throws ServletException {
		super.init();
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			Integer snmpVersion = null;
			String community = req.getParameter("snmp-community");
			String ipAddress = req.getParameter("ip-address");
			String action = req.getParameter("action");
			String mode = req.getParameter("mode");
			String version = req.getParameter("snmp-version");
			String timeout =  req.getParameter("timeout");
			if (version == null){
				snmpVersion = 1;
			}else{
				snmpVersion = Integer.parseInt(version);
			}
			if(community == null) {
				community = DEFAULT_COMMUNITY;
			}

			if (mode.equals("single")) {
				
				if(!DiscoveryManager.isValidIPAddress(ipAddress)){
					ipAddress = Utilities.resolveHostByName(ipAddress);	
					if(ipAddress == null) {
						resp.getWriter().write(convertToXMLStringOnDiscoveryFailure(SNMPConstants.HOST_NOT_RESOLVABLE_CODE));
						return;
					}
				}
				
				// Flag which tells whether HA Info is required or not. This is set from client
				String haInfo = req.getParameter("retrieve-ha-info");
				
				boolean retrieveHaInfo = haInfo != null && haInfo.equals("true");
				discoverSingleSystem(ipAddress, community, snmpVersion, timeout, retrieveHaInfo, resp);
				
			} else {
				discoverMultipleSystems(mode, action, ipAddress, community, snmpVersion, timeout, resp);
			}

		} catch (Exception ex) {
			logger.error("Error in DiscoveryServlet", ex);
		}
	} 

	/**
	 * Add behavior for multisystem discovery.
	 * 
	 * The None refresh mode discovers the given IP Address ranges.
	 * 
	 * The refresh mode does discovery from existing entries given as
	 * comma separated triples of ip address, community and snmp version.
	 * 
	 * Run the system discovery in background and get the results using 'next' command  
	 * 
	 * @param mode
	 * @param action
	 * @param ipAddress
	 * @param community
	 * @param snmpVersion
	 * @param timeout
	 * @param resp
	 * @throws IOException
	 */
	private void discoverMultipleSystems(String mode, String action, String ipAddress, String community, Integer snmpVersion, String timeout, HttpServletResponse resp) throws IOException {

		if (action.equals("init")) {
			// Send control back to the client
			resp.getWriter().write("success");

			// Do the discovery if there is valid IP Address
			if (ipAddress != null && !ipAddress.isEmpty()) {

				List<IpSet> ipSets = null;
				if (mode.equals("refresh")) {
					ipSets = new ArrayList<IpSet>();
					String[] addressArray = ipAddress.split(",");
					for (int i=0; i<addressArray.length; i+=3 ) {
						ipSets.add(new IpSet(addressArray[i], addressArray[i+1], addressArray[i+2]));
					}
					startDiscovery(ipSets, timeout );
					
				} else {
					startDiscovery(ipAddress, community, snmpVersion, timeout);
				}
			}
		} else if (action.equals("next")) {
			// Send the discovery result in XML as found
			getDiscoveredSystems(resp);

		} else if (action.equals("stop")) {
			stopDiscovery(resp);
		}
	}

	/**
	 * Send discovered systems
	 * @param resp
	 * @throws IOException
	 */
	private void getDiscoveredSystems(HttpServletResponse resp) throws IOException {
		resp.getWriter().write(convertToXMLStringMultipleDiscovery());
	}

	/**
	 * Stops discovery process and xchanges status to Client
	 * @param resp
	 * @throws IOException
	 */
	private void stopDiscovery(HttpServletResponse resp) throws IOException {
		synchronized (discoveryInfoList) {
			discoveryStop = true;
			shutdown();
			resp.getWriter().write("Stopped");
		}
	}

	/**
	 * Does discovery of given system
	 * Retrieves HA partner or cluster information if needed 
	 * Sends the discovery result to client in simple XML format
	 * @param ipAddress
	 * @param community
	 * @param snmpVersion
	 * @param timeout
	 * @param retrieveHaInfo
     * @param resp
     * @throws IOException
	 */
	private void discoverSingleSystem(String ipAddress, String community, Integer snmpVersion, String timeout, boolean retrieveHaInfo, HttpServletResponse resp) throws IOException{

		DiscoveryInfo discoveryInfo = discoverSystem(ipAddress, community, snmpVersion, timeout);

		if( discoveryInfo != null && retrieveHaInfo && discoveryInfo.isHAPair()) {

			// Does HA discovery of given system
			discoverPartnerSystem(discoveryInfo, community, snmpVersion, timeout);
		}
		
		else if (discoveryInfo != null && discoveryInfo.isCluster()) {

			// Does the cluster topology discovery of given ipaddress cluster
			discoveryInfo = DiscoveryManager.buildClusterInfo(discoveryInfo, ipAddress, community, snmpVersion, timeout);
		}

		if( discoveryInfo == null ){
			resp.getWriter().write(convertToXMLStringOnDiscoveryFailure(SNMPConstants.SNMP_NOT_RESPONDING_CODE));
		}
		else {
			// Send the discovery results to client
			resp.getWriter().write(convertToXMLStringSingleDiscovery(discoveryInfo));
		}

		destroy();
	}

	/**
	 * Starts discovery for given IP address ranges. For each ip address
	 * within the ranges a discovery thread is spawned.
	 * @param ipAddress
	 * @param community
	 * @param snmpVersion
	 * @param timeout
	 */
	private void startDiscovery(String ipAddress, String community, Integer snmpVersion, String timeout){
		noOfObjectsRetrieved = 0;
		discoveredSystems.clear();
		discoveryInfoList.clear();
		discoveryStop = false;

		// Thread pool to execute recurring threads of discovery
		threadPool = Executors.newFixedThreadPool(32);

		discoveryAddressTracker = new DiscoveryAddressTracker(ipAddress);

		while(true) {
			String ip = discoveryAddressTracker.getNextDiscoveryAddress();
			if (ip == null || !startDiscoveryThread(ip, community, snmpVersion, timeout))
				break;
		}
		// The queued discoveries still run; the threads end with the last of them
		threadPool.shutdown();
	}

	/**
	 * Manages discovery for multiple systems. The ip address, community and snmp version
	 * were bundled when adding. Hence this method handles it obtaining those details.
	 * 
	 * Each discovery uses a discovery thread.
	 * 
	 * @param ipSets
	 * @param timeout
	 */
	private void startDiscovery(List<IpSet> ipSets, String timeout) {

		noOfObjectsRetrieved = 0;
		discoveredSystems.clear();
		discoveryInfoList.clear();
		discoveryStop = false;

		// Thread pool to execute recurring threads of discovery
		threadPool = Executors.newFixedThreadPool(32);

		for (IpSet ipSet : ipSets) {
			String ip = ipSet.ip;
			String community = ipSet.community;
			int snmpVersion = ipSet.snmpVersion;

			if (!startDiscoveryThread(ip, community, snmpVersion, timeout)) {
				break;
			}
		}
		// The queued discoveries still run; the threads end with the last of them
		threadPool.shutdown();
	}

	/**
	 * Starts discovery thread for a single system
	 * 
	 * @param ipAddress
	 * @param community
	 * @param snmpVersion
	 * @param timeout
	 * @return false if the discovery is stopped or the thread could not be started
	 */
	private boolean startDiscoveryThread(String ipAddress, String community, int snmpVersion, String timeout) {
		if( discoveryStop ) {
			shutdown();
			return false;
		}
		try {
			// Spawn the discovery thread
			threadPool.execute(new DiscoverSystem(ipAddress, community, snmpVersion, timeout));
		} catch (Exception e) {
			synchronized (discoveryInfoList) {
				discoveryStop = true;
				shutdown();
			}
			return false;
		}
		return true;
	}

	/**
	 * Wipes out all the running threads of the thread pool
	 */
	private void shutdown() {

		if( threadPool != null ){
			if( !threadPool.isShutdown() ) {
				// shutdownNow interrupts running discovery threads
				threadPool.shutdownNow();
			}
		}
	}
	
	/**
	 * Discovered given IPAddress and return the DiscoveryInfo object obtained
	 * 
	 * @param ipAddress
	 * @param community
	 * @param snmpVersion
	 * @param timeout
	 * @return the DiscoveryInfo if the system is a filer, otherwise null
	 */
	private DiscoveryInfo discoverSystem( String ipAddress, String community, Integer snmpVersion, String timeout) {
		DiscoveryInfo discoveryInfo = DiscoveryManager.discoverSystem(ipAddress, community, snmpVersion, timeout);
		if (discoveryInfo == null || !discoveryInfo.isFiler() ){
			return null;
		}
		return discoveryInfo;
	}

	/**
	 * Discover Partner system
	 * 
	 * @param discoveryInfo
	 * @param community
	 * @param snmpVersion
	 * @param timeout
	 */
	private void discoverPartnerSystem( DiscoveryInfo discoveryInfo, String community, Integer snmpVersion, String timeout){
		String partnerName = discoveryInfo.getPartnerString();
		if(discoveryInfo.isConfigured() && partnerName != null && partnerName.length() > 0 ){
			DiscoveryManager.fetchPartnerInfoByName(discoveryInfo, partnerName, community, snmpVersion, timeout);
		}
	}

	/**
	 * This is run in parallel using threadpool. Each run increases the count
	 * of objects retrieved. The discoveryInfo is added should
	 * there no same IP address found in the map.
	 * 
	 * @param ipAddress
	 * @param community
	 * @param snmpVersion
	 * @param timeout
	 */
	private void getDiscoveryInfo(String ipAddress, String community, Integer snmpVersion, String timeout ) {

		if (discoveredSystems.get(ipAddress) == null) {
			DiscoveryInfo discoveryInfo = discoverSystem(ipAddress, community, snmpVersion, timeout);

			if(discoveryInfo != null && discoveryInfo.isHAPair()) {
				// Does the partner discovery and builds the struct
				discoverPartnerSystem(discoveryInfo, community, snmpVersion, timeout);
			}
			
			else if (discoveryInfo != null && discoveryInfo.isCluster()) {
				// Does the cluster discovery of given ipaddress cluster
				DiscoveryManager.buildClusterInfo(discoveryInfo, ipAddress, community, snmpVersion, timeout);
			}

			if(discoveryInfo != null && discoveryInfo.isFiler()) {
				synchronized (discoveryInfoList) {             // Synchronized the list access
					discoveredSystems.put(ipAddress, discoveryInfo);
					discoveryInfoList.add(discoveryInfo);
				}
			}
		}

		// The counter object changes on every increment, so lock on the stable list instead
		synchronized (discoveryInfoList) {
			noOfObjectsRetrieved++;
		}
	}

	/**
	 * Class to support multithreaded system discovery
	 *
	 */
	private class DiscoverSystem implements Runnable {

		private final String ipAddress;
		private final String community;
		private final Integer snmpVersion;
		private final String timeout;
		
		public DiscoverSystem(String ipAddress, String community, Integer snmpVersion, String timeout ){
			this.community = community;
			this.snmpVersion = snmpVersion;
			this.ipAddress = ipAddress;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			if (!discoveryStop)
				getDiscoveryInfo(ipAddress, community, snmpVersion, timeout);
		}
	}     

	/**
	 * Gets the start tag for XML
	 * @param key
	 * @return
	 */
	private String getStartTag( String key ) {
		return  "<" + key + ">";
	}

	/**
	 * Gets the end tag for the XML
	 * @param key
	 * @return
	 */
	private String getEndTag(String key) {
		return "</" + key + ">";
	}

	/**
	 * This is used to send the discovery result for single discovery to client
	 * @param discoveryInfo
	 * @return
	 */
	private String convertToXMLStringSingleDiscovery(DiscoveryInfo discoveryInfo) {

		StringBuffer strXML = new StringBuffer();
		strXML.append(getStartTag("discovery-result"));
		strXML.append(getStartTag("status"));
		strXML.append("passed");
		strXML.append(getEndTag("status"));
		strXML.append(DiscoveryInfo.toString(discoveryInfo));                     
		strXML.append(getEndTag("discovery-result"));
		return strXML.toString();
	}

	/**
     * This is used to send discovery failure message to client
	 * @return
	 */
	private String convertToXMLStringOnDiscoveryFailure(int statusCode){
		StringBuffer strXML = new StringBuffer();
		strXML.append(getStartTag("discovery-result"));

		strXML.append(getStartTag("status"));
		strXML.append("failed");
		strXML.append(getEndTag("status"));

		strXML.append(getStartTag("status-code"));
		strXML.append(statusCode);
		strXML.append(getEndTag("status-code"));
		
		strXML.append(getEndTag("discovery-result"));
		return strXML.toString();
	}
	
	private String convertToXMLStringMultipleDiscovery() {
		StringBuffer strXML = new StringBuffer();
		strXML.append(getStartTag("discovery-result"));

		strXML.append(getStartTag("no-of-objects"));
		strXML.append(noOfObjectsRetrieved);
		strXML.append(getEndTag("no-of-objects"));

		// Add all the discovery info struct which are retrieved as of then
		strXML.append(getStartTag("discovery-info-list"));                    
		synchronized (discoveryInfoList) { // Synchronized the list access
			for (DiscoveryInfo discoveryInfo : discoveryInfoList) {
				strXML.append(DiscoveryInfo.toString(discoveryInfo));             
			}                     
			discoveryInfoList.clear();
		}  
		strXML.append(getEndTag("discovery-info-list"));

		strXML.append(getEndTag("discovery-result"));
		return strXML.toString();
	}

	/**
	 * This is used to bundle together ip address, community, snmpversion 
	 *
	 */
	private class IpSet {
		public String ip;
		public String community;
		public int snmpVersion;
		public IpSet(String ip, String community, String snmpVersion) {
			this.ip = ip;
			if (!community.equals("null"))
				this.community = community;
			else
				this.community = DEFAULT_COMMUNITY;

			this.snmpVersion = 1;
			try {
				this.snmpVersion = Integer.parseInt(snmpVersion);
			}
			catch (NumberFormatException caught) {
				this.snmpVersion = 1;
			}

		}
	}
}
