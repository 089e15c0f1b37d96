package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Google Play services' GooglePlayServicesUtil: the services are taken as present. */
public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
