/*
 * Probes network devices over SNMP on UDP port 161 with the community "public". It checks whether
 * a device's description matches a brand list, reads the device's name, location and
 * page-description-language list, picks a PDL code from that list, and reads scan and energy
 * integers from enterprise OIDs. Every request opens its own SNMP4J UDP transport and Snmp
 * session, sends one GET or loops GETNEXT/GETBULK until the reply leaves the requested subtree,
 * then closes both. isRicohDevice stores the SNMP version that answered in the static
 * deviceSnmpVersion, which getDeviceName, getDeviceLocal, getPdlList and all scan and energy reads
 * then use, so it should run first for a device. Because that field is shared, probing two devices
 * at once can make one use the other's version. Network failures are caught and come back as -1,
 * false, null, or empty strings and lists.
 */
package com.velralio.smartprint.discovery;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Holds no instance state: all members are static, and deviceSnmpVersion is the only mutable
 * field, read by every scan and device-info request.
 */
public class SnmpUtil {

    /**
     * logging
     */
    private static final Logger logger = LoggerFactory.getLogger(SnmpUtil.class);

    /**
     * Joined around the ip as PROCOTOL + ip + PORT, giving SNMP4J's address form "udp:<ip>/161",
     * which GenericAddress.parse turns into a UDP address; every request method builds its target
     * this way.
     */
    private static final String PROCOTOL = "udp:";

    private static final String PORT = "/161";

    /**
     * With one retry SNMP4J makes up to two attempts, each waiting TIME_OUT milliseconds, so a
     * silent host costs about 3 seconds per request; isRicohDevice can make three such requests,
     * about 9 seconds.
     */
    private static final int RETRIES = 1;

    /**
     * Per-attempt wait in milliseconds, passed to CommunityTarget.setTimeout by every request
     * method.
     */
    private static final int TIME_OUT = 1500;

    /** GJ 機種名稱. */
    private static final String GJ_NAMES = "IPSIO SG 3100SF, AFICIOSG3100SNW, AFICIOSG3110SFNW, SG3100SNW, SG3110SFNW," +
            " IPSIO SG 3100, IPSIO SG 2010L, IPSIO SG 2100, AFICIOSG3110DN, AFICIOSG3110DNW, AFICIOSG2100N," +
            " SG3110DN, SG3110DNW, SG2100N," +
            "IPSIO SG 7100, AFICIOSG7100DN, SG7100DN";

    /**
     * 0 and 1 are SNMP4J's version1 and version2c codes. This static is shared by every device and
     * thread. isRicohDevice sets it for the device it probed last: 1 when only v2c answered, else 0.
     */
    private static int deviceSnmpVersion = 0;

    private static final int SO_TIME_OUT = 10000;

    /**
     * Two description OIDs from standard MIBs, a host-resources device description row and the
     * system description subtree. fetchSnmpResult with version 0 sends only the row chosen by
     * oidsIndex, while version 1 sends both in one GET, so isRicohDevice can try each under v1 and
     * then both together under v2c.
     */
    private static final int[][] RICOH_DEVICE_OIDS =
            {{1, 3, 6, 1, 2, 1, 25, 3, 2, 1, 3, 1}, {1, 3, 6, 1, 2, 1, 1, 1}
            };

    /**
     * sysName.0 from the standard system group; read as text by getDeviceName.
     */
    private static final int[][] RICOH_DEVICE_NAME_OIDS = {{1, 3, 6, 1, 2, 1, 1, 5, 0}};

    /**
     * sysLocation.0 from the standard system group; read as text by getDeviceLocal.
     */
    private static final int[][] RICOH_DEVICE_LOCAL_OIDS = {{1, 3, 6, 1, 2, 1, 1, 6, 0}};

    /**
     * Starting point of the PDL walk in the Printer MIB interpreter table; GETNEXT from here
     * returns the rows that follow it.
     */
    private static final int[] PDL_OID = {1, 3, 6, 1, 2, 1, 43, 15, 1, 1, 5, 1, 0};

    /**
     * Column prefix the PDL walk must stay under; snmpWalk stops at the first returned OID that
     * does not start with it, whatever start OID it was given.
     */
    private static final int[] PDL_COMPARE_OID = {1, 3, 6, 1, 2, 1, 43, 15, 1, 1, 5, 1};

    /**
     * Printer MIB input table instance probed by isGloriaServer; only a Null or noSuchObject
     * value, or no reply at all, keeps that probe's result true.
     */
    private static final int[] PRT_INPUT_ENTRY_OID = {1, 3, 6, 1, 2, 1, 43, 8, 2, 1, 2, 1, 1};

    /**
     * Matched by isRicohDevice(StringBuffer) as case-insensitive substrings of the returned
     * description text, so an entry matches wherever its letters appear, even inside a longer
     * word, and the first hit ends the search.
     */
    private static final String[] RICOH_DEVICES = {
            "ricoh", "savin", "gestetner", "lanier", "nrg",
            "infotec", "infoprint", "ikon", "sp", "gelsprinter", "rfg",
    };

    /**
     * scan info OID
     */
    private static final int[] RICOH_ENG_SCAN_FUNCTION_OIDS = {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 16, 21, 0};

    /**
     * Read as an integer by isScanSupported, which reports support only for the values 1 and 2.
     */
    private static final int[] RICOH_ENG_SCAN_COMMON_DRIVE_DISABLE_OIDS =
            {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 16, 33, 0};

    /**
     * Scan read area reference position table type.
     */
    private static final int[] RICOH_ENG_SCAN_READ_AREA_REFERENCE_POSITION_TBL_TYPE_OIDS =
            {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 16, 36, 2, 1, 2};
    /**
     * Scan horizontal value, indexed like the type table above.
     */
    private static final int[] RICOH_ENG_SCAN_READ_AREA_REFERENCE_POSITION_TBL_HORIZON_OIDS =
            {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 16, 36, 2, 1, 3};

