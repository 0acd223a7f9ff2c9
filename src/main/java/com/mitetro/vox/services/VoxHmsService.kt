/*
 * Mirrors the Firebase receiver for Huawei Mobile Services push, and runs the same filter chain,
 * notification and VoxService start on each data message. It reads the payload through dataOfMap
 * and registers new tokens under type 2. The two receivers use the same payload keys and the same
 * service actions, so a change to one usually needs the same change in the other.
 */
package com.mitetro.vox.services

import android.content.Intent
import android.os.Build
import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.mitetro.vox.SettingsActivity
import com.mitetro.vox.utils.PreferencesManager
import com.mitetro.vox.utils.PushManager

class VoxHmsService : HmsMessageService() {

    companion object {
        private const val TAG = "VoxHmsService"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New HMS token received")
        PushManager.registerToken(this, token, 2) // Type 2 for HMS
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // dataOfMap gives the payload as a string map, so the key lookups below are the same as in
        // the Firebase receiver.
        val data = message.dataOfMap
        Log.d(TAG, "HMS Message received: $data")

        val type = data["type"] ?: ""
        // Unknown or missing types stop here before any setting is read.
        if (type != "vox_incoming" && type != "vox_channel_created" && type != "vox_channel_deleted") return
        if (!SettingsActivity.areNotificationsEnabled(this)) return
        // Incoming and channel lifecycle events are controlled by separate user settings, checked
        // only after the global switch.
        if (type == "vox_incoming" && !SettingsActivity.isChannelActivityPushEnabled(this)) return
        if ((type == "vox_channel_created" || type == "vox_channel_deleted") &&
            !SettingsActivity.isPrivateChannelPushEnabled(this)
        ) return

        val channelId = data["channel_id"] ?: ""
        val channelName = data["channel_name"] ?: ""
        val callerName = data["caller_name"] ?: ""

        // A message without a channel id neither notifies nor starts the service.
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
                // Deleted events tell the service to drop the channel; the other two types only
                // wake it.
                action = if (type == "vox_channel_deleted") "VOX_CHANNEL_DELETED" else "VOX_WAKEUP"
                putExtra("channel_id", channelId)
                putExtra("channel_name", channelName)
            }
            // Below API 26 a plain startService is enough; from API 26 a foreground start is
            // needed from the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }
    }
}
