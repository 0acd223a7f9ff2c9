/*
 * Tests the channel list screen and the radio service behind it against the server. It covers
 * loading and pull-to-refresh, the create and join dialogs, long-press options, mute, the power
 * button and audio focus, network tracking, live socket updates, and which channel is heard. Setup
 * goes through the server's HTTP API as alice, bob or carol, and the list is opened from
 * AuthActivity with the stored session. Helper extensions read row texts, open dialogs and press
 * their positive button, while server collections are read under server.lock. Several tests move
 * the main looper on in time so delayed work gets to run.
 */
package com.mitetro.vox

import android.Manifest
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mitetro.vox.server.VoxServer
import com.mitetro.vox.services.VoxService
import com.mitetro.vox.utils.NetworkMonitor
import com.mitetro.vox.utils.PreferencesManager
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/** The channel list (MainActivity) and the radio service behind it. */
class ChannelsTest : VoxTest() {
    /**
     * One client serves both the API calls and the sockets in talk().
     */
    private val http = OkHttpClient()
    /**
     * Base URL of the server, taken from a system property; the !! fails at once if it is unset.
     */
    private val origin get() = System.getProperty("vox.server")!!

    /** A call to the server replacement's API as [s], answering the reply's data. */
    private fun api(s: VoxServer.Session, path: String, body: String = "{}"): JsonObject =
        JsonParser.parseString(
            http.newCall(
                Request.Builder().url("$origin/v1$path").header("Authorization", "Bearer ${s.accessToken}")
                    .post(body.toRequestBody()).build()
            ).execute().body.string()
        ).asJsonObject.getAsJsonObject("data")

    /**
     * Creates channel [name] owned by [s] and answers its id.
     */
    private fun make(s: VoxServer.Session, name: String): String =
        api(s, "/vox/channels", """{"name":"$name"}""").getAsJsonObject("channel")["channel_id"].asString

    /**
     * Both !! require the channel to exist and to carry a code.
     */
    private fun code(id: String) = synchronized(server.lock) { server.channels[id]!!.inviteCode!! }

    /**
     * Joins [id] as [s], using the code read from the server.
     */
    private fun join(s: VoxServer.Session, id: String) = api(s, "/vox/channels/join", """{"invite_code":"${code(id)}"}""")

    private fun floor(id: String) = synchronized(server.lock) { server.floors[id] }

    /** [s]'s own socket to the server, asking for the floor of [ids]. */
    private fun talk(s: VoxServer.Session, vararg ids: String): WebSocket {
        // The socket is opened with a ticket issued over HTTP to the same user and passed in the
        // query.
        val ticket = api(s, "/ws/tickets").getAsJsonObject("websocket_ticket")["ticket"].asString
        // Replacing "http" turns the scheme into ws (https would become wss); the listener ignores
        // every event.
        val ws = http.newWebSocket(
            Request.Builder().url(origin.replace("http", "ws") + "/ws?ticket=$ticket").build(), object : WebSocketListener() {}
        )
        // The socket is returned so the caller can later release the floor or close it.
        ids.forEach { ws.send("""{"type":"ptt_request","channel_id":"$it"}""") }
        return ws
    }

    /** Starts at the launcher, as a user with a stored session, and waits for [n] channel rows. */
    private fun open(n: Int): MainActivity {
        val main = next(launch(AuthActivity::class.java), MainActivity::class.java)
        idleUntil { main.list.adapter!!.itemCount == n }
        return main
    }

    private val MainActivity.list get() = findViewById<RecyclerView>(R.id.channelsRecyclerView)

    private fun RecyclerView.text(i: Int, id: Int = R.id.channelNameText) =
        row(i).itemView.findViewById<TextView>(id).text.toString()

    /**
     * A long press opens the row's option dialog, which is then the latest dialog.
     */
    private fun RecyclerView.options(i: Int): AlertDialog {
        row(i).itemView.performLongClick()
        return latestDialog()
    }