    /**
     * Scan media dimension max feed table type.
     */
    private static final int[] RICOH_ENG_SCAN_MEDIA_DIM_MAX_FEED_TBL_TYPE_OIDS =
            {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 16, 35, 2, 1, 2};
    /**
     * Scan max width value, indexed like the type table above.
     */
    private static final int[] RICOH_ENG_SCAN_MEDIA_DIM_MAX_FEED_TBL_MAX_WIDTH_UM_OIDS =
            {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 16, 35, 2, 1, 3};
    /**
     * Scan max height value, indexed like the type table above.
     */
    private static final int[] RICOH_ENG_SCAN_MEDIA_DIM_MAX_FEED_TBL_MAX_HEIGHT_UM_OIDS =
            {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 16, 35, 2, 1, 4};

    /**
     * Read by isSupportAutoDetect, which returns true only when the value is exactly 1.
     */
    private static final int[] RICOH_ENG_SCAN_RECOGNIZE_PAPER_SIZE =
            {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 16, 7, 0};

    /**
     * Read by fetchEnergyStatCurrent, which hands the raw integer to callers, or -1 when nothing
     * usable came back.
     */
    private static final int[] RICOH_ENG_ENERGY_STAT_CURRENT =
            {1, 3, 6, 1, 4, 1, 367, 3, 2, 1, 2, 17, 2, 0};

    /**
     * Searched inside the upper-cased PDL list, so entries must stay upper case to match; the
     * short entry "XL" matches any description containing those two letters, such as "PCL XL".
     */
    private static final String[] PCL6_STRS = {"PCL 6", "PCL6", "PCLXL", "XL"};

