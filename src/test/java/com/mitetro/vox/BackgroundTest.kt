/*
 * Sends push messages built in the test to the FCM and HMS services, then checks what the app does
 * with them. It reads back which notifications were posted, which activity a tap opens, and which
 * intent was passed to the radio service. Posted notifications and started services are read
 * through Robolectric shadows, so a check clears them first wherever earlier pushes would
 * otherwise be counted. The started intent is then used to build the radio service itself, showing
 * that wake-up and deletion actions reach the server and the channel list. The last test covers
 * push tokens: none reach the server before sign-in, and they are registered for whoever is signed
 * in afterwards.
 */
package com.mitetro.vox

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.mitetro.vox.network.VoxApiService
import com.mitetro.vox.services.VoxFcmService
import com.mitetro.vox.services.VoxHmsService
import com.mitetro.vox.services.VoxService
import com.mitetro.vox.utils.PreferencesManager
import com.mitetro.vox.utils.PushManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import com.huawei.hms.push.RemoteMessage as HmsMessage

class BackgroundTest : VoxTest() {
    /**
     * A getter rather than a stored value, so each use asks the application for the service anew.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Every notification currently posted; manager.cancelAll() empties it, which is why checks
     * expecting single() cancel first.
     */
    private val posted get() = shadowOf(manager).allNotifications

    /**
     * Builds a new FCM service for each push and hands it a message whose payload is exactly
     * [data].
     */
    private fun fcm(data: Map<String, String>) = Robolectric.setupService(VoxFcmService::class.java)
        .onMessageReceived(RemoteMessage.Builder("1@fcm.googleapis.com").setData(data).build())

    /**
     * Same as fcm for the HMS service; HmsMessage is the HMS RemoteMessage imported under another
     * name so both message types can be used in one file.
     */
    private fun hms(data: Map<String, String>) = Robolectric.setupService(VoxHmsService::class.java)
        .onMessageReceived(HmsMessage(data))

