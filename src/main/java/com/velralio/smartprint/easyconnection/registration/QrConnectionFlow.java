/*
 * Builds the app's device record after a QR-started registration connects. It works like the NFC
 * flow, but also passes DeviceInfoCreator the list of supported page description languages. That
 * list is read reflectively from the SDK device's extended info, and the network's host name and
 * the Wi-Fi Direct SSID complete the record.
 */
package com.velralio.smartprint.easyconnection.registration;

import android.content.Context;

import com.velralio.mobilesdk.ConnectionInfo;
import com.velralio.mobilesdk.DeviceInfo;
import com.velralio.mobilesdk.NetworkInfo;
import com.velralio.mobilesdk.WiFiInfo;
import com.velralio.smartprint.discovery.DeviceInfoCreator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QR用フロー.<br>
 * SmartSDKから接続したときの戻り値を元に、デバイス情報を作成し通知する。
 * 
 */
class QrConnectionFlow extends ConnectionFlow {

    /** ログ出力 */
    private final static Logger logger = LoggerFactory.getLogger(QrConnectionFlow.class);

    /**
     * コンストラクタ.
     * 
     * @param sdkDevice デバイス情報
     * @param context コンテキスト
     */
    QrConnectionFlow(DeviceInfo sdkDevice, Context context) throws IllegalArgumentException {
        super(sdkDevice, context);
        logger.info("Qr connection flow created");
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.velralio.smartprint.easyconnection.registration.ConnectionFlow#createDevice(com.velralio.mobilesdk.ConnectionInfo)
     */
    @Override
    protected com.velralio.smartprint.print.DeviceInfo createDevice(ConnectionInfo connectedTarget) {

        // This list remains null if any reflective step fails, so the builder then receives a null
        // PDL list.
        List<String> list = null;

        // Reflection calls the getExtendedInfo method on the SDK device, then
        // getSupportedPDLStringList on its result, with setAccessible so they can be called even
        // if they are not public. The result is cast to List<String> without a type check.
        try {
            // mSdkDevice.extendedInfo をリフレクションで取得し、対応PDL一覧を得る
            Method method = mSdkDevice.getClass().getDeclaredMethod("getExtendedInfo");
            method.setAccessible(true);
            Object extObj = method.invoke(mSdkDevice);
            method = extObj.getClass().getDeclaredMethod("getSupportedPDLStringList");
            method.setAccessible(true);
            list = (List<String>) method.invoke(extObj);
        }
        catch (InvocationTargetException e) {
            // Each of the three handled failures is only printed, and device creation continues
            // without a PDL list.
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // Host name and SSID are taken exactly as in the NFC flow: SSID only when the connected
        // target carries WiFiInfo.
        NetworkInfo network = connectedTarget.getNetwork();
        WiFiInfo wifi = connectedTarget.getWiFi();
        String ssid = null;
        if (wifi != null) {
            // Only DeviceDirect case.
            ssid = wifi.getSSID();
        }

        // The builder gets both the PDL list and the SSID before build; either may be null.
        DeviceInfoCreator creator = new DeviceInfoCreator.Builder(network.getHostName())
                .setPdlList(list)
                .setSsid(ssid)
                .newThread()
                .build();

        com.velralio.smartprint.print.DeviceInfo device = creator.create();

        return device;
    }

}