    /**
     * @param oids oids
     * @return 該 value, otherwise return -1.
     */
    private static int fetchScanSnmpInfo(String ip, int[] oids) {
        logger.trace("fetchScanSnmpInfo(String, int[]) - start");

        // Stays -1 when there is no reply, the value is not an Integer32, or any exception is
        // thrown, so a device that truly reports -1 looks the same as a failure.
        int oidValue = -1; // OID not found, return -1.
        Address targetAddress = GenericAddress.parse(PROCOTOL + ip + PORT);
        Snmp snmp = null;
        DefaultUdpTransportMapping transport = null;
        try {
            // create and start UDP transport. after this, snmp can receive response.
            transport = new DefaultUdpTransportMapping();
            snmp = new Snmp(transport);
            transport.listen();
            // create Target to access and send request with SNMP.
            CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString("public")); // "public"
            target.setAddress(targetAddress);
            target.setRetries(RETRIES);
            target.setTimeout(TIME_OUT);
            // Uses the version isRicohDevice stored last; if it has never run, this is 0 and the
            // request goes out as v1.
            target.setVersion(deviceSnmpVersion);
            // create request to specific OID, set in PDU, and send with SNMP.
            PDU pdu = new PDU();
            OID oid = new OID(oids);
            pdu.add(new VariableBinding(oid));
            pdu.setType(PDU.GET);
            // Synchronous send: blocks until a reply arrives or all attempts time out; on timeout
            // SNMP4J returns an event whose response is null, which lands in the responsePdu-null
            // branch.
            ResponseEvent respEvnt = snmp.send(pdu, target);
            // get PDU from response and select the wanted one.
            if (respEvnt != null) {
                PDU responsePdu = respEvnt.getResponse();
                if (responsePdu != null) {
                    logger.info("responsePdu.toString() --> " + responsePdu.toString());
                    Variable variable = responsePdu.getVariable(oid);
                    // Counter and Gauge types are not Integer32 in SNMP4J, and a v2c noSuchObject
                    // comes back as a non-integer variable, so both cases yield -1.
                    if (variable != null && variable instanceof Integer32) {
                        Integer32 integer32 = (Integer32) variable;
                        oidValue = integer32.getValue();
                    } else {
                        logger.error("Variable is null, or is not an Integer32 instance!");
                    }
                } else {
                    logger.error("responsePdu is null!");
                }
            } else {
                logger.error("respEvnt is null!");
            }
            transport.close();
            snmp.close();
        } catch (IOException e) {
            logger.warn("fetchScanSnmpInfo(String, int[])", e);

            e.printStackTrace();
        } catch (Exception e) {
            logger.warn("fetchScanSnmpInfo(String, int[])", e);

            e.printStackTrace();
        } finally {
            // Runs on every path, including after the try block already closed both; an
            // IOException from a repeat close is only logged.
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException ignore) {
                    logger.warn("fetchScanSnmpInfo(String, int[]) - exception ignored", ignore);

                }
            }
            if (transport != null) {
                try {
                    transport.close();
                } catch (IOException ignore) {
                    logger.warn("fetchScanSnmpInfo(String, int[]) - exception ignored", ignore);

                }
            }
        }
        logger.info("oidValue=" + oidValue);
        logger.trace("fetchScanSnmpInfo(String, int[]) - end");
        return oidValue;
    }

    /**
     * Walks one table column from oids and returns its Integer32 values in the order the device
     * returns rows. The loop ends when a returned OID leaves the column, when a reply is missing,
     * or on an exception; in the last two cases the list holds whatever was gathered so far,
     * possibly nothing. The walkScanTbl* methods pair two such lists by position, so row order is
     * what links a key to its value.
     */
    private static ArrayList<Integer32> walkScanSnmpInfo(String ip, int[] oids) {
        logger.trace("walkScanSnmpInfo(String, int[]) - start");

        ArrayList<Integer32> arrayList = new ArrayList<>();
        OID startOid = new OID(oids);
        // oid is moved to each returned binding's OID, so the next request continues just past the
        // last row seen.
        OID oid = startOid;
        Address targetAddress = GenericAddress.parse(PROCOTOL + ip + PORT);
        Snmp snmp = null;
        DefaultUdpTransportMapping transport = null;
        boolean loopFlag = true;
        try {
            // create and start UDP transport. after this, snmp can receive response.
            transport = new DefaultUdpTransportMapping();
            snmp = new Snmp(transport);
            transport.listen();
            // create Target to access and send request with SNMP.
            CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString("public")); // "public"
            target.setAddress(targetAddress);
            target.setRetries(RETRIES);
            target.setTimeout(TIME_OUT);
            target.setVersion(deviceSnmpVersion);
            // create request to specific OID, set in PDU, and send with SNMP.
            while (loopFlag) {
                PDU pdu = new PDU();
                pdu.add(new VariableBinding(oid));
                // v1 has no GETBULK, so each round trip fetches a single row with GETNEXT; under
                // v2c GETBULK asks for up to 9 rows per request. Example: a 20-row column needs 21
                // requests under v1 and, at 9 rows per reply, 3 under v2c.
                if (deviceSnmpVersion == 0) {
                    pdu.setType(PDU.GETNEXT);
                } else {
                    pdu.setType(PDU.GETBULK);
                }
                // Non-repeaters 0 makes the single requested OID repeatable under GETBULK, and 9
                // caps the rows per reply.
                pdu.setNonRepeaters(0);
                pdu.setMaxRepetitions(9);

                ResponseEvent respEvnt = snmp.send(pdu, target);
                // get PDU from response and select the wanted one.
                if (respEvnt != null) {
                    PDU responsePdu = respEvnt.getResponse();
                    if (responsePdu != null) {
                        for (VariableBinding variableBinding : responsePdu.getVariableBindings()) {
                            oid = variableBinding.getOid();
                            // Example: starting at ...16.36.2.1.2, replies ...36.2.1.2.1 and
                            // ...36.2.1.2.2 pass the prefix test, while ...36.2.1.3.1 from the
                            // next column fails it and stops both the for loop and the while loop.
                            // Under GETBULK a reply often runs past the column end, and this check
                            // discards the overrun.
                            if (oid == null || !oid.startsWith(startOid)) {
                                logger.info("Traverse the given OID done.");
                                loopFlag = false;
                                break;
                            } else {
                                Variable variable = variableBinding.getVariable();
                                // Non-integer values are dropped without a placeholder, so the
                                // list can be shorter than the row count; the walkScanTbl* methods
                                // return null when the paired lists' sizes then differ.
                                if (variable != null && variable instanceof Integer32) {
                                    Integer32 oidValue = (Integer32) variable;
                                    arrayList.add(oidValue);
                                }
                            }
                        }

                    } else {
                        // Breaking out keeps the rows already collected; callers cannot tell a
                        // cut-short walk from a complete one.
                        logger.error("responsePdu is null!");
                        break;
                    }
                } else {
                    logger.error("responseEvent is null!");
                    break;
                }
            }
            transport.close();
            snmp.close();
        } catch (IOException e) {
            logger.warn("walkScanSnmpInfo(String, int[])", e);

            e.printStackTrace();
        } catch (Exception e) {
            logger.warn("walkScanSnmpInfo(String, int[])", e);

            e.printStackTrace();
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException ignore) {
                    logger.warn("walkScanSnmpInfo(String, int[]) - exception ignored", ignore);

                }
            }
            if (transport != null) {
                try {
                    transport.close();
                } catch (IOException ignore) {
                    logger.warn("walkScanSnmpInfo(String, int[]) - exception ignored", ignore);

                }
            }
        }
        logger.trace("walkScanSnmpInfo(String, int[]) - end");
        return arrayList;
    }

    /**
     * Each call performs a fresh SNMP GET; the returned integer is a bit set tested by
     * isScanReadAheadSupported (bit value 8) and isScanRemoteTwainSupported (bit value 4).
     */
    private static int fetchScanFunction(String ip) {
        logger.trace("fetchScanFunction(String) - start");
        int returnint = fetchScanSnmpInfo(ip, RICOH_ENG_SCAN_FUNCTION_OIDS);
        logger.trace("fetchScanFunction(String) - end");
        return returnint;
    }

    /**
     * Returns the raw value or -1; isScanSupported interprets it.
     */
    private static int fetchScanCommonDrive(String ip) {
        logger.trace("fetchScanCommonDrive(String) - start");

        int returnint = fetchScanSnmpInfo(ip, RICOH_ENG_SCAN_COMMON_DRIVE_DISABLE_OIDS);
        logger.trace("fetchScanCommonDrive(String) - end");
        return returnint;
    }

    /**
     * Public passthrough of fetchScanSnmpInfo; the meaning of the returned integer is left to the
     * caller, with -1 for no usable reply.
     */
    public static int fetchEnergyStatCurrent(String ip) {
        logger.trace("fetchEnergyStatCurrent(String) - start");

        int returnint = fetchScanSnmpInfo(ip, RICOH_ENG_ENERGY_STAT_CURRENT);
        logger.trace("fetchEnergyStatCurrent(String) - end");
        return returnint;
    }

    /**
     * A -1 from a failed read, like any value other than 1 or 2, reports no support.
     */
    public static boolean isScanSupported(String ip) {
        logger.trace("isScanSupported(String) - start");
        int scanCommonDriveOidValue = fetchScanCommonDrive(ip);
        if (scanCommonDriveOidValue == 1 || scanCommonDriveOidValue == 2) {
            // Either 1 or 2 indicates the device supports scan mode.
            logger.trace("isScanSupported(String) - end");
            return true;
        } else {
            logger.trace("isScanSupported(String) - end");
            return false;
        }
    }

    public static boolean isScanReadAheadSupported(String ip) {
        logger.trace("isScanReadAheadSupported(String) - start");

        int scanFunctionOidValue = fetchScanFunction(ip);
        // The -1 test must come first: -1 has every bit set in two's complement, so -1 & 8 would
        // equal 8 and report support for a device that never answered.
        if (scanFunctionOidValue == -1) { // OID did not found.
            // return false, because scan not supported.
            logger.trace("isScanReadAheadSupported(String) - end");
            return false;
        } else if ((scanFunctionOidValue & 8) == 8) {
            // Example: 12 (binary 1100) & 8 = 8 gives true; 4 & 8 = 0 gives false.
            logger.trace("isScanReadAheadSupported(String) - end");
            return true;
        } else {
            logger.trace("isScanReadAheadSupported(String) - end");
            return false;
        }
    }

    /**
     * 取得是否支援 Twain. <br/>
     *
     * @param ip printer's ip.
     * @return true if remote TWAIN scan is supported, false if not or if the OID was not found.
     */
    public static boolean isScanRemoteTwainSupported(String ip) {
        logger.trace("isScanRemoteTwainSupported(String) - start");

        int scanRemoteTwainOidValue = fetchScanFunction(ip);
        // Same guard as in isScanReadAheadSupported, since -1 & 4 would also equal 4.
        if (scanRemoteTwainOidValue == -1) { // OID did not found.
            // return false, because scan not supported.
            logger.trace("isScanRemoteTwainSupported(String) - end");
            return false;
        } else if ((scanRemoteTwainOidValue & 4) == 4) {
            // Example: 6 (binary 110) & 4 = 4 gives true; 8 & 4 = 0 gives false.
            logger.trace("isScanRemoteTwainSupported(String) - end");
            return true;
        } else {
            logger.trace("isScanRemoteTwainSupported(String) - end");
            return false;
        }
    }

    /**
     * 取得所有掃描的 Horizon. <br/>
     * @see #walkScanSnmpInfo(String, int[])
     * @return if unsupported return null, else if no source correspond return {}.
     */
    public static Map<Integer, Integer> walkScanTblHorizonValues(String ip) {
        logger.trace("walkScanTblHorizonValues(String) - start");

        Map<Integer, Integer> scanTblHorizonValues = new HashMap<>();
        // Two separate walks of sibling columns of the same table; row i of keys is paired with
        // row i of values, which holds as long as both walks return rows in the same order and
        // neither drops a row.
        ArrayList<Integer32> keys = walkScanSnmpInfo(ip, RICOH_ENG_SCAN_READ_AREA_REFERENCE_POSITION_TBL_TYPE_OIDS);
        ArrayList<Integer32> values = walkScanSnmpInfo(ip, RICOH_ENG_SCAN_READ_AREA_REFERENCE_POSITION_TBL_HORIZON_OIDS);
        // null means no rows or no reply for either column, or the two columns differ in row
        // count. An empty map means rows came back but
        // none had a known type key, so callers must treat the two cases differently.
        if (keys.isEmpty() || values.isEmpty() || keys.size() != values.size()) {
            // Request OID not support, return null.
            logger.trace("walkScanTblHorizonValues(String) - end");
            return null;
        } else {
            // Only type keys 2 and 3 are kept; any other key is logged and skipped, and a repeated
            // key overwrites the earlier value. Example: keys [2, 3, 5] with values [100, 200,
            // 300] give {2=100, 3=200}.
            for (int i = 0; i < keys.size(); i++) {
                // target OID's value correspond source.
                if (keys.get(i).getValue() == 2) {
                    scanTblHorizonValues.put(2, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 3) {
                    scanTblHorizonValues.put(3, values.get(i).getValue());
                } else {
                    logger.info("Unsupported ScanTblHorizon Key : " + keys.get(i).getValue());
                }
            }
            logger.trace("walkScanTblHorizonValues(String) - end");
            return scanTblHorizonValues;
        }
    }

    /**
     * 取得所有掃描的 MaxWidth. <br/>
     * @see #walkScanSnmpInfo(String, int[])
     * @return if unsupported return null, else if no source correspond return {}.
     */
    public static Map<Integer, Integer> walkScanTblMaxWidthValues(String ip) {
        logger.trace("walkScanTblMaxWidthValues(String) - start");

        Map<Integer, Integer> scanTblMaxWidthValues = new HashMap<>();
        // Walks the same type column that walkScanTblMaxHeightValues walks, so calling both issues
        // four column walks in total, each opening its own session.
        ArrayList<Integer32> keys =
                walkScanSnmpInfo(ip, RICOH_ENG_SCAN_MEDIA_DIM_MAX_FEED_TBL_TYPE_OIDS);
        ArrayList<Integer32> values =
                walkScanSnmpInfo(ip, RICOH_ENG_SCAN_MEDIA_DIM_MAX_FEED_TBL_MAX_WIDTH_UM_OIDS);
        // Null when either walk came back empty or the lengths differ; an empty map means only
        // that no row carried one of the listed type keys.
        if (keys.isEmpty() || values.isEmpty() || keys.size() != values.size()) {
            // Request OID not support, return null.
            logger.trace("walkScanTblMaxWidthValues(String) - end");
            return null;
        } else {
            // Keeps only the eight listed type keys; a key outside the list is logged and skipped,
            // and a repeated key keeps the last value. Example: keys [11, 99, 303] with values
            // [210000, 5, 297000] give {11=210000, 303=297000}.
            for (int i = 0; i < keys.size(); i++) {
                // target OID's value correspond source.
                if (keys.get(i).getValue() == 11) {
                    scanTblMaxWidthValues.put(11, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 12) {
                    scanTblMaxWidthValues.put(12, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 101) {
                    scanTblMaxWidthValues.put(101, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 102) {
                    scanTblMaxWidthValues.put(102, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 201) {
                    scanTblMaxWidthValues.put(201, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 202) {
                    scanTblMaxWidthValues.put(202, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 303) {
                    scanTblMaxWidthValues.put(303, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 306) {
                    scanTblMaxWidthValues.put(306, values.get(i).getValue());
                } else {
                    logger.info("Unsupported ScanTblMaxWidth Key : " + keys.get(i).getValue());
                }
            }
            logger.trace("walkScanTblMaxWidthValues(String) - end");
            return scanTblMaxWidthValues;
        }
    }

    /**
     * 取得所有掃描的 MaxHeight. <br/>
     * @see #walkScanSnmpInfo(String, int[])
     * @return if unsupported return null, else if no source correspond return {}.
     */
    public static Map<Integer, Integer> walkScanTblMaxHeightValues(String ip) {
        logger.trace("walkScanTblMaxHeightValues(String) - start");

        Map<Integer, Integer> scanTblMaxHeightValues = new HashMap<>();
        // Keys come from the same type column as walkScanTblMaxWidthValues, so a key present in
        // both maps refers to the same type entry, provided the device returned the same rows to
        // both walks.
        ArrayList<Integer32> keys =
                walkScanSnmpInfo(ip, RICOH_ENG_SCAN_MEDIA_DIM_MAX_FEED_TBL_TYPE_OIDS);
        ArrayList<Integer32> values =
                walkScanSnmpInfo(ip, RICOH_ENG_SCAN_MEDIA_DIM_MAX_FEED_TBL_MAX_HEIGHT_UM_OIDS);
        if (keys.isEmpty() || values.isEmpty() || keys.size() != values.size()) {
            // Request OID not support, return null.
            logger.trace("walkScanTblMaxHeightValues(String) - end");
            return null;
        } else {
            // Accepts exactly the key set used for widths, so the width and height maps can be
            // joined key by key; other keys are logged and dropped.
            for (int i = 0; i < keys.size(); i++) {
                // target OID's value correspond source.
                if (keys.get(i).getValue() == 11) {
                    scanTblMaxHeightValues.put(11, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 12) {
                    scanTblMaxHeightValues.put(12, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 101) {
                    scanTblMaxHeightValues.put(101, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 102) {
                    scanTblMaxHeightValues.put(102, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 201) {
                    scanTblMaxHeightValues.put(201, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 202) {
                    scanTblMaxHeightValues.put(202, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 303) {
                    scanTblMaxHeightValues.put(303, values.get(i).getValue());
                } else if (keys.get(i).getValue() == 306) {
                    scanTblMaxHeightValues.put(306, values.get(i).getValue());
                } else {
                    logger.info("Unsupported ScanTblMaxHeight Key : " + keys.get(i).getValue());
                }
            }
            logger.trace("walkScanTblMaxHeightValues(String) - end");
            return scanTblMaxHeightValues;
        }
    }

    /**
     * Returns true only for the value 1; -1 from a failed or non-integer read and every other
     * value give false.
     */
    public static boolean isSupportAutoDetect(String ip) {
        int fetchResult = fetchScanSnmpInfo(ip, RICOH_ENG_SCAN_RECOGNIZE_PAPER_SIZE);
        return fetchResult == 1;
    }

    /**
     * Probes in three steps: a v1 GET of the first description OID, then a v1 GET of the second,
     * then a v2c GET of both together. The first non-empty reply is tested against the brand list.
     * deviceSnmpVersion becomes 1 only when the v2c step answered, 0 when a v1 step answered, and
     * stays unchanged when nothing answered; it is written even when the brand test then fails.
     */
    public static boolean isRicohDevice(String ip) {
        logger.trace("isRicohDevice(String) - start");

        boolean result = false;
        StringBuffer response = fetchSnmpResult(ip, RICOH_DEVICE_OIDS, PDU.GET, 0, 0);
        // fetchSnmpResult returns a buffer, never null, so the length is the test that decides: an
        // empty buffer means no text came back.
        if (response == null || response.length() == 0) {
            response = fetchSnmpResult(ip, RICOH_DEVICE_OIDS, PDU.GET, 0, 1);
        }
        if (response == null || response.length() == 0) {
            // fetchSnmpResult with version 1 ignores oidsIndex and sends every OID in the array,
            // so -1 here is never used as an index.
            response = fetchSnmpResult(ip, RICOH_DEVICE_OIDS, PDU.GET, 1, -1);
            if (response == null || response.length() == 0) {
                logger.trace("isRicohDevice(String) - end");
                return result;
            }
            deviceSnmpVersion = 1;
        } else {
            deviceSnmpVersion = 0;
        }
        // The overload taking a StringBuffer does the case-insensitive brand match on the joined
        // description text.
        result = isRicohDevice(response);
        logger.trace("isRicohDevice(String) - end");
        return result;
    }

    public static String getDeviceName(String ip) {
        logger.trace("getDeviceName(String) - start");

        // fetchSnmpResult returns an empty buffer rather than null when nothing usable came back,
        // so callers see an empty string on failure. Index 0 picks the only OID of the one-row
        // array under v1; under v2c every row is sent, which here is the same single OID.
        StringBuffer result = fetchSnmpResult(ip, RICOH_DEVICE_NAME_OIDS, PDU.GET, deviceSnmpVersion, 0);
        if (result == null) {
            logger.trace("getDeviceName(String) - end");
            return null;
        }
        String deviceName = result.toString();
        logger.trace("getDeviceName(String) - end");
        return deviceName;
    }

    public static String getDeviceLocal(String ip) {
        logger.trace("getDeviceLocal(String) - start");

        // Same shape as getDeviceName; an unanswered request gives an empty string.
        StringBuffer result = fetchSnmpResult(ip, RICOH_DEVICE_LOCAL_OIDS, PDU.GET, deviceSnmpVersion, 0);
        if (result == null) {
            logger.trace("getDeviceLocal(String) - end");
            return null;
        }
        String deviceLocal = result.toString();
        logger.trace("getDeviceLocal(String) - end");
        return deviceLocal;
    }

    public static String getPdlList(String ip) {
        logger.trace("getPdlList(String) - start");

        // Walks the interpreter column with the stored version. Each value is followed by '%', and
        // commas appear only between bindings of the same reply. Example: a v2c reply with three
        // rows plus overrun gives "PCL 6%,RPCS%,PDF%,", the trailing comma coming from the
        // out-of-column binding; v1 returns one row per reply, which gives "PCL 6%RPCS%PDF%".
        StringBuffer result = snmpWalk(ip, PDL_OID, deviceSnmpVersion);
        if (result == null) {
            logger.trace("getPdlList(String) - end");
            return null;
        }
        String pdlList = result.toString();
        logger.trace("getPdlList(String) - end");
        return pdlList;
    }

    /**
     * Picks a PDL code by priority from the list built by getPdlList and the model name. "RPCS
     * RASTER" gives 1. A PCL6 token or a model in the use_pcl6_model_names resource gives 3.
     * "WINSTYLER" gives 4, a plain "RPCS%" entry gives 0, and anything else gives -1. Order
     * decides ties: a list holding both "RPCS Raster%" and "PCL 6%" gives 1.
     */
    public static int getPdl(String str, String name) {
        logger.trace("getPdl(String, String) - start");

        logger.info("pdl list :" + str);
        logger.info("name :" + name);
        int pdl;
        // Checking name here matters: usePCL6 lower-cases modelName and would throw on null.
        if (str == null || name == null) {
            pdl = -1;
        } else if (isSupportRPCSR(str, name)) {
            pdl = 1; // RPCS Raster
        } else if (isSupportPCL6(str)) {
            pdl = 3; // PCL6
        } else if (usePCL6(name)) {
            pdl = 3; // PCL6
        } else if (isSupportDDST(str)) {
            pdl = 4; // DDST
        } else if (isSupportRPCS(str)) {
            pdl = 0; // RPCS
        } else {
            pdl = -1;
        }
        logger.trace("getPdl(String, String) - end");
        return pdl;
    }

    /**
     * Walk specialised to the PDL column: the start OID and version come from the arguments, but
     * the stop prefix is always PDL_COMPARE_OID. Values are returned as text, each followed by
     * '%'; network failures leave whatever was gathered, possibly an empty buffer, so getPdlList
     * gives an empty string rather than null on no reply.
     */
    private static StringBuffer snmpWalk(String ip, int[] oid, int version) {
        logger.trace("snmpWalk(String, int[], int) - start");

        boolean loopFlag = true;
        int maxRepetitions = 9;
        Address targetAddress = null;
        OID startOid = null;
        OID oid1 = null;
        startOid = new OID(oid);
        oid1 = new OID(PDL_COMPARE_OID);
        targetAddress = GenericAddress.parse(PROCOTOL + ip + PORT);
        StringBuffer sb = new StringBuffer();
        Snmp snmp = null;
        DefaultUdpTransportMapping transport = null;
        try {
            transport = new DefaultUdpTransportMapping();
            snmp = new Snmp(transport);
            transport.listen();
            CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString("public"));
            target.setAddress(targetAddress);
            target.setRetries(RETRIES);
            target.setTimeout(TIME_OUT);
            target.setVersion(version);
            while (loopFlag) {
                PDU pdu = new PDU();
                // Each round starts from the last OID returned, so no row is requested twice.
                pdu.add(new VariableBinding(startOid));
                if (version == 0) {
                    pdu.setType(PDU.GETNEXT);
                } else {
                    pdu.setType(PDU.GETBULK);
                }
                pdu.setNonRepeaters(0);
                pdu.setMaxRepetitions(maxRepetitions);
                ResponseEvent respEvnt = snmp.send(pdu, target);
                if (respEvnt != null) {
                    PDU responsePdu = respEvnt.getResponse();
                    if (responsePdu != null) {
                        List<VariableBinding> bindings = (List<VariableBinding>) responsePdu.getVariableBindings();
                        for (VariableBinding variableBinding : bindings) {
                            logger.info(variableBinding.getOid() + " : " + variableBinding.getVariable());
                            // VariableBinding.equals compares OID and value, so only the first
                            // binding of each reply goes without a leading comma; a binding
                            // outside the column still receives a comma before the loop ends.
                            if (!bindings.get(0).equals(variableBinding)) {
                                sb.append(",");
                            }
                            startOid = variableBinding.getOid();
                            if (startOid != null && startOid.startsWith(oid1)) {
                                // The '%' after each value marks where an entry ends;
                                // isSupportRPCS depends on it to match a standalone "RPCS" entry.
                                sb.append(variableBinding.toValueString()).append("%");
                            } else {
                                logger.info("Traverse the pdl node done.");
                                loopFlag = false;
                                break;
                            }
                        }
                    } else {
                        logger.error("snmpWalk responsePdu is null!");
                        break;
                    }
                } else {
                    logger.error("snmpWalk respEvnt is null!");
                    break;
                }
            }
            transport.close();
            snmp.close();

            logger.info("snmpWalk end!");
        } catch (IOException e) {
            logger.warn("snmpWalk(String, int[], int)", e);

            e.printStackTrace();
        } catch (Exception e) {
            logger.warn("snmpWalk(String, int[], int)", e);

            e.printStackTrace();
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException ignore) {
                    logger.warn("snmpWalk(String, int[], int) - exception ignored", ignore);

                }
            }
            if (transport != null) {
                try {
                    transport.close();
                } catch (IOException ignore) {
                    logger.warn("snmpWalk(String, int[], int) - exception ignored", ignore);

                }
            }
        }
        logger.trace("snmpWalk(String, int[], int) - end");
        return sb;
    }

    /**
     * Sends one request and joins the text of every OctetString value in the reply,
     * comma-separated. Under version 0 only oids[oidsIndex] is sent: in SNMP v1 one missing object
     * fails the whole GET with noSuchName. Under v2c each missing object comes back on its own
     * binding, so all rows can share one request. Returns an empty buffer, never null, when
     * nothing arrives or an exception is caught.
     */
    private static StringBuffer fetchSnmpResult(String ip, int[][] oids, int pduMethos, int version, int oidsIndex) {
        logger.trace("fetchSnmpResult(String, int[][], int, int, int) - start");

        StringBuffer sb = new StringBuffer();
        Address targetAddress = GenericAddress.parse(PROCOTOL + ip + PORT);
        Snmp snmp = null;
        DefaultUdpTransportMapping transport = null;
        try {
            transport = new DefaultUdpTransportMapping();
            snmp = new Snmp(transport);
            transport.listen();
            CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString("public"));
            target.setAddress(targetAddress);
            target.setRetries(RETRIES);
            target.setTimeout(TIME_OUT);
            target.setVersion(version);
            PDU pdu = new PDU();
            if (version == 0) {
                pdu.add(new VariableBinding(new OID(oids[oidsIndex])));
            } else {
                for (int i = 0; i < oids.length; i++) {
                    pdu.add(new VariableBinding(new OID(oids[i])));
                }
            }
            pdu.setType(pduMethos);
            ResponseEvent respEvnt = snmp.send(pdu, target);
            if (respEvnt != null) {
                PDU responsePdu = respEvnt.getResponse();
                if (responsePdu != null) {
                    logger.info("responsePdu: " + responsePdu.toString());
                    List<VariableBinding> bindings = (List<VariableBinding>) responsePdu.getVariableBindings();
                    for (VariableBinding variableBinding : bindings) {
                        // The comma is added whether or not the binding contributes text, so a
                        // reply of two bindings without strings still yields ",", a non-empty
                        // result.
                        if (!bindings.get(0).equals(variableBinding)) {
                            sb.append(",");
                        }
                        Variable v = variableBinding.getVariable();
                        if (v != null) {
                            // Only OctetString values are kept; integers, Null and noSuchObject
                            // add nothing.
                            if (v instanceof OctetString) {
                                OctetString octetString = (OctetString) variableBinding.getVariable();
                                if (!octetString.isPrintable()) {
                                    logger.info("octetString is not printable, should convert from hexstring");
                                    octetString = OctetString.fromHexString(variableBinding.getVariable().toString());
                                }
                                // Bytes are decoded as Shift_JIS for every device; an
                                // unsupported-charset exception is an IOException and ends in the
                                // catch below with the text gathered so far.
                                String printable = new String(octetString.getValue(), "Shift_JIS");
                                logger.info("printable : " + printable);
                                sb.append(printable);
                            }
                        }
                    }
                } else {
                    logger.error("fetchSnmpResultString responsePdu is null!");
                }
            } else {
                logger.error("fetchSnmpResultString respEvnt is null!");
            }
            transport.close();
            snmp.close();
        } catch (IOException e) {
            logger.warn("fetchSnmpResult(String, int[][], int, int, int)", e);

            e.printStackTrace();
        } catch (Exception e) {
            logger.warn("fetchSnmpResult(String, int[][], int, int, int)", e);

            e.printStackTrace();
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException ignore) {
                    logger.warn("fetchSnmpResult(String, int[][], int, int, int) - exception ignored", ignore);

                }
            }
            if (transport != null) {
                try {
                    transport.close();
                } catch (IOException ignore) {
                    logger.warn("fetchSnmpResult(String, int[][], int, int, int) - exception ignored", ignore);

                }
            }
        }
        logger.trace("fetchSnmpResult(String, int[][], int, int, int) - end");
        return sb;
    }

    /**
     * Returns an int rather than a boolean: 1 when "PDF" appears anywhere in the upper-cased list,
     * -1 when it does not or the list is null. The index test is needed because a match at
     * position 0, as in "PDF%", must also give 1.
     */
    public static int isSupportPdf(String pdlString) {
        logger.trace("isSupportPdf(String) - start");

        int supportPDFResult = -1;
        if (pdlString != null) {
            supportPDFResult = pdlString.toUpperCase(Locale.ROOT).indexOf("PDF");
            if (-1 != supportPDFResult) {
                supportPDFResult = 1;
            }
        }
        logger.trace("isSupportPdf(String) - end");
        return supportPDFResult;
    }

    /**
     * Case-insensitive search for "RPCS RASTER"; name only needs to be non-null for a true result.
     */
    private static boolean isSupportRPCSR(String pdlString, String name) {
        logger.trace("isSupportRPCSR(String, String) - start");

        boolean result = false;
        if (name == null || pdlString == null) {
            logger.trace("isSupportRPCSR(String, String) - end");
            return result;
        }
        int pls = pdlString.toUpperCase(Locale.ROOT).indexOf("RPCS RASTER");
        if (-1 != pls) {
            result = true;
        }
        logger.trace("isSupportRPCSR(String, String) - end");
        return result;
    }

    /**
     * Upper-cases the list once per token and returns on the first token found. Example: "pcl xl%"
     * becomes "PCL XL%", which lacks "PCLXL" but contains "XL", so the result is true.
     */
    private static boolean isSupportPCL6(String pdlString) {
        logger.trace("isSupportPCL6(String) - start");

        boolean result = false;
        if (pdlString == null) {
            logger.trace("isSupportPCL6(String) - end");
            return result;
        }
        for (int i = 0; i < PCL6_STRS.length; i++) {
            int pls = pdlString.toUpperCase(Locale.ROOT).indexOf(PCL6_STRS[i]);
            if (-1 != pls) {
                logger.trace("isSupportPCL6(String) - end");
                result = true;
                return result;
            }
        }
        logger.trace("isSupportPCL6(String) - end");
        return result;
    }

    public static boolean isSupportRPCS(String pdlString) {
        logger.trace("isSupportRPCS(String) - start");

        boolean result;
        if (pdlString == null) {
            result = false;
        } else if (-1 == pdlString.toUpperCase(Locale.ROOT).indexOf("RPCS%")) {
            result = false;
        } else {
            result = true;
        }
        logger.trace("isSupportRPCS(String) - end");
        return result;
    }

    private static boolean isSupportDDST(String pdlString) {
        logger.trace("isSupportDDST(String) - start");

        boolean result;
        if (pdlString == null) {
            result = false;
        } else {
            // A "WINSTYLER" entry, in any letter case, is what getPdl maps to code 4.
            int index = pdlString.toUpperCase(Locale.ROOT).indexOf("WINSTYLER");
            if (index == -1) {
                result = false;
            } else {
                result = true;
            }
        }
        logger.trace("isSupportDDST(String) - end");
        return result;
    }

    /**
     * Returns true at the first brand entry found as a substring of the upper-cased text; an empty
     * buffer matches none and gives false.
     */
    private static boolean isRicohDevice(StringBuffer sb) {
        logger.trace("isRicohDevice(StringBuffer) - start");

        boolean result = false;
        if (sb == null) {
            logger.trace("isRicohDevice(StringBuffer) - end");
            return result;
        }
        String pdlString = sb.toString();
        if (pdlString == null) {
            logger.trace("isRicohDevice(StringBuffer) - end");
            return result;
        }
        for (int i = 0; i < RICOH_DEVICES.length; i++) {
            boolean index = pdlString.toUpperCase(Locale.ROOT).contains(RICOH_DEVICES[i].toUpperCase(Locale.ROOT));
            if (index) {
                logger.trace("isRicohDevice(StringBuffer) - end");
                result = true;
                return result;
            }
        }
        logger.trace("isRicohDevice(StringBuffer) - end");
        return result;
    }

    /**
     * Returns 1 when the PDL list contains "RPCS RASTER" in any letter case and 0 otherwise,
     * including for null; it performs the same test as isSupportRPCSR and does not consult
     * GJ_NAMES.
     */
    public static int isGJDevice(String pdlString) {
        logger.trace("isGJDevice(String) - start");

        if (pdlString == null) {
            logger.trace("isGJDevice(String) - end");
            return 0;
        }
        int pls = pdlString.toUpperCase(Locale.ROOT).indexOf("RPCS RASTER");
        if (-1 != pls) {
            logger.trace("isGJDevice(String) - end");
            return 1;
        }
        logger.trace("isGJDevice(String) - end");
        return 0;
    }

    /**
     * True only if the v1 probe and then the v2c probe both find no value at the input-table
     * entry. Because fetchGloriaSnmpResult starts from true, a host that does not answer, or a
     * request that throws, also counts as true.
     */
    public static boolean isGloriaServer(String ip) {
        logger.trace("isGloriaServer(String) - start");

        boolean result = fetchGloriaSnmpResult(ip, PRT_INPUT_ENTRY_OID, PDU.GET, 0);
        logger.info("result : " + result);
        // The v2c probe runs only when the v1 probe passed; a false from v1 is final.
        if (result) {
            result = fetchGloriaSnmpResult(ip, PRT_INPUT_ENTRY_OID, PDU.GET, 1);
        }
        logger.info("result : " + result);
        logger.trace("isGloriaServer(String) - end");
        return result;
    }

    private static boolean fetchGloriaSnmpResult(String ip, int[] oid, int pduMethos, int version) {
        logger.trace("fetchGloriaSnmpResult(String, int[], int, int) - start");

        // Starts true and is cleared only by a binding whose value is something other than Null or
        // noSuchObject; missing replies and exceptions leave it true.
        boolean result = true;
        Address targetAddress = GenericAddress.parse(PROCOTOL + ip + PORT);
        Snmp snmp = null;
        DefaultUdpTransportMapping transport = null;
        try {
            transport = new DefaultUdpTransportMapping();
            snmp = new Snmp(transport);
            transport.listen();
            CommunityTarget target = new CommunityTarget();
            target.setCommunity(new OctetString("public"));
            target.setAddress(targetAddress);
            target.setRetries(RETRIES);
            target.setTimeout(TIME_OUT);
            target.setVersion(version);
            PDU pdu = new PDU();
            pdu.add(new VariableBinding(new OID(oid)));
            pdu.setType(pduMethos);
            StringBuffer sb = new StringBuffer();
            ResponseEvent respEvnt = snmp.send(pdu, target);
            if (respEvnt != null) {
                PDU responsePdu = respEvnt.getResponse();
                if (responsePdu != null) {
                    logger.info("responsePdu: " + responsePdu.toString());
                    List<VariableBinding> bindings = (List<VariableBinding>) responsePdu.getVariableBindings();
                    for (VariableBinding variableBinding : bindings) {
                        if (!bindings.get(0).equals(variableBinding)) {
                            sb.append(",");
                            logger.info("sb.append()-- " + variableBinding.toString());
                        }
                        Variable v = variableBinding.getVariable();
                        logger.info("Variable:" + v);
                        if (v != null) {
                            // any value other than an empty or missing object means not a Gloria server
                            if (!v.toString().equals("Null") && !v.toString().equals("noSuchObject")) {
                                result = false;
                            }
                        }
                    }
                } else {
                    logger.error("fetchSnmpResultString responsePdu is null!");
                }
            } else {
                logger.error("fetchSnmpResultString respEvnt is null!");
            }
            transport.close();
            snmp.close();
        } catch (IOException e) {
            logger.warn("fetchGloriaSnmpResult(String, int[], int, int)", e);

            e.printStackTrace();
        } catch (Exception e) {
            logger.warn("fetchGloriaSnmpResult(String, int[], int, int)", e);

            e.printStackTrace();
        } finally {
            if (snmp != null) {
                try {
                    snmp.close();
                } catch (IOException ignore) {
                    logger.warn("fetchGloriaSnmpResult(String, int[], int, int) - exception ignored", ignore);

                }
            }
            if (transport != null) {
                try {
                    transport.close();
                } catch (IOException ignore) {
                    logger.warn("fetchGloriaSnmpResult(String, int[], int, int) - exception ignored", ignore);

                }
            }
        }
        logger.trace("fetchGloriaSnmpResult(String, int[], int, int) - end");
        return result;
    }

    /**
     * 取得此印表機是否支援 PCL6 並且利用 PCL6 PDL 傳送資料.
     *
     * @param modelName 印表機機種.
     * @return 是否支援.
     */
    private static boolean usePCL6(String modelName) {
        // Model names come from the application's string-array resource, read on every call
        // through MyApplication.getInstance().
        String[] usePCL6ModelNames = MyApplication.getInstance().getResources()
                .getStringArray(R.array.use_pcl6_model_names);
        boolean result = false;
        for (String usePCL6ModelName : usePCL6ModelNames) {
            // Case-insensitive substring test: a model name containing any listed entry selects
            // PCL6, and the first match ends the loop; modelName must be non-null, which getPdl
            // ensures.
            if (modelName.toLowerCase(Locale.ROOT).contains(usePCL6ModelName.toLowerCase(Locale.ROOT))) {
                result = true;
                break;
            }
        }
        return result;
    }
}
