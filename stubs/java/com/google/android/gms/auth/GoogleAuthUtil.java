package com.google.android.gms.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Stand-in for Google Play services' GoogleAuthUtil (sign-in is not rebuilt): hands out a token for the chosen account until it is invalidated. */
public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new HashMap<String, String>();

    public static synchronized String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        String key = accountName + ' ' + scope;
        if (!tokens.containsKey(key)) {
            tokens.put(key, UUID.randomUUID().toString());
        }
        return tokens.get(key);
    }

    public static synchronized void invalidateToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
