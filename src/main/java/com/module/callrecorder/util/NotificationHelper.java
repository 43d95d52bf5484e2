/*
 * Registers the app's two notification channels on Android O and later: "message" and
 * "DEFAULT_ONGOING". Both are low importance, have lights and vibration off, and are private on
 * the lock screen. Notifications must use these ID strings to post into the channels. Creating a
 * channel that already exists only updates its name and description, so both methods can be called
 * on every start.
 */
package com.module.callrecorder.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.module.callrecorder.R;

public class NotificationHelper {

    /**
     * Create a channel to handle Message notifications.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createMessageChannel(Context context) {
        // Create a channel.
        NotificationChannel channel = new NotificationChannel("message", context.getString(R.string.notification_channel_message_title), NotificationManager.IMPORTANCE_LOW);
        // NotificationChannel exists only from O, and @TargetApi only silences lint, so callers
        // must check the API level themselves.
        channel.setDescription(context.getString(R.string.notification_channel_message_description));
        channel.enableLights(false);
        // The light color has no visible effect while lights are disabled.
        channel.setLightColor(Color.YELLOW);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager(context).createNotificationChannel(channel);
    }

    /**
     * Create a channel to handle Ongoing notifications.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createOngoingChannel(Context context) {
        // Create a channel.
        NotificationChannel channel = new NotificationChannel("DEFAULT_ONGOING", context.getString(R.string.notification_channel_default_ongoing_title), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.notification_channel_default_ongoing_desc));
        channel.enableLights(false);
        channel.setLightColor(Color.YELLOW);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager(context).createNotificationChannel(channel);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
