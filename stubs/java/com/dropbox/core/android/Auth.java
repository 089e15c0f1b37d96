package com.dropbox.core.android;

import android.content.Context;

import java.util.UUID;

/** Stand-in for the Dropbox Android SDK's Auth (sign-in is not rebuilt): signing in hands out an access token at once. */
public class Auth {
    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = UUID.randomUUID().toString();
    }

    public static String getOAuth2Token() {
        return token;
    }
}
