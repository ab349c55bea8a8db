/*
 * Posts a Firebase push message as a system notification whose tap brings AppActivity forward.
 */
package com.cocos.game;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Shows a push message as an Android notification that opens AppActivity.
 */
public class CIOHandler {
    /**
     * All messages share this one channel; the name is what users see in system settings.
     */
    private static final String CHANNEL_ID = "push_messages";
    private static final String CHANNEL_NAME = "Messages";

    /**
     * The title and body come from the message's notification part, or else from its data. A
     * message with neither posts nothing.
     */
    public static void handleNotification(Context context, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification != null ? notification.getTitle() : message.getData().get("title");
        String body = notification != null ? notification.getBody() : message.getData().get("body");
        if (title == null && body == null) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Re-creating a channel that already exists with the
        // same id leaves it in place, so calling this on every message does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // NEW_TASK is needed because context may not be an activity. CLEAR_TOP reuses an
        // AppActivity already in the task instead of stacking another.
        Intent intent = new Intent(context, AppActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and the same intent make every notification share one PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // The millisecond clock, cut to an int, gives each notification its own id. Two messages
        // in the same millisecond would replace each other.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