    /** Clicks the positive button once the dialog has shown (its listener is bound on show). */
    private fun AlertDialog.ok() {
        // The always-true wait is used only to let pending main-thread work run, so the dialog has
        // shown before the click.
        idleUntil { true }
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun AlertDialog.type(text: String) = findViewById<EditText>(R.id.channelInput)!!.setText(text)

    /**
     * The field's error text, or null when none is set.
     */
    private fun AlertDialog.error() = findViewById<TextInputLayout>(R.id.channelInputLayout)!!.error?.toString()

    /**
     * The add button opens a chooser; clicking [option] in it opens the form, which then becomes
     * the latest dialog.
     */
    private fun MainActivity.add(option: Int): AlertDialog {
        findViewById<View>(R.id.addChannelBtn).performClick()
        latestDialog().findViewById<View>(option)!!.performClick()
        return latestDialog()
    }

    /**
     * Three rows are built to cover each badge, status and icon case, and a channel created later
     * must appear only after a pull to refresh.
     */
    @Test fun listsChannelsOnOpenAndOnPullToRefresh() {
        val me = signIn("alice")
        val bob = otherUser("bob")
        val team = make(me, "Team")
        join(bob, team)
        val bobs = make(bob, "Bobs")
        join(me, bobs)
        // bob bans alice from Bobs and opens a private channel with her, which is listed as the
        // third row, "Bob".
        api(bob, "/vox/channels/$bobs/members/ban", """{"user_id":"alice"}""")
        api(bob, "/vox/private", """{"user_id":"alice"}""")
        // Team is muted locally, so its status reads Muted.
        PreferencesManager.setChannelMuted(app, team, true)
        // bob holds Bobs' floor, so its status reads Transmitting.
        synchronized(server.lock) { server.floors[bobs] = "bob" }
        val main = open(3)
        val list = main.list
        assertEquals(listOf("Team", "Bobs", "Bob"), (0..2).map { list.text(it) })
        // Owner for Team, which alice made, and Blocked for Bobs after the ban; the private row
        // shows no badge.
        assertEquals(listOf("Owner", "Blocked"), (0..1).map { list.text(it, R.id.channelBadge) })
        assertEquals(View.GONE, list.row(2).itemView.findViewById<View>(R.id.channelBadge).visibility)
        // Team counts alice and bob; the private row hides its count.
        assertEquals("Members: 2", list.text(0, R.id.channelMembersCountText))
        assertEquals(View.GONE, list.row(2).itemView.findViewById<View>(R.id.channelMembersCountText).visibility)
        assertEquals(
            listOf(R.mipmap.group_channel_foreground, R.mipmap.private_channel_foreground),
            listOf(0, 2).map { shadowOf(list.row(it).itemView.findViewById<ImageView>(R.id.channelTypeIcon).drawable).createdFromResId }
        )
        assertEquals(listOf("Muted", "Transmitting", "Listening"), (0..2).map { list.text(it, R.id.channelStatusText) })

        // Crew is created after the list has loaded, so only the refresh can show it.
        make(me, "Crew")
        val swipe = main.swipeRefreshLayout
        val t = SystemClock.uptimeMillis()
        // A drag at x 100 from y 10 to 900, every event stamped with the same time, is what pulls
        // the refresh.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)
            .forEach { (action, y) -> swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0)) }
        // The host draws no frames, so the spinner's settle animation is ended as its last frame would.
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.single { it.animation != null }
        // onAnimationEnd is protected, so it is reached through reflection.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        idleUntil { list.adapter!!.itemCount == 4 }
        assertEquals("Crew", list.text(3))
    }

    @Test fun createsGroupChannel() {
        signIn("alice")
        val main = open(0)
        val dialog = main.add(R.id.createChannelOption)
        // A blank name is rejected inside the dialog, which stays open.
        dialog.type("  ")
        dialog.ok()
        assertEquals("Enter a channel name", dialog.error())
        assertTrue(dialog.isShowing)
        // The surrounding spaces are trimmed, so the row reads "Crew".
        dialog.type(" Crew ")
        dialog.ok()
        idleUntil { main.list.adapter!!.itemCount == 1 }
        assertEquals("Crew", main.list.text(0))
        assertEquals("alice", synchronized(server.lock) { server.channels.values.single().ownerId })
    }

    @Test fun joinsByEightCharacterCode() {
        signIn("alice")
        val bobs = make(otherUser("bob"), "Bobs")
        val main = open(0)
        val dialog = main.add(R.id.joinChannelOption)
        // Both the three-letter code and eight spaces fail the length check, so the spaces are
        // trimmed before counting.
        for (wrong in listOf("ABC", "        ")) {
            dialog.type(wrong)
            dialog.ok()
            assertEquals("The invite code has 8 characters", dialog.error())
            assertTrue(dialog.isShowing)
        }
        // The server refuses this code; the failure ends in a toast, and a fresh dialog is opened
        // below.
        dialog.type("00000000")
        dialog.ok()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Could not join the channel" }
        val again = main.add(R.id.joinChannelOption)
        // A lowercase copy of the real code still joins.
        again.type(code(bobs).lowercase())
        again.ok()
        idleUntil { main.list.adapter!!.itemCount == 1 }
        assertEquals("Bobs", main.list.text(0))
        // bob, as creator, and alice are now both members.
        assertEquals(2, synchronized(server.lock) { server.memberships.count { it.channelId == bobs } })
    }

    @Test fun longPressOptionsRenameDeletePriorityLeave() {
        val me = signIn("alice")
        val team = make(me, "Team")
        val bobs = make(otherUser("bob"), "Bobs")
        join(me, bobs)
        val main = open(2)
        val list = main.list

        // Confirming a rename with the field left as it is just closes the dialog.
        list.options(0).clickItem("Rename channel")
        var dialog = latestDialog()
        dialog.ok()
        assertFalse(dialog.isShowing)

        list.options(0).clickItem("Rename channel")
        dialog = latestDialog()
        dialog.type("Crew")
        dialog.ok()
        idleUntil { !dialog.isShowing && list.text(0) == "Crew" }
        assertEquals("Crew", synchronized(server.lock) { server.channels[team]!!.name })

        list.options(1).clickItem("Priority")
        latestDialog().clickItem("High")
        // The "High" choice is stored as 1.
        assertEquals(1, SettingsActivity.getChannelPriority(app, bobs))

        list.options(0).clickItem("Delete channel")
        latestDialog().ok()
        idleUntil { list.adapter!!.itemCount == 1 }
        assertFalse(synchronized(server.lock) { team in server.channels })

        val options = list.options(0)
        // In a channel alice does not own, only Priority and Leave are offered.
        assertEquals(listOf("Priority", "Leave channel"), (0 until options.listView.adapter.count).map { options.listView.adapter.getItem(it).toString() })
        options.clickItem("Leave channel")
        latestDialog().ok()
        idleUntil { list.adapter!!.itemCount == 0 }
        assertTrue(synchronized(server.lock) { server.memberships.none { it.userId == "alice" } })
    }

    @Test fun mutedChannelIsNotHeard() {
        val me = signIn("alice")
        val team = make(me, "Team")
        synchronized(server.lock) { server.floors[team] = "bob" }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = radio().get()
        val list = open(1).list
        // With bob on the floor of the only channel, that channel is heard until it is muted.
        idleUntil { service.heardChannelId == team }
        list.row(0).itemView.findViewById<View>(R.id.channelMuteButton).performClick()
        assertTrue(PreferencesManager.isChannelMuted(app, team))
        // Muting clears the heard channel in the service at once, and unmuting restores it.
        assertNull(service.heardChannelId)
        assertTrue(list.row(0).itemView.findViewById<View>(R.id.channelMuteButton).isSelected)
        list.row(0).itemView.findViewById<View>(R.id.channelMuteButton).performClick()
        assertFalse(PreferencesManager.isChannelMuted(app, team))
        assertEquals(team, service.heardChannelId)
    }

    @Test fun powerButtonStartsAndStopsRadio() {
        val me = signIn("alice")
        make(me, "Team")
        PreferencesManager.setRadioEnabled(app, false)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The service is built by hand and registered for bindService, so the screen binds to this
        // instance and not to a new one.
        val radio = Robolectric.buildService(VoxService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            android.content.ComponentName(app, VoxService::class.java), radio.get().onBind(null)
        )
        val main = open(1)
        assertEquals("Radio off", main.list.text(0, R.id.channelStatusText))
        val power = main.findViewById<View>(R.id.powerOffBtn)
        power.performClick()
        // The button only asks for a start; the test delivers that intent to the built service
        // itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(VoxService::class.java.name, started.component!!.className)
        radio.get().onStartCommand(started, 0, 1)
        idleUntil { "alice" in server.onlineUsers() && main.voxService != null }
        assertTrue(power.isSelected)
        assertEquals("Listening", main.list.text(0, R.id.channelStatusText))

        power.performClick()
        // Turning the radio off asks for confirmation first.
        latestDialog().ok()
        idleUntil { "alice" !in server.onlineUsers() }
        assertEquals(VoxService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(power.isSelected)
        // The off state is saved in preferences.
        assertFalse(PreferencesManager.isRadioEnabled(app))
        assertEquals("Radio off", main.list.text(0, R.id.channelStatusText))
    }

    @Test fun radioOffGivesUpAudioFocus() {
        val me = signIn("alice")
        val team = make(me, "Team")
        synchronized(server.lock) { server.floors[team] = "bob" }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        radio()
        val main = open(1)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Each poll moves the main looper on by 50 ms until a focus request is seen.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); audio.lastAudioFocusRequest != null }
        idleUntil { main.voxService != null }
        main.findViewById<View>(R.id.powerOffBtn).performClick()
        latestDialog().ok()
        // === requires the abandoned request to be the very object requested earlier.
        idleUntil { audio.lastAbandonedAudioFocusRequest === audio.lastAudioFocusRequest.audioFocusRequest }
    }

    @Test fun networkStaysAvailableWhileAnotherNetworkIsUp() {
        val monitor = NetworkMonitor(app).apply { start() }
        // start() registered exactly one callback, which the test then calls directly.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val (wifi, cellular) = ShadowNetwork.newInstance(1) to ShadowNetwork.newInstance(2)
        callback.onAvailable(wifi)
        callback.onAvailable(cellular)
        // Losing wifi while cellular is up keeps the network available; losing the last one makes
        // it unavailable.
        callback.onLost(wifi)
        assertTrue(monitor.isNetworkAvailable.value)
        callback.onLost(cellular)
        assertFalse(monitor.isNetworkAvailable.value)
        monitor.stop()
    }

    @Test fun liveStateShowsOnList() {
        val me = signIn("alice")
        val bob = otherUser("bob")
        val team = make(bob, "Team")
        val bobs = make(bob, "Bobs")
        join(me, team)
        join(me, bobs)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        radio()
        val list = open(2).list
        idleUntil { "alice" in server.onlineUsers() }

        // bob's own socket asks for Team's floor, and the row follows.
        val ws = talk(bob, team)
        idleUntil { list.text(0, R.id.channelStatusText) == "Transmitting" }
        assertEquals(View.VISIBLE, list.row(0).itemView.findViewById<View>(R.id.speakingIndicator).visibility)
        ws.send("""{"type":"ptt_release","channel_id":"$team"}""")
        idleUntil { list.text(0, R.id.channelStatusText) == "Listening" }

        // Deleting Bobs on the server removes its row without any action on the screen.
        api(bob, "/vox/channels/$bobs/delete")
        idleUntil { list.adapter!!.itemCount == 1 }

        api(bob, "/vox/channels/$team/update", """{"name":"Crew"}""")
        // Moves the main looper on by 500 ms before waiting for the rename to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        idleUntil { list.text(0) == "Crew" }

        // With auto-refresh off, a change reaches the service but the list stays as it is.
        app.getSharedPreferences("vox_settings", 0).edit().putBoolean("auto_refresh_channels", false).commit()
        api(bob, "/vox/channels/$team/update", """{"name":"Later"}""")
        // Transmitting shows that the service still receives events; after a further second the
        // name must still read Crew.
        ws.send("""{"type":"ptt_request","channel_id":"$team"}""")
        idleUntil { list.text(0, R.id.channelStatusText) == "Transmitting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idleUntil { true }
        assertEquals("Crew", list.text(0))
        ws.close(1000, null)
    }

    @Test fun heardChannelFollowsPriorityMuteAndOpenChannel() {
        val me = signIn("alice")
        val bob = otherUser("bob")
        val a = make(bob, "A")
        val b = make(bob, "B")
        join(me, a)
        join(me, b)
        synchronized(server.lock) { server.floors[a] = "bob"; server.floors[b] = "bob" }
        SettingsActivity.setChannelPriority(app, b, 1)
        val service = radio().get()
        // A's speech is reported first (joined first), so B is heard only for its higher priority.
        service.setKnownChannels(linkedMapOf(a to "A", b to "B"))
        idleUntil { service.heardChannelId == b }
        service.setChannelMuted(b, true)
        // Muting B falls back to A, which bob also holds.
        assertEquals(a, service.heardChannelId)
        service.setChannelMuted(b, false)
        // Opening A keeps it heard over B's higher priority; showAllChannels returns to choosing
        // by priority, so B is heard again.
        service.openChannel(a, "A")
        assertEquals(a, service.heardChannelId)
        service.showAllChannels()
        assertEquals(b, service.heardChannelId)
    }

    @Test fun channelMessagesUpdateTheRow() {
        val me = signIn("alice")
        val team = make(me, "Team")
        val main = open(1)
        // Hands a message straight to the screen's handler for [id], then lets the UI settle.
        fun send(json: String, id: String = team) {
            main.onChannelMessage(id, JsonParser.parseString(json).asJsonObject)
            idleUntil { true }
        }
        send("""{"type":"speaker_changed","speaker_id":"bob"}""")
        assertEquals("bob", main.channels[0].speakerId)
        assertEquals("Transmitting", main.list.text(0, R.id.channelStatusText))
        // channel_joined, a null type and a message for an unknown channel all leave bob as the
        // speaker.
        send("""{"type":"channel_joined","speaker_id":"carol"}""")
        send("""{"type":null,"speaker_id":"carol"}""")
        send("""{"type":"ptt_granted","speaker_id":"carol"}""", "unknown")
        assertEquals("bob", main.channels[0].speakerId)
        // ptt_released clears the speaker and returns the row to Listening.
        send("""{"type":"ptt_released","speaker_id":"bob"}""")
        assertNull(main.channels[0].speakerId)
        assertEquals("Listening", main.list.text(0, R.id.channelStatusText))
        send("""{"type":"ptt_granted","speaker_id":"alice"}""")
        assertEquals("alice", main.channels[0].speakerId)
        // speaker_changed with a null speaker_id also clears the speaker.
        send("""{"type":"speaker_changed","speaker_id":null}""")
        assertNull(main.channels[0].speakerId)
    }
}
