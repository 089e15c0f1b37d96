package com.velralio.mobilesdk;

import com.velralio.encryptutil.EncryptNative;

import java.nio.charset.Charset;

/**
 * Bytes read from a tag or code and the charset of their text.
 */
class DeviceInfoRawData {

    private final byte[] mData;
    private final Charset mCharset;

    DeviceInfoRawData(byte[] data, Charset charset) {
        mData = data;
        mCharset = charset;
    }

    byte[] getData() {
        return mData;
    }

    /**
     * The data opened with EncryptNative (NFC payloads are encrypted); null when it does not open.
     */
    byte[] getDecryptedData() {
        return EncryptNative.decrypt(mData);
    }

    Charset getCharset() {
        return mCharset;
    }
}
