/*
 * Holds a foreground notification while started and does no other work. It is started, never
 * bound, and is not restarted after being killed. The notification opens MainActivity and is
 * removed when the service is destroyed.
 */
package com.module.callrecorder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.module.callrecorder.R;
import com.module.callrecorder.activity.MainActivity;
import com.module.callrecorder.util.AppContext;
import com.module.callrecorder.util.AppUtils;

/**
 *
 * THIS SERVICE IS DUMMY.
 * IT ONLY HOLDS A FOREGROUND NOTIFICATION.
 *
 */

public class ServiceListen extends Service {

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Id 2026 differs from the recording service's 2024 and 2025, so these notifications do
        // not replace each other.
        startForeground(2026, buildNotification());

        AppUtils.logDebug("[onStartCommand] STARTID = " + startId);
        if (intent != null) {
            AppUtils.logDebug("[onStartCommand] INTENT = " + intent.toString());
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppUtils.logDebug("[ServiceListen] onDestroy");
        stopForegroundService();

        super.onDestroy();
    }

    public void stopForegroundService() {
        stopForeground(true);
    }

    private Notification buildNotification() {
        Context context = AppContext.getContext();

        String title = context.getString(R.string.toolbar_title);
        String message = context.getString(R.string.notification_message);
        String contentText = context.getString(R.string.notification_ticker);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and closes activities above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                2010, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id is used from API 26 on; below that the builder ignores it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "DEFAULT_ONGOING");
        builder.setOngoing(true).setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.ic_notification_logo)
                .setTicker(contentText).setAutoCancel(true).setContentIntent(pendingIntent);

        return builder.build();
    }
}
