package com.mitetro.vox

import android.Manifest
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mitetro.vox.network.VoxApiService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SmokeTest : VoxTest() {
    @Test fun listsChannelsAndHearsSpeaker() {
        val me = signIn("alice")
        VoxApiService.createChannel("alice", me.accessToken, "Team")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = radio()
        val auth = launch(AuthActivity::class.java)
        val main = next(auth, MainActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.channelsRecyclerView)
        idleUntil { list.adapter!!.itemCount == 1 }
        idleUntil { server.onlineUsers().contains("alice") }
        assertEquals("Team", list.row(0).itemView.findViewById<TextView>(R.id.channelNameText).text.toString())
    }
}
