package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the GCM client library's GCMRegistrar, which no registry serves: only the call
 * the app makes. It keeps the "registered on server" flag in the app's preferences.
 */
public final class GCMRegistrar {

    private static final String PREFS = "com.google.android.gcm";

    public static void setRegisteredOnServer(Context context, boolean flag) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("onServer", flag).apply();
    }
}
