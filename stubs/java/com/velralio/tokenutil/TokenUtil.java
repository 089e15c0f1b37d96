package com.velralio.tokenutil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device maker's access-token library, which is not available. The token is
 * "SECONDS:HMAC" with SECONDS the current Unix time and HMAC the hex HMAC-SHA256 of SECONDS keyed
 * by the access code, so a server that knows the code can check it.
 */
public final class TokenUtil {

    private TokenUtil() {
    }

    public static String getToken(String accessCode) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(accessCode.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return time + ":" + String.format("%064x", new BigInteger(1, mac.doFinal(time.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
