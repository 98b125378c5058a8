/*
 * Turns incoming push messages into system notifications and sends new push tokens to the server.
 * onMessageReceived takes the data payload's "message" entry when there is a data payload, and
 * otherwise the notification body. sendNotification posts that text on the generic channel, with a
 * tap opening MeldaliaActivity. onNewToken registers the token on a background AsyncTask, which is
 * held in mRegisterTask until it finishes.
 */
package com.meldalia.android.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.meldalia.android.MeldaliaActivity;
import com.meldalia.android.R;
import com.meldalia.android.utils.ServerUtilities;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // payload of push notification will be in data segment of RemoteMessage object
        if (message.getData().size() > 0) {
            Log.d("NOTIFICATION", "Message data payload: " + message.getData());
            // Any non-empty data map takes this branch; without a "message" key, getMessage
            // returns null and the notification has no text.
            sendNotification(getMessage(message));

            // payload of push notification will be in notification
        } else if (message.getNotification() != null) {
            Log.d("NOTIFICATION", "Message Notification Body: " + message.getNotification().getBody());
            sendNotification(message.getNotification().getBody());
        }
    }

    private void sendNotification(String message) {
        Intent intent = new Intent(this, MeldaliaActivity.class);
        // NEW_TASK with CLEAR_TASK makes a tap discard the existing task and start
        // MeldaliaActivity fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                0);

        // The id is the same string as NotificationChannelManager.CHANNEL_ID_GENERIC, so on
        // Android O and later the notification goes to the channel created there.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_ID_GENERIC")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.icon)
                .setColor(ContextCompat.getColor(this, R.color.vpi__dark_theme))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A random id gives each push its own entry instead of replacing the previous one.
        Random random = new Random();
        int notificationId = random.nextInt();
        manager.notify(notificationId, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("NOTIFICATION", "New token received: " + token);
        mRegisterTask = new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {

                // At this point you should send your regId to your server.
                ServerUtilities.register(getResources().getString(R.string.appId), params[0]);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mRegisterTask = null;
            }
        };

        // A null or empty token skips registration.
        if (!TextUtils.isEmpty(token))
            mRegisterTask.execute(token, null, null);
    }

    AsyncTask<String, Void, Void> mRegisterTask;

    private String getMessage(RemoteMessage remoteMessage) {
        return remoteMessage.getData().get("message");
    }
}
