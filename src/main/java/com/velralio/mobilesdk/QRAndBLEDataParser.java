package com.velralio.mobilesdk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a QR (or BLE) payload: UTF-8 text, one "key=value" per line.
 * <pre>
 * v=1              format version (required)
 * type=mfp         device type (required)
 * id=SERIAL        device serial number
 * admin=1          1 when the code is for administrators
 * host=HOST        office network host (default ports 80/443)
 * ssl=1            1 to use HTTPS
 * direct=HOST      Wi-Fi Direct host; needs http, https, ssid, sec
 * http=53080       Wi-Fi Direct HTTP port
 * https=53443      Wi-Fi Direct HTTPS port
 * ssid=SSID        Wi-Fi Direct SSID
 * sec=WPA          NONE, WEP or WPA
 * pass=PASSWORD    Wi-Fi Direct password
 * pdl=0,2          ExtendedInfo.PDLType ordinals
 * </pre>
 * At least one of host and direct is needed.
 */
class QRAndBLEDataParser extends DeviceInfoParser {

    private static final int VERSION = 1;

    QRAndBLEDataParser(ParseHandler handler, DeviceInfoRawData readData) {
        super(handler, readData);
    }

    @Override
    void parse() {
        Map<String, String> values = new HashMap<>();
        for (String line : new String(mReadData.getData(), StandardCharsets.UTF_8).split("\r?\n")) {
            int separator = line.indexOf('=');
            if (separator > 0) {
                values.put(line.substring(0, separator), line.substring(separator + 1));
            }
        }
        int version;
        try {
            version = NumberUtil.convertDecStringToNumber(values.get("v"));
        } catch (NumberFormatException e) {
            publishError(ParseErrorCode.INVALID_FORMAT);
            return;
        }
        if (version != VERSION) {
            publishError((version > VERSION) ? ParseErrorCode.FUTURE_VERSION : ParseErrorCode.OLD_VERSION);
            return;
        }
        DeviceInfo.DeviceType type = DeviceInfo.DeviceType.nameOf(values.get("type"));
        if (type == null) {
            publishError(ParseErrorCode.UNSUPPORTED_DEVICE);
            return;
        }
        try {
            boolean ssl = "1".equals(values.get("ssl"));
            List<ConnectionInfo> connections = new ArrayList<>();
            if (values.containsKey("host")) {
                connections.add(ConnectionInfo.create(ConnectionInfo.ConnectionType.LOCAL_NETWORK,
                        NetworkInfo.create(values.get("host")), PortInfo.create(ssl)));
            }
            if (values.containsKey("direct")) {
                connections.add(ConnectionInfo.create(ConnectionInfo.ConnectionType.DEVICE_DIRECT,
                        NetworkInfo.create(values.get("direct")),
                        PortInfo.create(NumberUtil.convertDecStringToNumber(values.get("http")),
                                NumberUtil.convertDecStringToNumber(values.get("https")), ssl),
                        WiFiInfo.create(values.get("ssid"),
                                WiFiInfo.WiFiEncryptionType.valueOf(values.get("sec")), values.get("pass"))));
            }
            if (connections.isEmpty()) {
                throw new IllegalArgumentException("No connection.");
            }
            List<ExtendedInfo.PDLType> pdlList = new ArrayList<>();
            for (String pdl : values.getOrDefault("pdl", "").split(",")) {
                ExtendedInfo.PDLType pdlType = pdl.isEmpty() ? null : ExtendedInfo.PDLType.ordinalOf(Long.parseLong(pdl.trim()));
                if (pdlType != null) {
                    pdlList.add(pdlType);
                }
            }
            ExtendedInfo extendedInfo = new ExtendedInfo();
            extendedInfo.setSupportedPDLTypeList(pdlList);
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceType(type);
            deviceInfo.setID(values.get("id"));
            deviceInfo.setAdmin("1".equals(values.get("admin")));
            deviceInfo.setConnectionInfoList(connections);
            deviceInfo.setExtendedInfo(extendedInfo);
            publishComplete(deviceInfo);
        } catch (RuntimeException e) {
            publishError(ParseErrorCode.INVALID_FORMAT);
        }
    }
}
