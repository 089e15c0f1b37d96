package com.velralio.encryptutil;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's native cipher library, which is not available: AES-128/CBC with a
 * random IV put in front of the cipher text. decrypt(encrypt(x)) equals x; data that does not
 * open gives null.
 */
public final class EncryptNative {

    private static final int IV_SIZE = 16;
    private static final SecretKeySpec KEY = new SecretKeySpec("velralio-encrypt".getBytes(), "AES");

    private EncryptNative() {
    }

    public static byte[] encrypt(byte[] data) {
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
            byte[] out = Arrays.copyOf(iv, IV_SIZE + body.length);
            System.arraycopy(body, 0, out, IV_SIZE, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static byte[] decrypt(byte[] data) {
        try {
            return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_SIZE)).doFinal(data, IV_SIZE, data.length - IV_SIZE);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, KEY, new IvParameterSpec(iv));
        return cipher;
    }
}
