/*
 * The app's preferences, and the notification channel and tray entries that pushes are shown with.
 */
package com.fenrano.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

public class PushNotifications {

    private static final String CHANNEL = "ve_push";

    /** Each tray entry gets its own id, so a new message never replaces an earlier one. */
    private static final AtomicInteger nextId = new AtomicInteger((int) System.currentTimeMillis());

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("ve", Context.MODE_PRIVATE);
    }

    public static void createChannel(Context ctx) {
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** A tray entry that opens MainActivity when tapped and goes away then. */
    public static void post(Context ctx, String title, String body) {
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
            new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build();
        ctx.getSystemService(NotificationManager.class).notify(nextId.incrementAndGet(), n);
    }
}
