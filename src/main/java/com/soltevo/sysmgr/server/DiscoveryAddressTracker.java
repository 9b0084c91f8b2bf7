/*
 * Hands out the 256 addresses ipPrefix+0 through ipPrefix+255 one at a time in ascending order,
 * then returns null once all are taken.
 */
package com.soltevo.sysmgr.server;

import java.util.Stack;

public class DiscoveryAddressTracker {
	
	private Stack<String> addressTracker = new Stack<String>();

	public DiscoveryAddressTracker(String ipPrefix) {
		for(int i =  255; i >= 0; i--){
			addressTracker.push(ipPrefix+i);
		}
	}

	public synchronized String getNextDiscoveryAddress() {
		// Pop from the stack
		if(addressTracker.isEmpty()){
			return null;
		}
		String ipAddress = addressTracker.pop();
		return ipAddress;
	}

}
