/*
 * Builds and posts a high-priority notification for a push event, with the title and text picked
 * by event type and a tap action that opens either the channel screen or the main screen. show is
 * the entry point: it returns early without the notification permission on API 33+, makes sure the
 * notification channel exists, then builds and posts. notificationId supplies both the
 * notification id and the PendingIntent request code. A repeat event for the same type and channel
 * therefore replaces the earlier notification and its tap intent instead of stacking.
 */
package com.mitetro.vox.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.mitetro.vox.ChannelActivity
import com.mitetro.vox.MainActivity
import com.mitetro.vox.R

object VoxPushNotification {
    private const val CHANNEL_ID = "vox_push_events"

    fun show(
        context: Context,
        eventType: String,
        channelId: String,
        channelName: String,
        callerName: String
    ) {
        // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS grant; without it
        // the event is dropped with no fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // On API 26+ the channel must exist before notify, otherwise the system does not show the
        // notification.
        ensureChannel(context)

        val title = when (eventType) {
            "vox_incoming" -> context.getString(R.string.push_vox_incoming_title)
            "vox_channel_created" -> context.getString(R.string.push_vox_channel_created_title)
            "vox_channel_deleted" -> context.getString(R.string.push_vox_channel_deleted_title)
            else -> context.getString(R.string.app_name)
        }

        // Blank names fall back to the app name, so the formatted text never has an empty slot.
        val safeChannelName = channelName.ifBlank { context.getString(R.string.app_name) }
        val safeCallerName = callerName.ifBlank { context.getString(R.string.app_name) }
        // Unknown types get the channel name alone as text; both receivers pass only the three
        // known types.
        val text = when (eventType) {
            "vox_incoming" -> context.getString(
                R.string.push_vox_incoming_text,
                safeCallerName,
                safeChannelName
            )
            "vox_channel_created" -> context.getString(
                R.string.push_vox_channel_created_text,
                safeChannelName
            )
            "vox_channel_deleted" -> context.getString(
                R.string.push_vox_channel_deleted_text,
                safeChannelName
            )
            else -> safeChannelName
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_ptt_mic)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openIntent(context, eventType, channelId, channelName))
            .build()

        NotificationManagerCompat.from(context).notify(
            notificationId(eventType, channelId),
            notification
        )
    }

    private fun ensureChannel(context: Context) {
        // Notification channels do not exist before API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created once; later calls return here, so a changed name, description or
        // importance below does not reach an existing channel.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.push_vox_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.push_vox_channel_description)
        }
        manager.createNotificationChannel(channel)
    }

    private fun openIntent(
        context: Context,
        eventType: String,
        channelId: String,
        channelName: String
    ): PendingIntent {
        // A deleted channel or a blank id opens MainActivity, since there is no channel to open;
        // otherwise ChannelActivity gets the channel extras with type private.
        val intent = if (channelId.isBlank() || eventType == "vox_channel_deleted") {
            Intent(context, MainActivity::class.java)
        } else {
            Intent(context, ChannelActivity::class.java).apply {
                putExtra("channel_id", channelId)
                putExtra("channel_name", channelName)
                putExtra("channel_type", "private")
            }
        }.apply {
            // NEW_TASK is needed when the activity starts from outside an activity context;
            // CLEAR_TOP clears activities above an existing instance of the target in its task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // A per-event request code keeps channels from sharing one PendingIntent,
        // FLAG_UPDATE_CURRENT refreshes the extras when the same event repeats, and FLAG_IMMUTABLE
        // is required when targeting API 31+.
        return PendingIntent.getActivity(
            context,
            notificationId(eventType, channelId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * For example, vox_incoming with channel 42 hashes the string vox_incoming:42, so an incoming
     * and a created event for the same channel get separate notifications.
     */
    private fun notificationId(eventType: String, channelId: String): Int =
        "$eventType:$channelId".hashCode()
}
