/*
 * Reads a printer's serial number, model name and supported page description languages over SNMP.
 * Each public method goes through request, which opens a new UDP session for the call and returns
 * an empty list when nothing answers or an error occurs. The single-value getters turn that empty
 * list into null. getPdlList maps the free-text interpreter descriptions to ExtendedInfo.PDLType
 * values.
 */
package com.velralio.mobilesdk;

import android.util.Log;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SNMPv1 reads (community "public", UDP 161) of the Printer MIB and the Host Resources MIB.
 */
class SnmpUtil {

    private static final String TAG = SnmpUtil.class.getSimpleName();
    /** prtGeneralSerialNumber.1 */
    private static final OID SERIAL_NUMBER = new OID("1.3.6.1.2.1.43.5.1.1.17.1");
    /** hrDeviceDescr.1 */
    private static final OID MODEL_NAME = new OID("1.3.6.1.2.1.25.3.2.1.3.1");
    /** prtInterpreterDescription.1 (one row per PDL) */
    private static final OID INTERPRETERS = new OID("1.3.6.1.2.1.43.15.1.1.5.1");

    static String getMFPSerialNumber(String host) {
        List<String> values = request(host, SERIAL_NUMBER, false);
        return values.isEmpty() ? null : values.get(0);
    }

    static String getDeviceModelName(String host) {
        List<String> values = request(host, MODEL_NAME, false);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Keeps only the first occurrence of each type, in walk order, so interpreters described as
     * "PCL 6" and "PCLXL" give a single PCL6 entry.
     */
    static List<ExtendedInfo.PDLType> getPdlList(String host) {
        List<ExtendedInfo.PDLType> pdlList = new ArrayList<>();
        for (String description : request(host, INTERPRETERS, true)) {
            ExtendedInfo.PDLType pdl = pdlOf(description.toUpperCase(Locale.ROOT));
            if ((pdl != null) && !pdlList.contains(pdl)) {
                pdlList.add(pdl);
            }
        }
        return pdlList;
    }

    /**
     * Expects upper-cased text, and the order of the tests matters: "RPCS" is a substring of "RPCS
     * RASTER", so "RPCS Raster" is tested first and becomes RPCSR. Any text containing "PDF" wins
     * over every later match, and text that matches nothing gives null.
     */
    private static ExtendedInfo.PDLType pdlOf(String d) {
        return d.contains("PDF") ? ExtendedInfo.PDLType.PDF
                : d.contains("RPCS RASTER") ? ExtendedInfo.PDLType.RPCSR
                : d.contains("RPCS") ? ExtendedInfo.PDLType.RPCS
                : (d.contains("PCL 6") || d.contains("PCL6") || d.contains("PCLXL")) ? ExtendedInfo.PDLType.PCL6
                : d.contains("WINSTYLER") ? ExtendedInfo.PDLType.DDST : null;
    }

    /**
     * GET of one value, or a GETNEXT walk of the subtree under oid. Empty when nothing answers.
     */
    private static List<String> request(String host, OID oid, boolean walk) {
        List<String> values = new ArrayList<>();
        if (host == null) {
            return values;
        }
        Snmp snmp = null;
        try {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            CommunityTarget target = new CommunityTarget(
                    GenericAddress.parse("udp:" + host + "/161"), new OctetString("public"));
            target.setVersion(SnmpConstants.version1);
            // The timeout is in milliseconds and there is one retry, so an unreachable host blocks
            // the calling thread for about three seconds before the empty list comes back.
            target.setTimeout(1500);
            target.setRetries(1);
            // In walk mode each GETNEXT asks for the object after the last OID returned, starting
            // from the base OID itself.
            OID next = oid;
            while (true) {
                PDU pdu = new PDU();
                pdu.add(new VariableBinding(next));
                pdu.setType(walk ? PDU.GETNEXT : PDU.GET);
                ResponseEvent event = snmp.send(pdu, target);
                PDU response = (event == null) ? null : event.getResponse();
                // A timeout gives a null response. A timeout, an error status or an empty binding
                // list ends the request with whatever values were collected so far.
                if ((response == null) || (response.getErrorStatus() != 0) || (response.size() == 0)) {
                    break;
                }
                VariableBinding binding = response.get(0);
                // GETNEXT past the last row returns the next object in the MIB, so an OID outside
                // the subtree of oid marks the end of the walk.
                if (binding.getVariable().isException() || (walk && !binding.getOid().startsWith(oid))) {
                    break;
                }
                values.add(binding.getVariable().toString());
                if (!walk) {
                    break;
                }
                next = binding.getOid();
            }
        } catch (Exception e) {
            // Failures are only logged. Values gathered before the exception are still returned.
            Log.w(TAG, "SNMP request to " + host + " failed", e);
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (Exception ignore) {
                }
            }
        }
        return values;
    }
}
