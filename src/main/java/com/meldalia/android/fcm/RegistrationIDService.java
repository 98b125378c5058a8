/*
 * Keeps the push registration id in the "PREFS" SharedPreferences together with the app
 * versionCode it was saved under, and sends saved ids to the server through
 * ServerUtilities.register. An intent without the registration_id extra checks the stored id and,
 * if that id is missing or its version differs from the current one, goes on to
 * registerInBackground. An intent that carries the extra saves that id only when no valid id is
 * stored. A stored id counts as valid only while the saved versionCode equals the running app's.
 */
package com.meldalia.android.fcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.meldalia.android.R;
import com.meldalia.android.utils.ServerUtilities;

public class RegistrationIDService extends IntentService {

    private static final String TAG = RegistrationIDService.class.getSimpleName();

    public static final String REGISTRATION_ID_EXTRA = "registration_id";

    public RegistrationIDService() {
        super("RegistrationIDService");
    }

    private AlarmManager mAlarmManager;
    private String regid;

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            String deliveredRegId = intent.getStringExtra(REGISTRATION_ID_EXTRA);
            // A missing extra means the startup path; a present extra means an id was delivered to
            // store.
            if (TextUtils.isEmpty(deliveredRegId)) {
                String senderId = getString(R.string.sender_id);
                if (TextUtils.isEmpty(senderId))
                    throw new IllegalStateException("You must supply the sender_id in your resources");

                mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Log.d(TAG, "Starting RegId service");
                regid = getRegistrationId();
                if (TextUtils.isEmpty(regid)) {
                    registerInBackground(senderId);
                }
            } else {
                Log.d(TAG, "Received wake up from receiver");
                // For example, an id saved under versionCode 5 while the app now runs 6 reads as
                // empty here, so the delivered id is saved.
                if (TextUtils.isEmpty(getRegistrationId())) {
                    storeRegistrationId(this, intent.getStringExtra(REGISTRATION_ID_EXTRA));
                } else {
                    Log.i(TAG, "Reg id already managed. Nothing to do");
                }
            }
        }
    }

    /**
     * Returns "" and not null when there is no stored id or its version does not match.
     */
    private String getRegistrationId() {
        String registrationId = getResgistrationId(this);
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = getAppVersionRegistration(this);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception ex) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + ex);
        }
    }

    /**
     * Runs on the IntentService worker thread, so storing and the server call block that thread
     * only.
     */
    private void registerInBackground(String senderId) {
        storeRegistrationId(this, regid);
    }

    private PendingIntent getPendingIntent() {
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls return the same
        // PendingIntent, updated, pointing at this service.
        ComponentName receiver = new ComponentName(getPackageName(), RegistrationIDService.class.getName());
        return PendingIntent.getService(this, 0, new Intent().setComponent(receiver), PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Both values are saved before the server call, so what is stored does not depend on the
     * server step.
     */
    private void storeRegistrationId(Context context, String registrionId) {
        int appVersion = getAppVersion();
        Log.i(TAG, "Saving regId: " + registrionId + " on app version " + appVersion);
        saveRegistrationId(context, registrionId);
        saveAppVersionRegistered(context, appVersion);
        ServerUtilities.register(getString(R.string.appId), registrionId);
    }

    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String KEY_SHARED_PREFERENCES = "PREFS";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Public and static so other components can read the stored id with any context.
     */
    public static String getResgistrationId(Context context) {
        return getValue(context, PROPERTY_REG_ID);
    }

    public static int getAppVersionRegistration(Context context) {
        return getValue(context, PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    }

    public static void saveRegistrationId(Context context, String registrationId) {
        saveValue(context, PROPERTY_REG_ID, registrationId);
    }

    public static void saveAppVersionRegistered(Context context, int versionCode) {
        saveValue(context, PROPERTY_APP_VERSION, versionCode);
    }

    /**
     * Returns null when the key is missing or reading fails; callers test with TextUtils.isEmpty,
     * which treats null like "".
     */
    private static String getValue(Context context, String key) {
        String value = null;
        try {
            SharedPreferences jsonPreference = null;
            // Above API 10, MODE_MULTI_PROCESS makes the preferences file reload, so values
            // written by another process are seen.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                jsonPreference = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
            } else {
                jsonPreference = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            }
            value = jsonPreference.getString(key, null);
        } catch (Exception e) {

        }
        return value;
    }

    private static void saveValue(Context context, String key, String value) {
        SharedPreferences jsonPreference = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            jsonPreference = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
        } else {
            jsonPreference = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor jsonEditor = jsonPreference.edit();
        jsonEditor.putString(key, value);
        // commit writes to disk synchronously before returning.
        jsonEditor.commit();
    }

    /**
     * If reading fails, for example because the key holds a non-int value, the passed default
     * comes back unchanged.
     */
    private static int getValue(Context context, String key, int defaultInt) {
        try {
            SharedPreferences jsonPreference = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                jsonPreference = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
            } else {
                jsonPreference = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            }
            defaultInt = jsonPreference.getInt(key, defaultInt);
        } catch (Exception e){

        }
        return defaultInt;
    }

    /**
     * Same file choice as the other savers; the int is stored under the given key and committed
     * synchronously.
     */
    private static void saveValue(Context context, String key, int value) {
        SharedPreferences jsonPreference = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            jsonPreference = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_MULTI_PROCESS);
        } else {
            jsonPreference = context.getSharedPreferences(KEY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor jsonEditor = jsonPreference.edit();
        jsonEditor.putInt(key, value);
        jsonEditor.commit();
    }
}
