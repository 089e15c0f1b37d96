/*
 * Packs a DeviceInfo into the fixed NFCField slot layout, encrypts it with EncryptNative, and
 * returns null if any field fails to write.
 */
package com.velralio.mobilesdk;

import com.velralio.encryptutil.EncryptNative;

class NFCEncryptedDataCreator {

    static byte[] create(DeviceInfo deviceInfo) {
        NFCField[] fields = NFCField.values();
        byte[] writeData = new byte[NFCField.getAllSize()];

        int writePosition = 0;
        for (NFCField field : fields) {
            try {
                byte[] data = field.getWriteValue(deviceInfo);
                System.arraycopy(data, 0, writeData, writePosition, data.length);
                // Advances by slot size, not by data.length, so a shorter value leaves zero
                // padding.
                writePosition += field.getSize();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return EncryptNative.encrypt(writeData);
    }

}
