/*
 * Creates the single generic notification channel on Android O and later, after logging the ids of
 * the channels that already exist; on older versions it does nothing. The id matches the one
 * MyFirebaseMessagingService posts to.
 */
package com.meldalia.android.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.meldalia.android.R;

import java.util.List;

public class NotificationChannelManager {

    public static final String CHANNEL_ID_GENERIC = "CHANNEL_ID_GENERIC";

    public static void createChannels(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                Log.d("NOTIFICATION", "NOTIFICATION SERVICE IS null!!!");
                return;
            }

            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                Log.d("NOTIFICATION CHANNEL", "Notification channel is: " + channel.getId());
            }

            CharSequence name = context.getString(R.string.notification_channel_generic_name);
            String description = context.getString(R.string.notification_channel_generic_description);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_GENERIC, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every start.
            notificationManager.createNotificationChannel(channel);
            Log.d("NOTIFICATION", "CANALE CREATO");
        }
    }

}
