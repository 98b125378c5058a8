package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId, which needs Google Play services and Google's
 * servers: only the calls the app makes. The token is made once for the install and kept in the
 * app's preferences; a new one is handed to the app's messaging service through the platform,
 * with a service intent as the push service would. Offline, with no token kept yet, the task
 * fails, as it would without Google's servers.
 */
public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Context context = ActivityThread.currentApplication();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token;
        synchronized (this) {
            token = prefs.getString("token", null);
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (token == null && (network == null || !network.isConnected())) {
                return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
            }
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
                context.startService(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                        .setPackage(context.getPackageName())
                        .putExtra(FirebaseMessagingService.EXTRA_NEW_TOKEN, token));
            }
        }
        final String result = token;
        return Tasks.forResult(() -> result);
    }
}
