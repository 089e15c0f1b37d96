/*
 * Checks the rules beneath the easy connection jobs by running the real parsers and connection
 * code on built inputs. NFC cases take an encrypted tag from EasyConnectJobsTest.payload, decrypt
 * it with EncryptNative, read or rewrite single fields at fixed offsets, and re-encrypt before
 * handing it to NFCDataParser. QR cases feed text to QRAndBLEDataParser. Both parsers report
 * through a handler, and result idles the looper until that handler has set a value. Connection
 * cases start MfpStandIn, set the phone's Wi-Fi through EasyConnectJobsTest, and keep the first
 * DeviceConnection callback in the shared last slot, so only one connection may run at a time.
 */
package com.velralio.mobilesdk;

import static com.velralio.mobilesdk.EasyConnectJobsTest.SERIAL;
import static com.velralio.mobilesdk.EasyConnectJobsTest.app;
import static com.velralio.mobilesdk.EasyConnectJobsTest.device;
import static com.velralio.mobilesdk.EasyConnectJobsTest.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import com.velralio.encryptutil.EncryptNative;
import com.velralio.stub.mfp.MfpStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the easy connection jobs rest on: tag layout, numbers, QR payload, connection choice and errors, the cipher. */
@RunWith(RobolectricTestRunner.class)
public class EasyConnectRulesTest {

    @Test
    public void nfcTagLayoutWrittenThenParsedBack() throws Exception {
        // The device's first connection entry is the LAN one; giving it a dotted address shows how
        // an IP address is laid out on the tag.
        DeviceInfo d = device(SERIAL, "DIRECT-SP", "wpapass1");
        d.getConnectionInfoList().get(0).getNetwork().setHostName("192.168.10.200");
        byte[] plain = EncryptNative.decrypt(EasyConnectJobsTest.payload(d));
        // The decrypted tag is exactly the sum of all NFCField sizes long, so every field sits at
        // a fixed offset.
        assertEquals(NFCField.getAllSize(), plain.length);
        assertEquals("002 mfp c0.a8.a.c8 1 1 7f.0.0.1 d0c3 3", field(plain, NFCField.VERSION) + " " + field(plain, NFCField.DEVICE_TYPE) + " "
                + field(plain, NFCField.OFFICE_HOST_NAME) + " " + field(plain, NFCField.SSL) + " " + field(plain, NFCField.ENABLED_WIFI_DIRECT) + " "
                + field(plain, NFCField.DIRECT_IP_ADDRESS) + " " + field(plain, NFCField.HTTPS_PORT) + " " + field(plain, NFCField.ENCRYPTION_TYPE));
        // Parsing turns the hex fields back into decimal. The LAN entry shows ports 80/443, while
        // the direct entry carries the tag's ports, SSID, encryption type and password.
        assertEquals(SERIAL + " MFP | LOCAL_NETWORK true 192.168.10.200 80/443 true | DEVICE_DIRECT true 127.0.0.1 53080/53443 true DIRECT-SP WPA wpapass1",
                describe(parse(EasyConnectJobsTest.payload(d))));
    }

    @Test
    public void nfcTagRefusals() throws Exception {
        assertNull("a value longer than its field is not written", EasyConnectJobsTest.payload(device(SERIAL, "S".repeat(33), "p")));
        // This valid tag, once decrypted, is the base that each case below changes in one field
        // and then re-encrypts.
        byte[] plain = EncryptNative.decrypt(EasyConnectJobsTest.payload(device(SERIAL, "S", "p")));
        assertEquals(DeviceInfoParser.ParseErrorCode.OLD_VERSION, nfc(with(plain, NFCField.VERSION, "000")));
        assertEquals(DeviceInfoParser.ParseErrorCode.FUTURE_VERSION, nfc(with(plain, NFCField.VERSION, "003")));
        assertEquals(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE, nfc(with(plain, NFCField.DEVICE_TYPE, "scanner")));
        // The decrypted bytes go to the parser unencrypted, and that fails as a whole format
        // error.
        assertEquals("not encrypted", DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, nfc(plain));
        // Version 001 is still accepted, while 000 is too old and 003 too new.
        assertTrue(nfc(with(plain, NFCField.VERSION, "001")) instanceof DeviceInfo);
        // With the Wi-Fi Direct flag set to 0, the direct entry is kept but not allowed and has no
        // network, so describe prints null and no port or Wi-Fi part.
        assertEquals(SERIAL + " MFP | LOCAL_NETWORK true 127.0.0.1 80/443 true | DEVICE_DIRECT false null",
                describe((DeviceInfo) nfc(with(plain, NFCField.ENABLED_WIFI_DIRECT, "0"))));
    }

