/*
 * deliver creates a service for each event and hands it an intent with the messaging-event action,
 * so FirebaseMessagingService dispatches on its extras. Three events are sent: a data message
 * keyed "message", a notification body, and a new token. Each posted notification is checked for
 * its channel, its tap is fired and its text is collected. The test then polls push.log for the
 * token registration.
 */
package com.meldalia.android.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.meldalia.android.BaseActivity;
import com.meldalia.android.Host;
import com.meldalia.android.StandInServerProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** A data and a notification message each post a notification that opens the catalogs screen; a new token is registered. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** As the push service does: the messaging event goes to the app's service. */
    private void deliver(Intent event) {
        // create then startCommand with flags 0 and start id 1 runs the service's handling of the
        // event.
        Robolectric.buildService(MyFirebaseMessagingService.class,
                event.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT)).create().startCommand(0, 1);
    }

    @Test
    public void messagesBecomeNotificationsAndNewTokenIsRegistered() throws Exception {
        StandInServerProcess.ensureStarted();
        Host.putStoreInPlace();
        Context context = RuntimeEnvironment.getApplication();

        deliver(new Intent().putExtra("message", "New catalog: Spring"));
        deliver(new Intent().putExtra("gcm.notification.body", "Summer is out"));
        // EXTRA_NEW_TOKEN takes the token path, which should post no notification.
        deliver(new Intent().putExtra(FirebaseMessagingService.EXTRA_NEW_TOKEN, "token-new"));

        Set<String> texts = new HashSet<>();
        for (Notification posted : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            assertEquals(NotificationChannelManager.CHANNEL_ID_GENERIC, posted.getChannelId());
            // send() starts the PendingIntent's activity, which openStartedActivities then
            // returns.
            posted.contentIntent.send(); // the user's tap
            assertTrue(Host.openStartedActivities(null) instanceof BaseActivity);
            texts.add(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // Exactly these two texts in any order; a third distinct text would fail the set
        // comparison.
        assertEquals(new HashSet<>(Arrays.asList("New catalog: Spring", "Summer is out")), texts);
        // push.log lies in the same directory as the file named by the javax.net.ssl.trustStore
        // property.
        File pushLog = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "push.log");
        // Polls up to 100 × 100 ms, about 10 s, because registration finishes off this thread.
        for (int i = 0; i < 100 && !(pushLog.exists() && Files.readString(pushLog.toPath()).contains("token=token-new")); i++) {
            Thread.sleep(100);
        }
        // The log's content is the failure message.
        assertTrue(Files.readString(pushLog.toPath()), Files.readString(pushLog.toPath()).contains("register aid=1 token=token-new"));
    }
}
