/*
 * Turns an alarm broadcast into a high-priority notification that opens ARYamaNaviActivity when
 * tapped. The broadcast's extras supply the notification id, title, text, a timing value that
 * picks one of three channels, and class and object strings copied onto the launch intent. On
 * Android O and later the three channels are registered on every receipt. On older versions sound
 * and vibration are set on the builder instead. The companion object holds the extra key names
 * that senders and readers must share.
 */
package com.vallaza.ARYamaNavi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        broadcastIntent: Intent,
    ) {
        DebugLog.logVerbose("Intent: AlarmReceiver")
        // Of the three channels, only channel-1 keeps the default sound and enables vibration; the
        // other two are created silent and without vibration.
        val chAId = "channel-0"
        val chBId = "channel-1"
        val chCId = "channel-2"
        val resourceUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.interfx_notice)
        // A single zero entry gives no vibration period; it is used only on pre-O devices below.
        val pattern = longArrayOf(0)
        // 情報の取り出し
        val notificationId = broadcastIntent.getIntExtra(notificationIdKey, 0)
        val timing = broadcastIntent.getIntExtra(timingKey, 0)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 通知チャンネルの設定
            var chName = context.resources.getString(R.string.channel_salut)

            var channel = NotificationChannel(chAId, chName, NotificationManager.IMPORTANCE_HIGH)
            channel.description = context.resources.getString(R.string.channel_description)
            channel.setSound(null, null)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
            chName = context.resources.getString(R.string.channel_buzz)
            channel = NotificationChannel(chBId, chName, NotificationManager.IMPORTANCE_HIGH)
            channel.description = context.resources.getString(R.string.channel_description)
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
            chName = context.resources.getString(R.string.channel_fx)
            channel = NotificationChannel(chCId, chName, NotificationManager.IMPORTANCE_HIGH)
            channel.description = context.resources.getString(R.string.channel_description)
            channel.setSound(null, null)
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }
        val builder: NotificationCompat.Builder
        // Example: timing 1 posts on channel-1, timing 2 on channel-2, and any other value,
        // including the default 0, on channel-0.
        when (timing) {
            1 ->
                builder =
                    NotificationCompat.Builder(context, chBId)
            2 ->
                builder =
                    NotificationCompat.Builder(context, chCId)
            else ->
                builder =
                    NotificationCompat.Builder(context, chAId)
        }
        val action = Intent("android.intent.action.MAIN")
        action.addCategory(Intent.CATEGORY_LAUNCHER)
        action.putExtra(contentKey, "SatelliteAlarm")
        // インテントに情報を格納
        action.putExtra(classKey, broadcastIntent.getStringExtra(classKey))
        action.putExtra(objectKey, broadcastIntent.getStringExtra(objectKey))
        action.setClassName(
            context.packageName,
            ARYamaNaviActivity::class.java.name
        )
        // NEW_TASK is needed when starting from a receiver context; SINGLE_TOP reuses an instance
        // already on top instead of stacking another.
        action.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The notification id serves as request code, giving one PendingIntent per id;
        // UPDATE_CURRENT replaces the extras of an earlier one with that id.
        val pendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                action,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        builder.setContentTitle(broadcastIntent.getStringExtra(contentKey)).setContentText(broadcastIntent.getStringExtra(detailKey)).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(R.drawable.ic_notice_64)
            .setDefaults(NotificationCompat.DEFAULT_SOUND).setContentIntent(pendingIntent)
        // Channels do not exist before O, so the builder carries these settings; timing 1 keeps
        // only the default sound.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O && timing != 1) {
            builder.setSound(resourceUri, AudioManager.STREAM_ALARM).setVibrate(pattern)
        }
        // Posting with an id already shown replaces that notification.
        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Private setters let other classes read these keys but not change them.
     */
    companion object {
        var notificationIdKey = "notificationId" // getter
            private set
        var contentKey = "content" // getter
            private set
        var detailKey = "detail" // getter
            private set
        var timingKey = "timing" // getter
            private set
        var classKey = "class" // getter
            private set
        var objectKey = "object" // getter
            private set
    }
}
