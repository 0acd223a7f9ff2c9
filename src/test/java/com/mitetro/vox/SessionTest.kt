/*
 * Tests how VoxApiService and PreferencesManager handle tokens against the in-process server. A
 * stored expiry in the past renews the tokens before the channel list loads, and a rejected token
 * is refreshed once and the call retried. A refused refresh ends the local session. The file also
 * checks how response envelopes are flattened, how stored expiry strings are parsed, what
 * clearSession and logout keep, and how a stored user id is checked.
 */
package com.mitetro.vox

import androidx.recyclerview.widget.RecyclerView
import com.mitetro.vox.network.VoxApiService
import com.mitetro.vox.utils.PreferencesManager
import java.time.Instant
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : VoxTest() {
    /**
     * A copy of the server's session keys taken under its lock. The tests compare it with the
     * stored access token, so exactly one live session must remain.
     */
    private fun liveSessions() = synchronized(server.lock) { server.sessions.keys.toSet() }

    @Test fun expiredAccessTokenIsRenewedWhenTheListLoads() {
        val old = signIn("alice")
        // Gives the channel list one row to wait for.
        VoxApiService.createChannel("alice", old.accessToken, "Team")
        // The stored expiry has passed, though the server would still take the token.
        PreferencesManager.updateSessionTokens(
            app, old.accessToken, old.refreshToken,
            serverDate(System.currentTimeMillis() - 1_000), serverDate(old.refreshExpiresAt)
        )
        val list = next(launch(AuthActivity::class.java), MainActivity::class.java)
            .findViewById<RecyclerView>(R.id.channelsRecyclerView)
        idleUntil { list.adapter!!.itemCount == 1 }
        // Renewal replaced the refresh token, and only the new access token's session is still
        // live.
        assertNotEquals(old.refreshToken, PreferencesManager.getRefreshToken(app))
        assertEquals(setOf(PreferencesManager.getToken(app)), liveSessions())
    }

    @Test fun rejectedTokenIsRefreshedAndRetriedRefusedRefreshEndsSession() {
        val me = signIn("alice")
        // The server rejects the stored access token although its stored expiry is far off.
        PreferencesManager.updateSessionTokens(
            app, "revoked", me.refreshToken, serverDate(me.accessExpiresAt), serverDate(me.refreshExpiresAt)
        )
        // Succeeds because the client refreshed and retried with the new token; only one channel
        // is created.
        assertEquals(200, VoxApiService.createChannel("alice", "revoked", "Team").code)
        assertEquals(1, server.channels.size)
        assertEquals(setOf(PreferencesManager.getToken(app)), liveSessions())

        // Dropping every server session makes the refresh token useless as well.
        synchronized(server.lock) { server.sessions.clear() }
        val refused = VoxApiService.getChannels("alice", PreferencesManager.getToken(app))
        assertEquals(401, refused.code)
        assertTrue(refused.body!!.contains("\"authentication_required\""))
        assertFalse(PreferencesManager.isUserLoggedIn(app))

        // With no session stored nothing is sent, even with a token the server would take.
        val bob = otherUser("bob")
        // Bob's token is valid on the server, but the client has no stored session and sends
        // nothing, so no channel is added.
        assertTrue(VoxApiService.createChannel("bob", bob.accessToken, "Other").body!!.contains("authentication_required"))
        assertEquals(1, server.channels.size)
    }

    @Test fun apiEnvelopeIsFlattened() {
        server.addAccount("alice@example.com", "password1", "Alice", "alice")
        // The success payload comes back flat, with the status code under "error"; a failure keeps
        // its error code and message.
        assertEquals("""{"email":"alice@example.com","error":200}""", VoxApiService.recoverPassword("alice@example.com", "en").body)
        assertEquals(
            """{"error":"user_not_found","message":"No account with this e-mail"}""",
            VoxApiService.recoverPassword("nobody@example.com", "en").body
        )
        MockWebServer().use { proxy ->
            proxy.enqueue(MockResponse.Builder().code(502).body("Bad gateway").build())
            proxy.start()
            // Points the client at the proxy without a trailing slash. A non-JSON 502 body is then
            // passed through as is.
            System.setProperty("vox.server", proxy.url("/").toString().trimEnd('/'))
            assertEquals("Bad gateway", VoxApiService.recoverPassword("alice@example.com", "en").body)
        }
    }

    @Test fun storedSessionExpiryAndUserIdRules() {
        val prefs = app.getSharedPreferences("vox_prefs", 0)
        val at = Instant.parse("2030-01-02T03:04:05Z").toEpochMilli()
        // Stored times are read as UTC, and fractions are cut to milliseconds: ".5" gives 500,
        // ".123456" gives 123, and no fraction gives 0.
        for ((text, ms) in listOf(".5" to 500, ".123456" to 123, "" to 0)) {
            PreferencesManager.saveUser(app, "alice", "a", "r", "Alice", "2030-01-02 03:04:05$text")
            assertEquals(at + ms, prefs.getLong("access_expires_at_epoch", 0))
        }
        assertFalse(PreferencesManager.shouldRefreshAccessToken(app))
        // An expiry that cannot be parsed counts as needing a refresh.
        PreferencesManager.saveUser(app, "alice", "a", "r", "Alice", "next week")
        assertTrue(PreferencesManager.shouldRefreshAccessToken(app))

        // clearSession ends the session but keeps the radio flag and channels; logout wipes all.
        PreferencesManager.setRadioEnabled(app, false)
        PreferencesManager.saveKnownChannels(app, mapOf("ch_1" to "Team"))
        assertTrue(PreferencesManager.isUserLoggedIn(app))
        PreferencesManager.clearSession(app)
        assertFalse(PreferencesManager.isUserLoggedIn(app) || PreferencesManager.isRadioEnabled(app))
        assertEquals(setOf("ch_1"), PreferencesManager.getKnownChannelIds(app))
        PreferencesManager.logout(app)
        // Logout puts the radio flag back to enabled and wipes the known channels.
        assertTrue(PreferencesManager.isRadioEnabled(app) && PreferencesManager.getKnownChannelIds(app).isEmpty())

        // A stored id that is no valid username ends the session when read.
        PreferencesManager.saveUser(app, "Alice", "a", "r")
        assertFalse(PreferencesManager.isUserLoggedIn(app))
        assertEquals("", PreferencesManager.getToken(app))
    }
}
