/*
 * Exercises the channel screen reached by tapping the only row of the channel list: holding the
 * talk button, the invite code and the members button. Each test creates its channel through the
 * server's HTTP API, opens the list starting from AuthActivity and follows the tap into
 * ChannelActivity. The screen is then compared with the server's floors, channels and memberships,
 * read under server.lock. The radio service's microphone state is read by reflection.
 */
package com.mitetro.vox

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.mitetro.vox.rtc.LiveKitManager
import com.mitetro.vox.server.VoxServer
import com.mitetro.vox.services.VoxService
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The channel screen (ChannelActivity), opened by tapping a row of the channel list. */
class ChannelScreenTest : VoxTest() {

    /** POSTs [body] to the server replacement's API as [s] and answers the reply's data. */
    private fun api(s: VoxServer.Session, path: String, body: String) = JsonParser.parseString(
        OkHttpClient().newCall(
            Request.Builder().url(System.getProperty("vox.server") + "/v1$path")
                .header("Authorization", "Bearer ${s.accessToken}").post(body.toRequestBody()).build()
        ).execute().body.string()
    ).asJsonObject.getAsJsonObject("data")

    /** [me]'s channel "Team", opened from the list; answers its id and the screen. */
    private fun openTeam(me: VoxServer.Session): Pair<String, ChannelActivity> {
        // Created over HTTP before the list opens, so the list loads it as its single row.
        val id = api(me, "/vox/channels", """{"name":"Team"}""")
            .getAsJsonObject("channel")["channel_id"].asString
        val main = next(launch(AuthActivity::class.java), MainActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.channelsRecyclerView)
        // Clicking before the row exists would fail, hence the wait.
        idleUntil { list.adapter!!.itemCount == 1 }
        list.row(0).itemView.performClick()
        return id to next(main, ChannelActivity::class.java)
    }

    /**
     * The user holding the floor of [id], or null when nobody does.
     */
    private fun floor(id: String) = synchronized(server.lock) { server.floors[id] }

    /** The stand-in room's microphone, as the radio service's LiveKit manager holds it (no accessor). */
    private fun VoxService.mic() = (VoxService::class.java.getDeclaredField("liveKit")
        .apply { isAccessible = true }.get(this) as LiveKitManager).isMicEnabled()

    /**
     * Sends one touch event of [action] at (1, 1) straight to this view through
     * dispatchTouchEvent, rather than through performClick.
     */
    private fun View.touch(action: Int) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    @Test fun holdToTalkTakesTheFloorInTheChosenDesign() {
        // With radio_layout 3 the screen's root is painted 0xFF121212, which is checked below.
        app.getSharedPreferences("vox_settings", 0).edit().putInt("radio_layout", 3).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val me = signIn("alice")
        val service = radio().get()
        val (id, screen) = openTeam(me)
        val root = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertEquals(0xFF121212.toInt(), (root.background as ColorDrawable).color)
        // Pressing is only tested once the radio hears this channel and alice is online on the
        // server.
        idleUntil { service.heardChannelId == id && "alice" in server.onlineUsers() }
        val ptt = screen.findViewById<View>(R.id.pttButton)
        val speaker = screen.findViewById<TextView>(R.id.speakerText)

        ptt.touch(MotionEvent.ACTION_DOWN)
        // A press takes the floor on the server, turns the microphone on and changes the label; a
        // release undoes all three.
        idleUntil { floor(id) == "alice" && service.mic() && speaker.text == "You are speaking" }
        ptt.touch(MotionEvent.ACTION_UP)
        idleUntil { floor(id) == null && !service.mic() && speaker.text == "Nobody is speaking" }

        // Gives the floor to bob directly on the server, so alice's press is refused with a toast.
        synchronized(server.lock) { server.floors[id] = "bob" }
        ptt.touch(MotionEvent.ACTION_DOWN)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Someone else is speaking" }
        ptt.touch(MotionEvent.ACTION_UP)
        // After the refused press, the floor stays with bob, the label names him and alice's
        // microphone stays off.
        assertEquals("bob", floor(id))
        assertEquals("Speaking: bob", speaker.text.toString())
        assertFalse(service.mic())
    }

    @Test fun membersButtonAndInviteCode() {
        val (id, screen) = openTeam(signIn("alice"))
        val code = screen.findViewById<TextView>(R.id.inviteCodeText)
        idleUntil { code.visibility == View.VISIBLE }
        // The code shown must match the one the server stores for this channel.
        assertEquals("Invite code: " + synchronized(server.lock) { server.channels[id]!!.inviteCode }, code.text.toString())

        screen.findViewById<View>(R.id.membersBtn).performClick()
        val members = next(screen, MembersActivity::class.java)
        assertEquals(id, members.intent.getStringExtra("channel_id"))
        // alice created the channel, so the members screen is opened with is_owner true.
        assertTrue(members.intent.getBooleanExtra("is_owner", false))

        // Strips the "Invite code: " prefix; bob joining with the rest must add his membership, so
        // the shown code is one that works.
        api(otherUser("bob"), "/vox/channels/join", """{"invite_code":"${code.text.toString().substringAfter(": ")}"}""")
        assertTrue(synchronized(server.lock) { server.memberships.any { it.channelId == id && it.userId == "bob" } })
    }
}