    /** Where tapping [notification] leads. */
    private fun tap(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    /**
     * With one channel "Team" owned by alice, an incoming push must post a notification that opens
     * ChannelActivity for that id and must start the service with VOX_WAKEUP.
     */
    @Test fun pushNotifiesWakesRadioAndOpensChannelOrList() {
        val me = signIn("alice")
        VoxApiService.createChannel("alice", me.accessToken, "Team")
        // single() also asserts that the server holds exactly this one channel.
        val id = server.channels.keys.single()
        // Notifications are needed for anything to be posted, and the microphone for the radio
        // started below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)

        fcm(mapOf("type" to "vox_incoming", "channel_id" to id, "channel_name" to "Team", "caller_name" to "Bob"))
        val open = tap(posted.single())
        assertEquals(ChannelActivity::class.java.name, open.component?.className)
        assertEquals(id, open.getStringExtra("channel_id"))
        // The intent the push handed to the platform for starting a service; it is reused below to
        // build that service.
        val wake = shadowOf(app).nextStartedService
        assertEquals("VOX_WAKEUP", wake.action)
        // The woken radio joins the channel on the server.
        val joined = mutableListOf<String>()
        // The service is built with the wake intent itself so startCommand delivers it; the
        // listener is added between create() and startCommand so the channel_joined message that
        // follows is caught.
        Robolectric.buildService(VoxService::class.java, wake).create().apply {
            get().addListener(object : VoxService.Listener {
                override fun onChannelMessage(channelId: String, message: JsonObject) {
                    // Only channel_joined messages are recorded; every other type is ignored.
                    if (message["type"].asString == "channel_joined") joined += channelId
                }
                override fun onChannelsUpdated() {}
                override fun onChannelRemoved(channelId: String) {}
            })
        }.startCommand(0, 1)
        idleUntil { id in joined }

        // A deleted channel (HMS) leaves the list of the running radio; its notification opens the list.
        val radio = radio()
        val list = next(launch(AuthActivity::class.java), MainActivity::class.java)
            .findViewById<RecyclerView>(R.id.channelsRecyclerView)
        // The list must show Team first, so that its later drop to zero shows the deletion removed
        // it.
        idleUntil { list.adapter!!.itemCount == 1 }
        // Clears the records left by the first half, so single() and nextStartedService below see
        // only the HMS push.
        manager.cancelAll()
        shadowOf(app).clearStartedServices()
        hms(mapOf("type" to "vox_channel_deleted", "channel_id" to id, "channel_name" to "Team"))
        assertEquals(MainActivity::class.java.name, tap(posted.single()).component?.className)
        val update = shadowOf(app).nextStartedService
        assertEquals("VOX_CHANNEL_DELETED", update.action)
        assertEquals(id, update.getStringExtra("channel_id"))
        // The list changes only after the deletion intent reaches the running radio; start id 2
        // follows the first command's 1.
        radio.withIntent(update).startCommand(0, 2)
        idleUntil { list.adapter!!.itemCount == 0 }
    }

    /**
     * Checks each filter for both providers: the push type, the three settings switches, and a
     * blank channel id.
     */
    @Test fun pushFiltersTypesSettingsAndBlankChannelIds() {
        signIn("alice")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val settings = app.getSharedPreferences("vox_settings", 0)
        // ::fcm and ::hms share the shape (Map<String, String>) -> Unit, so either can be passed
        // as deliver and every check runs once per provider.
        for (deliver in listOf(::fcm, ::hms)) {
            /** True when a push of [type] is shown; a shown push also wakes the radio, a dropped one neither. */
            fun shown(type: String?, id: String = "ch_9"): Boolean {
                // Clearing first makes each call judge only its own push.
                manager.cancelAll()
                shadowOf(app).clearStartedServices()
                // A null type leaves the key out entirely instead of sending an empty value.
                deliver(listOfNotNull(type?.let { "type" to it }, "channel_id" to id).toMap())
                val any = posted.isNotEmpty()
                // Ties the two effects together: a shown push must start a service and a dropped
                // one must not; nextStartedService also removes the intent it returns.
                assertEquals(any, shadowOf(app).nextStartedService != null)
                return any
            }
            // commit() writes synchronously, so the next push already reads the new values.
            fun set(notify: Boolean, activity: Boolean, privates: Boolean) = settings.edit()
                .putBoolean("notifications_enabled", notify).putBoolean("channel_activity_push", activity)
                .putBoolean("private_channel_push", privates).commit()

            set(true, true, true)
            assertTrue(shown("vox_incoming") && shown("vox_channel_created") && shown("vox_channel_deleted"))
            // An unknown type, a missing type and a channel id of a single space are all dropped.
            assertFalse(shown("vox_other") || shown(null) || shown("vox_incoming", " "))
            set(false, true, true)
            // notifications_enabled off drops both types.
            assertFalse(shown("vox_incoming") || shown("vox_channel_created"))
            set(true, false, true)
            // channel_activity_push off drops vox_incoming but, below, not vox_channel_created.
            assertFalse(shown("vox_incoming"))
            assertTrue(shown("vox_channel_created"))
            set(true, true, false)
            // private_channel_push off drops the created and deleted pushes for this id, while
            // vox_incoming is still shown.
            assertFalse(shown("vox_channel_created") || shown("vox_channel_deleted"))
            assertTrue(shown("vox_incoming"))
        }
        // With the radio off a push is still shown but does not start the radio.
        PreferencesManager.setRadioEnabled(app, false)
        // Started services need no clearing here: every shown() call already consumed its own, so
        // a null below means this push started nothing.
        manager.cancelAll()
        fcm(mapOf("type" to "vox_incoming", "channel_id" to "ch_9"))
        assertTrue(posted.isNotEmpty() && shadowOf(app).nextStartedService == null)
    }

    /**
     * Tokens arrive before any session exists, and registration waits until after sign-in.
     */
    @Test fun pushTokensWaitForSessionThenRegister() {
        Robolectric.setupService(VoxFcmService::class.java).onNewToken("fcm-token")
        Robolectric.setupService(VoxHmsService::class.java).onNewToken("hms-token")
        // Every read of the server's collections takes server.lock.
        assertTrue(synchronized(server.lock) { server.devices.isEmpty() })

        signIn("alice")
        PushManager.init(app)
        // Two devices are expected, one per provider, both held for alice.
        idleUntil { synchronized(server.lock) { server.devices.size == 2 } }
        assertEquals(
            setOf(Triple("alice", "fcm", "fcm-token"), Triple("alice", "hms", "hms-token")),
            synchronized(server.lock) { server.devices.map { Triple(it.userId, it.provider, it.token) }.toSet() }
        )
        // Another account signed in on this device registers the same token for itself (delivered
        // until it lands: the first may come while alice's registration is still finishing).
        PreferencesManager.logout(app)
        signIn("carol")
        val fcm = Robolectric.setupService(VoxFcmService::class.java)
        // Each poll delivers the token again; the check asks only that carol holds it and does not
        // require alice's entry to be gone.
        idleUntil {
            fcm.onNewToken("fcm-token")
            synchronized(server.lock) { server.devices.any { it.userId == "carol" && it.token == "fcm-token" } }
        }
    }
}
