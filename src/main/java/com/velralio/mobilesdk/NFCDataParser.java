/*
 * Turns decrypted NFC tag bytes into a DeviceInfo and reports the outcome through the ParseHandler
 * given to the base class. parse() hands the work to a one-off background thread. There,
 * getVersion() slices the bytes into fixed-width, trimmed strings, one per NFCField in declaration
 * order, and stores them in mDataList. The version field then picks a Version constant, whose
 * parse either publishes an error or builds the device, its local connection and its direct
 * connection from mDataList through getData. Numeric fields that fail Integer.parseInt end as
 * INVALID_FORMAT.
 */
package com.velralio.mobilesdk;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class NFCDataParser extends DeviceInfoParser {

    /**
     * Newest layout this parser understands; codeOf reports any higher version number as FUTURE.
     */
    private static final Version CURRENT_VERSION = Version.VERSION_002;
    /**
     * Field strings indexed by NFCField ordinal. getVersion sets them and every later getData call
     * reads them, so getVersion must run first.
     */
    private ArrayList<String> mDataList;

    NFCDataParser(ParseHandler handler, DeviceInfoRawData readData) {
        super(handler, readData);
    }

    @Override
    void parse() {
        // A new single-thread executor is made on each call and shut down right after the submit,
        // so the task still runs and the thread ends once it finishes; results are published on
        // that thread, not the caller's.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    getVersion().parse(NFCDataParser.this);
                } catch (NumberFormatException e) {
                    // Integer.parseInt in parseToBoolean or parseToEncryptionType throws this for
                    // a missing (null) or non-numeric field; other runtime exceptions are not
                    // caught here.
                    publishError(ParseErrorCode.INVALID_FORMAT);
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Returns null when there is no read data, no decrypted payload, or the payload ends before
     * some field starts.
     */
    private ArrayList<String> parseToDataList() {
        if (mReadData == null) {
            return null;
        }
        byte[] data = mReadData.getDecryptedData();
        if (data == null) {
            return null;
        }

        ArrayList<String> dataList = new ArrayList<>();
        try {
            int position = 0;
            for (NFCField field : NFCField.values()) {
                // copyOfRange throws only when the start is past the end of data. A field that
                // merely runs over the end is padded with zero bytes, which trim() then drops: a
                // size-4 field at offset 8 of a 10-byte payload keeps bytes 8 and 9 plus two
                // zeros.
                byte[] datumArray = Arrays.copyOfRange(data, position, position + field.getSize());
                // copyOfRange always returns exactly field.getSize() bytes, so the fields are read
                // back to back.
                position += datumArray.length;
                dataList.add(new String(datumArray, mReadData.getCharset()).trim());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }

        return dataList;
    }

    private Version getVersion() {
        // Side effect: fills mDataList, which getDeviceType and parseToDeviceInfo then read.
        mDataList = parseToDataList();
        if (mDataList == null) {
            return Version.UNKNOWN;
        }

        return Version.codeOf(getData(NFCField.VERSION));
    }

    private DeviceInfo.DeviceType getDeviceType() {
        // A null result means the type is not recognised; the Version handlers turn that into
        // UNSUPPORTED_DEVICE.
        return DeviceInfo.DeviceType.nameOf(getData(NFCField.DEVICE_TYPE));
    }

    private DeviceInfo parseToDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo();
        DeviceInfo.DeviceType deviceType = DeviceInfo.DeviceType.nameOf(getData(NFCField.DEVICE_TYPE));
        deviceInfo.setDeviceType(deviceType);
        deviceInfo.setID(getData(NFCField.DEVICE_ID));

        ArrayList<ConnectionInfo> connectionList = new ArrayList<>();
        ConnectionInfo localConnection = parseToLocalConnection();
        if (localConnection != null) {
            connectionList.add(localConnection);
        }
        // Added even when Wi-Fi Direct is off; it then carries only its type and a false allowed
        // flag.
        ConnectionInfo directConnection = parseToDirectConnection();
        if (directConnection != null) {
            connectionList.add(directConnection);
        }
        deviceInfo.setConnectionInfoList(connectionList);

        return deviceInfo;
    }

    private ConnectionInfo parseToLocalConnection() {
        // The local connection is always allowed. Only its host name and the SSL flag come from
        // the tag.
        ConnectionInfo connection = new ConnectionInfo();
        connection.setConnectionType(ConnectionInfo.ConnectionType.LOCAL_NETWORK);
        connection.setIsAllowed(true);
        NetworkInfo network = new NetworkInfo();
        network.setHostName(parseToHostName(getData(NFCField.OFFICE_HOST_NAME)));
        connection.setNetwork(network);
        // No port numbers from the tag are used here, unlike the direct connection.
        PortInfo port = PortInfo.create(parseToBoolean(getData(NFCField.SSL)));
        connection.setPort(port);

        return connection;
    }

    private ConnectionInfo parseToDirectConnection() {
        ConnectionInfo connection = new ConnectionInfo();
        connection.setConnectionType(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
        connection.setIsAllowed(parseToBoolean(getData(NFCField.ENABLED_WIFI_DIRECT)));

        if (connection.isAllowed()) {
            NetworkInfo network = new NetworkInfo();
            network.setHostName(parseToHostName(getData(NFCField.DIRECT_IP_ADDRESS)));
            connection.setNetwork(network);

            boolean useHttps = parseToBoolean(getData(NFCField.SSL));
            // Port fields go through the hex converter, while the flag fields are read with
            // Integer.parseInt.
            int httpPort = parseToPortNo(getData(NFCField.HTTP_PORT));
            int httpsPort = parseToPortNo(getData(NFCField.HTTPS_PORT));
            PortInfo port = PortInfo.create(httpPort, httpsPort, useHttps);
            connection.setPort(port);

            WiFiInfo wifi = new WiFiInfo();
            wifi.setEncryptionType(parseToEncryptionType(getData(NFCField.ENCRYPTION_TYPE)));
            wifi.setPassword(getData(NFCField.PASS));
            wifi.setSsid(getData(NFCField.SSID));
            connection.setWifi(wifi);
        }

        return connection;
    }

    /**
     * Returns null on any failure, such as mDataList not set yet or an ordinal past the end of the
     * list. Callers pass that on, and parseInt then throws NumberFormatException for it.
     */
    private String getData(NFCField nfcField) {
        String s = null;
        try {
            s = mDataList.get(nfcField.ordinal());
        } catch (Exception e) {}

        return s;
    }

    private boolean parseToBoolean(String data) {
        // Any nonzero decimal value is true, so "0" gives false and "1" or "2" give true.
        return 0 != Integer.parseInt(data);
    }

    private int parseToPortNo(String data) {
        return NumberUtil.convertHexStringToNumber(data);
    }

    private WiFiInfo.WiFiEncryptionType parseToEncryptionType(String data) {
        int number = Integer.parseInt(data);
        Log.i("number", number+"");
        // Tag values 1, 2 and 3 map to NONE, WEP and WPA; for any other number, get returns null
        // and the encryption type stays null.
        SparseArray<WiFiInfo.WiFiEncryptionType> encryptionTypes = new SparseArray<WiFiInfo.WiFiEncryptionType>() {
            {
                put(1, WiFiInfo.WiFiEncryptionType.NONE);
                put(2, WiFiInfo.WiFiEncryptionType.WEP);
                put(3, WiFiInfo.WiFiEncryptionType.WPA);
            }
        };
        return encryptionTypes.get(number);
    }

    private String parseToHostName(String data) {
        // An empty or missing field gives a null host name.
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        String[] ipArray = data.split("\\.");
        final int ipArrayLength = ipArray.length;
        // A hex-encoded IPv4 address: four parts, at most 11 characters in total
        if (data.length() <= 11 && ipArrayLength == 4) {
            StringBuilder stringBuffer = new StringBuilder();
            int count = 0;
            for (String element : ipArray) {
                // If any part converts to an empty string, the raw text is returned unchanged.
                String num = NumberUtil.convertHexStringToDecString(element);
                if (TextUtils.isEmpty(num)) {
                    return data;
                }
                stringBuffer.append(num);
                // The dot is written only after the first ipArrayLength - 1 parts, so four parts
                // give three dots and no trailing dot.
                if (count < (ipArrayLength - 1)) {
                    stringBuffer.append(".");
                    count++;
                }
            }
            data = stringBuffer.toString();
        }

        return data;
    }

    /**
     * One constant per tag layout; each overrides parse to publish an error or to build and
     * publish the DeviceInfo.
     */
    private enum Version {
        VERSION_000("000") {
            @Override
            void parse(NFCDataParser self) {
                self.publishError(ParseErrorCode.OLD_VERSION);
            }
        },
        /**
         * Versions 001 and 002 run the same steps: check the device type, then build the
         * DeviceInfo.
         */
        VERSION_001("001") {
            @Override
            void parse(NFCDataParser self) {
                DeviceInfo.DeviceType deviceType = self.getDeviceType();
                if (deviceType == null) {
                    self.publishError(ParseErrorCode.UNSUPPORTED_DEVICE);
                } else {
                    DeviceInfo deviceInfo = self.parseToDeviceInfo();
                    self.publishComplete(deviceInfo);
                }
            }
        },
        VERSION_002("002") {
            @Override
            void parse(NFCDataParser self) {
                DeviceInfo.DeviceType deviceType = self.getDeviceType();
                if (deviceType == null) {
                    self.publishError(ParseErrorCode.UNSUPPORTED_DEVICE);
                } else {
                    DeviceInfo deviceInfo = self.parseToDeviceInfo();
                    self.publishComplete(deviceInfo);
                }
            }
        },
        FUTURE("") {
            @Override
            void parse(NFCDataParser self) {
                self.publishError(ParseErrorCode.FUTURE_VERSION);
            }
        },
        UNKNOWN("") {
            @Override
            void parse(NFCDataParser self) {
                self.publishError(ParseErrorCode.INVALID_FORMAT);
            }
        };

        private final String mCode;

        /**
         * A number above CURRENT_VERSION's gives FUTURE. Otherwise the code must equal a
         * constant's text exactly, so a code that passes the number check but is spelled
         * differently, for example without leading zeros, ends as UNKNOWN. So does any code whose
         * conversion throws NumberFormatException.
         */
        static Version codeOf(String code) {
            try {
                int versionCode = NumberUtil.convertDecStringToNumber(code);
                int currentVersionCode = NumberUtil.convertDecStringToNumber(CURRENT_VERSION.mCode);
                if (versionCode > currentVersionCode) {
                    return Version.FUTURE;
                }
            } catch (NumberFormatException e) {
                return Version.UNKNOWN;
            }
            for (Version version : values()) {
                if (version.mCode.equals(code)) {
                    return version;
                }
            }
            return Version.UNKNOWN;
        }

        Version(String code) {
            mCode = code;
        }

        /**
         * Does nothing by default; every constant overrides it.
         */
        void parse(NFCDataParser self) {
        }
    }

}
