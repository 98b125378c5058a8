package com.meldalia.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.meldalia.android.fcm.NotificationChannelManager;
import com.meldalia.android.fcm.RegistrationIDService;
import com.meldalia.android.utils.ManageStats;
import com.meldalia.android.utils.ServerUtilities;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Splash screen: reports launch stats, registers the push token, then after a fixed delay replaces
 * itself with MeldaliaActivity.
 */
public class MainActivity extends Activity {
    private static final String TAG = "SplashActivity";

    private static final int STOPSPLASH = 0;
    private static final long SPLASHTIME = 3000;

    private ImageView splash;

    public static String appId;
    AsyncTask<String, Void, Void> mRegisterTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Check stats
        stats();
        ServerUtilities.setMainActivityRef(this);

        appId = getResources().getString(R.string.appId);

        Log.v(TAG, "STARTING APP: Heap size=" + Debug.getNativeHeapSize() + " Heap free:" + Debug.getNativeHeapFreeSize());
        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        splash = findViewById(R.id.splashscreen);
        splash.setImageResource(R.drawable.splash_port);

        // Continues when a network is connected or when the "storage" flag in "offline_pref" is
        // set; otherwise only an alert is shown, and its OK button finishes the activity.
        if (isOnline() || this.getSharedPreferences("offline_pref", Context.MODE_PRIVATE).getBoolean("storage", false)) {
            mRegisterTask = new AsyncTask<String, Void, Void>() {

                @Override
                protected Void doInBackground(String... params) {
                    // Register on our server
                    ServerUtilities.register(getResources().getString(R.string.appId), params[0]);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    mRegisterTask = null;
                }

            };
            // The token arrives asynchronously, so launchApp below runs without waiting for
            // registration.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                        String newToken = task.isSuccessful() ? task.getResult().getToken() : null;
                        // The token is passed to the register task as params[0]; a failed task or an
                        // empty token skips registration.
                        if (!TextUtils.isEmpty(newToken)) {
                            Log.d("NOTIFICATION", "New token received splash: " + newToken);
                            mRegisterTask.execute(newToken, null, null);
                        }
                    }
            );
            NotificationChannelManager.createChannels(this);
            startService(new Intent(this, RegistrationIDService.class));
            launchApp();
        } else {
            showAlert(R.string.alert_network_error_title,
                    R.string.alert_network_error_message);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // A denial does not block the app: the splash goes on without asking again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchApp();
                } else {
                    // @TODO: Show dialog for user
                    splashHandler.sendEmptyMessageDelayed(STOPSPLASH, SPLASHTIME);
                }
            }
        }
    }

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1234;

    /**
     * The splash delay starts only when storage permission is already held, or below API 23 where
     * it is granted at install. Otherwise a request is made and onRequestPermissionsResult calls
     * back into this method, or starts the delay itself after a denial.
     */
    public void launchApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Verify if you already have that permission. If not, ask the user to grant the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                // User already gave permission to access SD Card storage
                Message msg = new Message();
                msg.what = STOPSPLASH;
                // After SPLASHTIME (3000 ms) the handler hides the splash, finishes this activity
                // and starts MeldaliaActivity.
                splashHandler.sendMessageDelayed(msg, SPLASHTIME);
            }
        } else {
            // User gave permission to access SD Card storage automatically at the install
            Message msg = new Message();
            msg.what = STOPSPLASH;
            splashHandler.sendMessageDelayed(msg, SPLASHTIME);
        }
    }

    /**
     * Returns false when there is no active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            return netInfo.isConnected();
        }
        return false;
    }

    // Handler that ends the splash screen
    // Redirects to the main activity after the SPLASHTIME milliseconds
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOPSPLASH:
                    splash.setVisibility(View.GONE);
                    break;
            }
            // Finishing and starting the next activity happen for any message, not only
            // STOPSPLASH.
            super.handleMessage(msg);

            // Load main activity
            finish();
            startActivity(new Intent(getApplicationContext(), MeldaliaActivity.class));
        }

    };

    protected void showAlert(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(message)).setTitle(getString(title)).setCancelable(true).setNeutralButton(
                android.R.string.ok, (dialog, id) -> finish());
        builder.show();
    }

    /**
     * The first launch reports with code 0 and stores firstLaunch=false; every later launch
     * reports with code 1. commit() writes synchronously, so the flag is saved before the stats
     * calls run.
     */
    private void stats() {
        SharedPreferences loginStats = PreferenceManager.getDefaultSharedPreferences(this);
        if (loginStats.getBoolean("firstLaunch", true)) {
            SharedPreferences.Editor editor = loginStats.edit();
            editor.putBoolean("firstLaunch", false);
            editor.commit();

            ManageStats sendLogin = new ManageStats(this, 0);
            sendLogin.sendStats();
            sendLogin.checkBuffer();
        } else {
            ManageStats sendSecondLog = new ManageStats(this, 1);
            sendSecondLog.sendStats();
            sendSecondLog.checkBuffer();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a splash left before its delay ends starts nothing
        splashHandler.removeMessages(STOPSPLASH);
    }
}