    @Test
    public void numberUtil() {
        // Hex text to int: d0c3 is 13*4096 + 0*256 + 12*16 + 3 = 53443.
        assertEquals(53443, NumberUtil.convertHexStringToNumber("d0c3"));
        assertEquals("192", NumberUtil.convertHexStringToDecString("c0"));
        // A non-hex digit or empty text gives null here, not an exception, unlike the decimal
        // conversion below.
        assertNull(NumberUtil.convertHexStringToDecString("g1"));
        assertNull(NumberUtil.convertHexStringToDecString(""));
        assertEquals(2, NumberUtil.convertDecStringToNumber("002"));
        // Decimal conversion must throw NumberFormatException for null, empty and non-digit text;
        // reaching the AssertionError means one of them was accepted.
        for (String bad : new String[] {null, "", "1a"}) {
            try {
                NumberUtil.convertDecStringToNumber(bad);
                throw new AssertionError(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void encryptNativeRoundTrip() {
        byte[] text = "wpapass1".getBytes(StandardCharsets.UTF_8);
        byte[] once = EncryptNative.encrypt(text);
        // The tail of the ciphertext must differ from the plain text, so the output is not the
        // input with a header in front.
        assertFalse(Arrays.equals(text, Arrays.copyOfRange(once, once.length - text.length, once.length)));
        assertArrayEquals(text, EncryptNative.decrypt(once));
        // Empty input round-trips to an empty array, not to null.
        assertArrayEquals(new byte[0], EncryptNative.decrypt(EncryptNative.encrypt(new byte[0])));
        // Input one byte short makes decrypt return null instead of throwing.
        assertNull(EncryptNative.decrypt(Arrays.copyOf(once, once.length - 1)));
    }

    @Test
    public void qrPayload() throws Exception {
        // Lines here end in CRLF and in the cases below in LF; both are split into key=value
        // pairs.
        DeviceInfo d = (DeviceInfo) qr("v=1\r\ntype=mfp\r\nid=S1\r\nadmin=1\r\nhost=mfp-office\r\nssl=1\r\ndirect=mfp-direct\r\n"
                + "http=53080\r\nhttps=53443\r\nssid=DIRECT-SP\r\nsec=WEP\r\npass=p=1\r\npdl=0,2,9");
        // pass=p=1 yields the password p=1, so only the first equals sign splits key from value.
        // The LAN entry has no port keys and shows 80/443.
        assertEquals("S1 MFP | LOCAL_NETWORK true mfp-office 80/443 true | DEVICE_DIRECT true mfp-direct 53080/53443 true DIRECT-SP WEP p=1", describe(d));
        assertTrue(d.isAdmin());
        // PDL codes 0 and 2 map to pdf and pcl6, and code 9 adds nothing to the list.
        assertEquals(Arrays.asList("pdf", "pcl6"), d.getExtendedInfo().getSupportedPDLStringList());
        assertFalse(((DeviceInfo) qr("v=1\ntype=mfp\nhost=h")).isAdmin());
        assertEquals(DeviceInfoParser.ParseErrorCode.FUTURE_VERSION, qr("v=2\ntype=mfp\nhost=h"));
        assertEquals(DeviceInfoParser.ParseErrorCode.OLD_VERSION, qr("v=0\ntype=mfp\nhost=h"));
        // Without v= the payload is a format error, not a version error.
        assertEquals(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, qr("type=mfp\nhost=h"));
        assertEquals(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE, qr("v=1\ntype=scanner\nhost=h"));
        assertEquals(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, qr("v=1\ntype=mfp"));
        // The direct keys alone, with no host= line, still give a format error.
        assertEquals(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, qr("v=1\ntype=mfp\ndirect=d\nhttp=1\nhttps=2\nssid=s"));
        // Every enum value is checked, so a new ParseErrorCode without a
        // DeviceInfoReader.mErrorMap entry fails here.
        for (DeviceInfoParser.ParseErrorCode e : DeviceInfoParser.ParseErrorCode.values()) {
            assertNotNull("every parse error has a reader error, or the QR screen finds no message", DeviceInfoReader.mErrorMap.get(e));
        }
    }

    @Test
    public void connectionChoiceFallbackAndWifiSwitch() throws Exception {
        MfpStandIn.start();
        try {
            // The phone starts on the printer's own SSID, so connect(handler) can take the direct
            // entry without switching Wi-Fi.
            EasyConnectJobsTest.wifi("DIRECT-SP");
            DeviceInfo d = device(SERIAL, "DIRECT-SP", "wpapass1");
            d.getConnectionInfoList().get(0).getNetwork().setHostName("127.0.0.2");
            assertEquals("on the printer's Wi-Fi: direct first", ConnectionInfo.ConnectionType.DEVICE_DIRECT,
                    ((ConnectionInfo) connect(new DeviceConnection(d, app()), null)).getConnectionType());
            // On another SSID, connecting with ANY cannot finish by itself and hands back a
            // resumer through confirm.
            EasyConnectJobsTest.wifi("HOME-LAN");
            DeviceConnection c = new DeviceConnection(d, app());
            Object asked = connect(c, DeviceConnection.ConnectionTargets.ANY);
            assertTrue("LAN unreachable, direct not joined: the user is asked", asked instanceof DeviceConnection.DeviceConnectionResumer);
            ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
            // Callbacks are enabled before resume() so that the shadow keeps the network callbacks
            // registered from then on; the end of the test checks that they are all removed.
            shadowOf(cm).setNetworkCallbacksEnabled(true);
            ((DeviceConnection.DeviceConnectionResumer) asked).resume();
            // The resumed connection completes only after the phone joins DIRECT-SP with its
            // password; the result then arrives in last.
            Network direct = EasyConnectJobsTest.join(cm, "DIRECT-SP", "wpapass1");
            idleUntil(() -> last[0] instanceof ConnectionInfo);
            assertEquals(ConnectionInfo.ConnectionType.DEVICE_DIRECT, ((ConnectionInfo) last[0]).getConnectionType());
            // On success the process is bound to the joined network.
            assertEquals(direct, cm.getBoundNetworkForProcess());
            // Calling restore twice must be harmless; afterwards the binding is cleared and no
            // callback stays registered.
            c.restoreWiFiCondition(null);
            c.restoreWiFiCondition(null);
            idleUntil(() -> cm.getBoundNetworkForProcess() == null);
            assertTrue("back on the phone's own network", shadowOf(cm).getNetworkCallbacks().isEmpty());
        } finally {
            MfpStandIn.stop();
        }
    }

    @Test
    public void connectionErrors() throws Exception {
        MfpStandIn.start();
        try {
            EasyConnectJobsTest.wifi("HOME-LAN");
            DeviceInfo other = device("OTHER", "DIRECT-SP", "p");
            // The printer answers at the LAN address, but the device info carries the ID OTHER,
            // and this is reported as DEVICE_IP_ADDRESS_CHANGED.
            assertEquals(DeviceConnection.ConnectionErrorCode.DEVICE_IP_ADDRESS_CHANGED,
                    connect(new DeviceConnection(other, app()), DeviceConnection.ConnectionTargets.LOCAL_NETWORK));
            // Only a direct entry, with null WiFiInfo and a null PDL list: there is no SSID to
            // switch to and no LAN entry.
            DeviceInfo noWifi = DeviceInfo.create(DeviceInfo.DeviceType.MFP, Arrays.asList(ConnectionInfo.create(
                    ConnectionInfo.ConnectionType.DEVICE_DIRECT, NetworkInfo.create("127.0.0.1"), (WiFiInfo) null)), (List<String>) null);
            assertEquals("no saved Wi-Fi: an error, not a crash", DeviceConnection.ConnectionErrorCode.SWITCHING_WIFI_FAILED,
                    connect(new DeviceConnection(noWifi, app()), DeviceConnection.ConnectionTargets.DEVICE_DIRECT));
            // When the chosen target has no entry, connect returns false and no callback is made.
            assertFalse("no LAN entry: nothing starts", new DeviceConnection(noWifi, app()).connect(DeviceConnection.ConnectionTargets.LOCAL_NETWORK, recorder()));
            // With the printer stopped the LAN target fails outright; stopping it again in finally
            // must be harmless.
            MfpStandIn.stop();
            assertEquals(DeviceConnection.ConnectionErrorCode.LOCAL_CONNECTION_FAILED,
                    connect(new DeviceConnection(other, app()), DeviceConnection.ConnectionTargets.LOCAL_NETWORK));
        } finally {
            MfpStandIn.stop();
        }
    }

    // ---- helpers

    private static final Object[] last = new Object[1];

    /** Starts the connection (null target: connect(handler)) and returns the first callback: ConnectionInfo, error code or resumer. */
    private static Object connect(DeviceConnection c, DeviceConnection.ConnectionTargets target) throws Exception {
        // last is a single static slot shared by every recorder. Clearing it here keeps the
        // previous connection's value from being read as this one's.
        last[0] = null;
        // connect must report that it started, or the wait below would run until it times out.
        assertTrue(target == null ? c.connect(recorder()) : c.connect(target, recorder()));
        // Callbacks come in while the looper runs, so the test idles until any of the three
        // handler methods has filled the slot.
        idleUntil(() -> last[0] != null);
        return last[0];
    }

    private static DeviceConnection.ConnectionHandler recorder() {
        // Each callback stores its argument in the same slot, and callers tell the results apart
        // by type.
        return new DeviceConnection.ConnectionHandler() {
            @Override
            public void complete(ConnectionInfo connectionInfo) {
                last[0] = connectionInfo;
            }

            @Override
            public void error(DeviceConnection.ConnectionErrorCode errorCode) {
                last[0] = errorCode;
            }

            @Override
            public void confirm(DeviceConnection.DeviceConnectionResumer resumer) {
                last[0] = resumer;
            }
        };
    }

    /** Runs the NFC parser on a tag payload and returns what it publishes (DeviceInfo or ParseErrorCode). */
    static DeviceInfo parse(byte[] payload) throws Exception {
        // The cast throws ClassCastException when the parser reported an error code instead of a
        // device.
        return (DeviceInfo) nfc(payload);
    }

    private static Object nfc(byte[] payload) throws Exception {
        return result(h -> new NFCDataParser(h, new DeviceInfoRawData(payload, NFCField.CHARSET)));
    }

    static Object qr(String text) throws Exception {
        // QR text is turned into ISO-8859-1 bytes and read back with the same charset, one byte
        // per char.
        return result(h -> new QRAndBLEDataParser(h, new DeviceInfoRawData(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1)));
    }

    private static Object result(Function<DeviceInfoParser.ParseHandler, DeviceInfoParser> make) throws Exception {
        // A one-element array, because the anonymous handler can write into it but cannot assign a
        // local variable.
        Object[] out = new Object[1];
        make.apply(new DeviceInfoParser.ParseHandler() {
            @Override
            public void complete(DeviceInfo deviceInfo) {
                out[0] = deviceInfo;
            }

            @Override
            public void error(DeviceInfoParser.ParseErrorCode errorCode) {
                out[0] = errorCode;
            }
        }).parse();
        // The result may be delivered later on the looper, so the method waits until one handler
        // method has set out.
        idleUntil(() -> out[0] != null);
        return out[0];
    }

    static String describe(DeviceInfo d) {
        // Format: ID and type, then for each connection in list order its type, allowed flag and
        // host, then the ports and HTTPS flag if a port is set, and SSID, encryption and password
        // if Wi-Fi is set.
        StringBuilder b = new StringBuilder(d.getID() + " " + d.getDeviceType());
        for (ConnectionInfo c : d.getConnectionInfoList()) {
            b.append(" | ").append(c.getConnectionType()).append(' ').append(c.isAllowed()).append(' ').append(c.getNetwork() == null ? null : c.getNetwork().getHostName());
            if (c.getPort() != null) {
                b.append(' ').append(c.getPort().getHttpPort()).append('/').append(c.getPort().getHttpsPort()).append(' ').append(c.getPort().useHttps());
            }
            if (c.getWiFi() != null) {
                b.append(' ').append(c.getWiFi().getSSID()).append(' ').append(c.getWiFi().getEncryptionType()).append(' ').append(c.getWiFi().getPassword());
            }
        }
        return b.toString();
    }

    private static String field(byte[] plain, NFCField f) {
        // A field's offset is the sum of the sizes of all fields declared before it, in enum
        // order.
        int at = 0;
        for (NFCField g : NFCField.values()) {
            if (g == f) {
                // trim removes the padding left after a value shorter than its field.
                return new String(plain, at, f.getSize(), NFCField.CHARSET).trim();
            }
            at += g.getSize();
        }
        throw new AssertionError(f);
    }

    private static byte[] with(byte[] plain, NFCField f, String value) {
        // Works on a copy so that each case can change the same decrypted base.
        byte[] out = plain.clone();
        int at = 0;
        for (NFCField g : NFCField.values()) {
            if (g == f) {
                // The whole field is zeroed first, so a value shorter than the old one leaves none
                // of the old text.
                Arrays.fill(out, at, at + f.getSize(), (byte) 0);
                // value.length() counts chars, so each char must encode to one byte in CHARSET,
                // and the value must fit its field or it spills into the next one.
                System.arraycopy(value.getBytes(NFCField.CHARSET), 0, out, at, value.length());
            }
            at += g.getSize();
        }
        // Re-encrypted so the parser accepts it as a tag.
        return EncryptNative.encrypt(out);
    }
}
