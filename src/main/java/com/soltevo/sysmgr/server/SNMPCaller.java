/*
 * Sends SNMP requests over UDP to community-string targets using SNMP4J. snmpGet issues one GET
 * for a list of OIDs and returns the raw ResponseEvent. snmpWalk repeats GETNEXT from a starting
 * OID and collects bindings while the returned OIDs still contain it. Each call opens its own
 * transport and closes it before returning or rethrowing an IOException.
 */
package com.soltevo.sysmgr.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPCaller
{
    private static final String ADDRESS_SEPARATOR = "/";

    /**
     * Default timeout in milliseconds; snmpWalk always uses this value.
     */
    private static int TIMEOUT_TIME = 2000;

    public ResponseEvent snmpGet(String strAddress, String community, String snmpPort, int snmpVersion, String timeout,
            String[] strOID) throws IOException
    {
        ResponseEvent responseEvent = null;
        OctetString communityOctet = new OctetString(community);
        String completeAddress = strAddress + ADDRESS_SEPARATOR + snmpPort;
        Address targetaddress = new UdpAddress(completeAddress);
        CommunityTarget comtarget = new CommunityTarget();
        comtarget.setCommunity(communityOctet);
        comtarget.setVersion(snmpVersion);
        comtarget.setAddress(targetaddress);
        int timeoutVal = TIMEOUT_TIME;
        // The timeout string is in milliseconds; a non-numeric value throws NumberFormatException
        // before any socket is opened.
        if (timeout != null)
        {
            timeoutVal = Integer.parseInt(timeout);
        }
        comtarget.setTimeout(timeoutVal);

        PDU pdu = new PDU();
        for (String oid : strOID)
        {
            pdu.add(new VariableBinding(new OID(oid)));
        }

        pdu.setType(PDU.GET);
        // The socket opens once the request is built, so a bad parameter leaves none open
        TransportMapping transport = new DefaultUdpTransportMapping();
        Snmp snmp = new Snmp(transport);
        snmp.listen();
        try
        {
            // When the agent does not answer within the timeout, the event's response PDU is null;
            // no exception is thrown.
            responseEvent = snmp.get(pdu, comtarget);
        }
        catch (IOException ioe)
        {
            snmp.close();
            throw ioe;
        }
        snmp.close();
        return responseEvent;
    }

    public List<VariableBinding> snmpWalk(String strAddress, String community, String snmpPort, int snmpVersion,
            String timeout, String strOID) throws IOException
    {
        ResponseEvent response = null;
        PDU pduResponse;
        List<VariableBinding> list = new ArrayList<VariableBinding>();
        OctetString communityOctet = new OctetString(community);
        String completeAddress = strAddress + ADDRESS_SEPARATOR + snmpPort;
        Address targetaddress = new UdpAddress(completeAddress);
        CommunityTarget comtarget = new CommunityTarget();
        comtarget.setCommunity(communityOctet);
        comtarget.setVersion(snmpVersion);
        comtarget.setTimeout(TIMEOUT_TIME);
        comtarget.setAddress(targetaddress);
        PDU pdu = new PDU();
        pdu.add(new VariableBinding(new OID(strOID)));
        pdu.setType(PDU.GETNEXT);
        String key = "";
        TransportMapping transport = new DefaultUdpTransportMapping();
        Snmp snmp = new Snmp(transport);
        snmp.listen();

        // Each pass asks for the next OID after the last one seen. For example, starting at
        // 1.3.6.1.2.1.1 it receives 1.3.6.1.2.1.1.1.0, then asks for that OID's successor.
        do
        {
            try
            {
                response = snmp.getNext(pdu, comtarget);
            }
            catch (IOException ioe)
            {
                snmp.close();
                throw ioe;
            }
            pduResponse = response.getResponse();
            // If no response arrives within the timeout, the walk ends with whatever it has
            // collected so far.
            if (pduResponse == null)
            {
                break;
            }
            VariableBinding elem = pduResponse.get(0);

            String pair = elem.toString();
            // The key is the OID text before the '=' in the binding's "oid = value" string.
            int index = pair.indexOf("=");
            key = pair.substring(0, index).trim();
            // The first OID outside the subtree is neither added nor requested again, and the loop
            // condition then stops the walk.
            if (key.contains(strOID))
            {
                list.add(elem);
            }
            pdu.set(0, new VariableBinding(new OID(key)));
        }
        while (key.contains(strOID));
        snmp.close();
        return list;
    }
}
