/*
 * Runs the launcher under Robolectric against a server process started once for the class, and
 * reads the text logs that process writes to see what the app sent. The first test covers the
 * splash, the first and later online starts, the offline alert, a splash destroyed early and
 * refused storage. The second test covers stats rows kept while offline and sent at the next
 * online start. Connectivity is switched by replacing the active network info on the
 * ConnectivityManager shadow. Each check first takes a log's size as an offset, so that only lines
 * written afterwards can match.
 */
package com.meldalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.meldalia.android.AsyncTasK.UpdateStats;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;
import com.meldalia.android.fcm.NotificationChannelManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The start, and stats kept offline and sent at the next online start, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The logs are read from the folder of the trust-store file named by javax.net.ssl.trustStore.
     */
    private static final File RECORDS = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();

    private final Context context = RuntimeEnvironment.getApplication();
    private NetworkInfo network;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServerProcess.ensureStarted();
    }

    /**
     * File.length gives 0 for a missing file, so a log not yet written yields offset 0.
     */
    private static long size(String log) {
        return new File(RECORDS, log).length();
    }

    /** Waits for the stand-in server to record text in log past the offset. */
    private static void awaitRecord(String log, long from, String text) throws Exception {
        // Polls up to 100 times at 100 ms each, about 10 s, reading only the text after the
        // offset.
        String added = "";
        for (int i = 0; i < 100 && !added.contains(text); i++) {
            Thread.sleep(100);
            File file = new File(RECORDS, log);
            // A log that does not exist yet counts as empty.
            added = file.exists() ? Files.readString(file.toPath()).substring((int) from) : "";
        }
        assertTrue(log + " has no " + text + " in: " + added, added.contains(text));
    }

    /**
     * The first active network info is kept, so going back online restores it; offline sets none.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = network != null ? network : cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void startShowsSplashThenCatalogsOrNetworkAlert() throws Exception {
        Host.putStoreInPlace();
        // Offsets taken before the launch make the checks below match only this start's records.
        long piwik = size("piwik.log"), push = size("push.log");
        Activity splash = Host.launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashscreen).getVisibility());
        assertFalse(splash.isFinishing());
        // The splash stays up until 3 s of main-looper time have passed; then it finishes and
        // starts the next screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Activity screen = Host.openStartedActivities(splash);
        assertTrue(screen.getClass().getName(), screen instanceof BaseActivity);
        // The generic notification channel must exist after the start.
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(NotificationChannelManager.CHANNEL_ID_GENERIC));
        awaitRecord("piwik.log", piwik, "url=First+start&");
        // The push record must carry the device's Firebase instance token and end at the newline.
        awaitRecord("push.log", push, "register aid=1 token="
                + FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken() + "\n");

        // The second launch is expected to record App start rather than First start.
        piwik = size("piwik.log");
        Host.launch();
        awaitRecord("piwik.log", piwik, "url=App+start&");

        setOnline(false);
        Activity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.alert_network_error_title), shadowOf(alert).getTitle().toString());
        // The neutral button of the network alert closes the offline start.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(offline.isFinishing());

        // a splash left before its 3 s starts nothing; one refused the storage goes on without asking again
        setOnline(true);
        // Runs the pending delays first, so that the clear below leaves no activity from the
        // earlier starts.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        shadowOf((Application) context).clearNextStartedActivities();
        // This splash is destroyed before its 3 s run out, and nothing may be started afterwards.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf((Application) context).getNextStartedActivity());
        shadowOf((Application) context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The denied result is handed back as the platform would; after 3 s the splash finishes
        // anyway.
        refused.onRequestPermissionsResult(shadowOf(refused).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void statsKeptOfflineAreSentAtNextOnlineStart() throws Exception {
        // a send that fails is kept too, ahead of the others; a database in use stays open meanwhile
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // The host is unreachable, so this send fails. get() waits for it, so the failure is
        // stored before the launches.
        String lost = "http://unreachable.example/s1/piwik.php?url=lost";
        UpdateStats failed = new UpdateStats(context, lost);
        failed.startMyTask(failed);
        failed.get();
        context.getSharedPreferences("offline_pref", 0).edit().putBoolean("storage", true).commit();
        setOnline(false);
        // Both launches are offline, so their First start and App start records go to Stats
        // instead of the server.
        Host.launch();
        Host.launch();
        Cursor kept = new Stats().getStats(db);
        List<String> urls = new ArrayList<>();
        while (kept.moveToNext()) {
            urls.add(kept.getString(0));
        }
        kept.close();
        // Removing the failed URL leaves only the launch records to be looked for in the stats
        // log, since the failed one goes to an unreachable host.
        assertTrue(urls.toString(), urls.remove(lost)
                && urls.toString().contains("url=First+start&") && urls.toString().contains("url=App+start&"));

        long piwik = size("piwik.log");
        setOnline(true);
        Host.launch();
        // Each kept URL is matched by its query followed by a newline; for
        // "...piwik.php?url=First+start&..." the text after the "?" must appear.
        for (String url : urls) {
            awaitRecord("piwik.log", piwik, url.substring(url.indexOf('?') + 1) + "\n");
        }
    }
}
