package com.hm.library.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

/**
 * Posts a mailbox-style (inbox) notification under notifyId on the app's message channel.
 */
class NotifyUtil(context: Context, private val notifyId: Int) {
    private val context: Context = context.applicationContext ?: context

    init {
        manager = this.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun notify_mailbox(pendingIntent: PendingIntent, smallIcon: Int, largeIcon: Int, messageList: List<String>, number: String?, ticker: String?,
                       title: String?, content: String?, sound: Boolean, vibrate: Boolean, lights: Boolean) {
        notify_mailbox(pendingIntent, smallIcon, BitmapFactory.decodeResource(context.resources, largeIcon), messageList, number, ticker, title, content, sound, vibrate, lights)
    }

    fun notify_mailbox(pendingIntent: PendingIntent, smallIcon: Int, largeIcon: Bitmap?, messageList: List<String>, number: String?, ticker: String?,
                       title: String?, content: String?, sound: Boolean, vibrate: Boolean, lights: Boolean) {
        val nm = manager ?: return
        var defaults = 0
        if (sound) defaults = defaults or Notification.DEFAULT_SOUND
        if (vibrate) defaults = defaults or Notification.DEFAULT_VIBRATE
        if (lights) defaults = defaults or Notification.DEFAULT_LIGHTS
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            val channelId = "$CHANNEL_ID${if (sound) "_s" else ""}${if (vibrate) "_v" else ""}${if (lights) "_l" else ""}"
            val channel = NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            if (!sound) channel.setSound(null, null)
            channel.enableVibration(vibrate)
            channel.enableLights(lights)
            nm.createNotificationChannel(channel)
            Notification.Builder(context, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context).setDefaults(defaults)
        }
        val style = Notification.InboxStyle().setBigContentTitle(title).setSummaryText(number)
        messageList.forEach { style.addLine(it) }
        builder.setSmallIcon(smallIcon)
            .setTicker(ticker)
            .setContentTitle(title)
            .setContentText(content)
            .setContentInfo(number)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setStyle(style)
        if (largeIcon != null) builder.setLargeIcon(largeIcon)
        nm.notify(notifyId, builder.build())
    }

    companion object {
        private const val CHANNEL_ID = "hm_message"
        private const val CHANNEL_NAME = "消息通知"
        private var manager: NotificationManager? = null

        fun clear() {
            manager?.cancelAll()
        }

        fun clearById(id: Int) {
            manager?.cancel(id)
        }
    }
}
