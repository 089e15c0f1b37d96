/*
 * Builds the app's device record after an NFC-started registration connects. The record uses the
 * connected network's host name, plus the Wi-Fi SSID when the link is Wi-Fi Direct. Construction
 * is delegated to DeviceInfoCreator, configured with its newThread option.
 */
package com.velralio.smartprint.easyconnection.registration;

import android.content.Context;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.NetworkInfo;
import com.velralio.mobilesdk.WiFiInfo;
import com.velralio.smartprint.discovery.DeviceInfoCreator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NFC用フロー.<br>
 * SmartSDKから接続したときの戻り値を元に、デバイス情報を作成し通知する。
 * 
 */
class NfcConnectionFlow extends ConnectionFlow {

    /** ログ出力 */
    private final static Logger logger = LoggerFactory.getLogger(NfcConnectionFlow.class);

    /**
     * コンストラクタ.
     * 
     * @param sdkDevice デバイス情報
     * @param context コンテキスト
     */
    NfcConnectionFlow(DeviceInfo sdkDevice, Context context) throws IllegalArgumentException {
        // The superclass constructor performs no validation; createFlow has already rejected null
        // arguments.
        super(sdkDevice, context);
        logger.info("Nfc connection flow created");
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.velralio.smartprint.easyconnection.registration.ConnectionFlow#createDevice(com.velralio.mobilesdk.ConnectionInfo)
     */
    @Override
    protected com.velralio.smartprint.print.DeviceInfo createDevice(ConnectionInfo connectedTarget) {

        // The network info is used without a null check, because its host name is required to
        // start the builder.
        NetworkInfo network = connectedTarget.getNetwork();
        WiFiInfo wifi = connectedTarget.getWiFi();
        // ssid stays null for a local network connection, because only a Wi-Fi Direct target
        // carries WiFiInfo.
        String ssid = null;
        if (wifi != null) {
            // Only DeviceDirect case.
            ssid = wifi.getSSID();
        }

        DeviceInfoCreator creator = new DeviceInfoCreator.Builder(network.getHostName())
                .setSsid(ssid)
                .newThread()
                .build();

        // The result of create is returned as is to ConnectionFlow.start, which passes it to the
        // listener.
        com.velralio.smartprint.print.DeviceInfo device = creator.create();

        return device;
    }

}
