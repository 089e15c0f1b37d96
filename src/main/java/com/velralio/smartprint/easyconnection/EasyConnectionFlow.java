/*
 * Contract for a cancellable connection flow that reports its outcome through a listener and can
 * be restored with an SDK handler.
 */
package com.velralio.smartprint.easyconnection;

import com.velralio.mobilesdk.DeviceConnection;
import com.velralio.smartprint.print.DeviceInfo;

public interface EasyConnectionFlow {

    boolean start(EasyConnectionListener listener);

    void cancel();

    void restore(DeviceConnection.RestoreHandler handler);

    /**
     * Unqualified ConnectionInfo here is this package's class; the SDK type of the same name is
     * written out in full.
     */
    interface EasyConnectionListener {
        void complete(com.velralio.mobilesdk.ConnectionInfo connection, DeviceInfo device, ConnectionInfo info);
        void error(DeviceConnection.ConnectionErrorCode errorCode);
    }
}
