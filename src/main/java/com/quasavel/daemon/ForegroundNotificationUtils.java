package com.quasavel.daemon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

/**
 * The notification a keep-alive service shows while it runs in the foreground; the app sets its texts.
 */
public final class ForegroundNotificationUtils {
    private static final int NOTIFY_ID = 13691;
    private static String channelId = "daemon";
    private static int resId;
    private static String notifyTitle = "";
    private static String notifyContent = "";

    private ForegroundNotificationUtils() {
    }

    public static void setChannelId(String id) { channelId = id; }

    public static void setResId(int id) { resId = id; }

    public static void setNotifyTitle(String title) { notifyTitle = title; }

    public static void setNotifyContent(String content) { notifyContent = content; }

    public static void startForeground(Service service) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, notifyTitle, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, channelId);
        } else {
            builder = new Notification.Builder(service);
        }
        builder.setContentTitle(notifyTitle).setContentText(notifyContent);
        if (resId != 0) builder.setSmallIcon(resId);
        service.startForeground(NOTIFY_ID, builder.build());
    }
}
