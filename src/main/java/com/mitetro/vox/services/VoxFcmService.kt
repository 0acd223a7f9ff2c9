/*
 * Receives Firebase Cloud Messaging callbacks and turns channel data messages into a local
 * notification and, when the radio preference is on, a start request for VoxService. The token and
 * installation-id callbacks both hand their string to PushManager.registerToken with the same type
 * value. A message must pass these checks in order: its type is one of three known values, the
 * global notification setting is on, the setting for that type is on, and channel_id is non-blank.
 * Any failed check returns silently. Only then does VoxPushNotification.show run, followed by the
 * optional service start.
 */
package com.mitetro.vox.services

import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mitetro.vox.SettingsActivity
import com.mitetro.vox.utils.PreferencesManager
import com.mitetro.vox.utils.PushManager

class VoxFcmService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "VoxFcmService"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM token received (deprecated)")
        PushManager.registerToken(this, token, 1) // Type 1 for FCM
    }

    /**
     * The installation id goes through the same registration call as a token, so the push backend
     * sees it as an FCM token.
     */
    override fun onRegistered(installationId: String) {
        super.onRegistered(installationId)
        Log.d(TAG, "FCM registered with FID: $installationId")
        PushManager.registerToken(this, installationId, 1) // Type 1 for FCM
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d(TAG, "FCM Message received: ${message.data}")

        // A missing type becomes empty, which matches none of the accepted values and returns on
        // the next line.
        val type = message.data["type"] ?: ""
        if (type != "vox_incoming" && type != "vox_channel_created" && type != "vox_channel_deleted") return
        if (!SettingsActivity.areNotificationsEnabled(this)) return
        // vox_incoming is gated by the channel-activity setting, while created and deleted share
        // the private-channel setting; a vox_channel_deleted message with that setting off ends at
        // the next check.
        if (type == "vox_incoming" && !SettingsActivity.isChannelActivityPushEnabled(this)) return
        if ((type == "vox_channel_created" || type == "vox_channel_deleted") &&
            !SettingsActivity.isPrivateChannelPushEnabled(this)
        ) return

        val channelId = message.data["channel_id"] ?: ""
        val channelName = message.data["channel_name"] ?: ""
        val callerName = message.data["caller_name"] ?: ""

        // Rejecting a blank id here means show and the service intent always receive a non-blank
        // channel id.
        if (channelId.isBlank()) {
            return
        }

        VoxPushNotification.show(
            context = this,
            eventType = type,
            channelId = channelId,
            channelName = channelName,
            callerName = callerName
        )

        if (PreferencesManager.isRadioEnabled(this)) {
            val serviceIntent = Intent(this, VoxService::class.java).apply {
                // Only deleted events map to VOX_CHANNEL_DELETED; incoming and created both wake
                // the service.
                action = if (type == "vox_channel_deleted") "VOX_CHANNEL_DELETED" else "VOX_WAKEUP"
                putExtra("channel_id", channelId)
                putExtra("channel_name", channelName)
            }
            // From API 26 a background start needs startForegroundService, which requires
            // VoxService to call startForeground shortly after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }
    }
}
