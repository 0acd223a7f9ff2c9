/*
 * Tests the member list and contacts screens against the in-process server. Each test seeds
 * channels, memberships, bans, blocks or floors straight into server state, opens MembersActivity
 * or ContactsActivity, drives row taps and the dialogs they open, then checks both the shown rows
 * and what the server stored. The helpers build on each other: row() lays out the list, menu()
 * opens a row's dialog and reads its labels, act() clicks one of them and confirm() presses the
 * positive button. loaded() and toasted() pump the main looper until the app's background work has
 * landed.
 */
package com.mitetro.vox

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.mitetro.vox.server.VoxServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PeopleTest : VoxTest() {
    /**
     * Runs the block with the server as receiver while holding server.lock, and returns its
     * result, so test reads and writes do not interleave with the server's request handling.
     */
    private fun <T> st(read: VoxServer.() -> T): T = synchronized(server.lock) { server.read() }

    /** Group channel [id] owned by [owner], with the owner and [members] active in that order. */
    private fun channel(id: String, owner: String, vararg members: String) = st {
        // The join code is "CODE" followed by the id, so "c1" gets "CODEc1"; the name and the
        // group type are the same for every channel.
        channels[id] = VoxServer.Channel(id, "Team", "group", owner, "CODE$id")
        (listOf(owner) + members).forEach { memberships += VoxServer.Membership(id, it, "active", 0) }
    }

    /**
     * Creates each user's account and session through otherUser and drops the returned sessions.
     */
    private fun users(vararg names: String) = names.forEach { otherUser(it) }

    /**
     * Every member-list test uses channel "c1". The owner flag only sets the is_owner extra; it
     * does not change who owns the channel on the server.
     */
    private fun members(owner: Boolean) = launch(MembersActivity::class.java,
        Intent(app, MembersActivity::class.java).putExtra("channel_id", "c1").putExtra("is_owner", owner)
    ).apply { loaded() }

    /** Waits until the screen's list load is over. */
    private fun Activity.loaded() = idleUntil { !findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }

    /**
     * Tries the members list first and falls back to the contacts list, so the same row helpers
     * work on both screens.
     */
    private val Activity.list: RecyclerView
        get() = findViewById(R.id.membersRecyclerView) ?: findViewById(R.id.contactsRecyclerView)

    /**
     * Joins the texts of the given views in one row with single spaces, so name "Bob", role
     * "Owner" and status "Speaking" read as "Bob Owner Speaking".
     */
    private fun Activity.text(row: Int, vararg ids: Int) =
        ids.joinToString(" ") { list.row(row).itemView.findViewById<TextView>(it).text }

    private fun Activity.member(row: Int) = text(row, R.id.memberNameText, R.id.memberRoleText, R.id.memberStatusText)

    /** Opens the row's action menu (a tap for members, a long press for contacts) and lists it. */
    private fun Activity.menu(row: Int): List<String> {
        val view = list.row(row).itemView
        if (this is ContactsActivity) view.performLongClick() else view.performClick()
        // Assumes the click just showed a list dialog; whatever dialog was shown last is read.
        val items = latestDialog().listView.adapter
        return (0 until items.count).map { items.getItem(it).toString() }
    }

    /**
     * clickItem uses first, so a label missing from the menu throws NoSuchElementException instead
     * of silently doing nothing.
     */
    private fun Activity.act(row: Int, label: String) {
        menu(row)
        latestDialog().clickItem(label)
    }

    /**
     * Destructive actions (remove, ban, transfer, block) wait for this confirmation; unban and
     * unblock act without one.
     */
    private fun confirm() = latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    private fun toasted(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }

    /** The private channel with bob opened from [from] in ChannelActivity, as the server holds it. */
    private fun assertCallsBob(from: Activity) {
        // The private channel is created over the network before ChannelActivity starts, so next
        // would fail with "no activity started" without this wait.
        idleUntil { shadowOf(from).peekNextStartedActivity() != null }
        val screen = next(from, ChannelActivity::class.java)
        val id = screen.intent.getStringExtra("channel_id")
        assertEquals("private", st { channels[id]!!.type })
        assertEquals(listOf("alice", "bob"), st { memberships.filter { it.channelId == id }.map { it.userId } })
        assertEquals("Bob", screen.findViewById<MaterialToolbar>(R.id.toolbar).title)
    }

    @Test fun listsMembersFromTheChannelScreen() {
        signIn("alice")
        users("bob", "carol")
        channel("c1", "bob", "alice", "carol")
        // Holding the floor makes Bob's status read "Speaking" instead of "Offline".
        st { floors["c1"] = "bob" }
        // The app's way: the channel row calls ChannelActivity.start, whose members button opens the list.
        val main = next(launch(AuthActivity::class.java), MainActivity::class.java)
        val rows = main.findViewById<RecyclerView>(R.id.channelsRecyclerView)
        idleUntil { rows.adapter!!.itemCount == 1 }
        rows.row(0).itemView.performClick()
        val screen = next(main, ChannelActivity::class.java)
        screen.findViewById<View>(R.id.membersBtn).performClick()
        val m = next(screen, MembersActivity::class.java).apply { loaded() }
        assertEquals(listOf("Bob Owner Speaking", "Alice Member Offline", "Carol Member Offline"), (0..2).map { m.member(it) })
        assertEquals(View.GONE, m.findViewById<View>(R.id.emptyMembersText).visibility)
        // Alice is not the owner here, so the owner's settings stay hidden.
        assertEquals(View.GONE, m.findViewById<View>(R.id.settingsContainer).visibility)

        st { channels["c1"]!!.allowMemberList = false }
        // Reopened directly, because the list is hidden once allowMemberList is false.
        val hidden = members(false)
        val empty = hidden.findViewById<TextView>(R.id.emptyMembersText)
        assertEquals(0, hidden.list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("The owner has hidden the member list", empty.text.toString())
    }

    @Test fun ownerHidesListKicksBansUnbansAndTransfers() {
        signIn("alice")
        users("bob", "carol", "dave")
        channel("c1", "alice", "bob", "carol", "dave")
        val m = members(true)
        val switch = m.findViewById<MaterialSwitch>(R.id.memberListSwitch)
        // The switch reflects allowMemberList, which starts on.
        assertTrue(switch.isChecked && switch.isEnabled)
        // Each click flips the server flag, first to false and then back to true. The switch is
        // disabled while the request runs, so the wait for it to be re-enabled marks the end of
        // the request.
        for (shown in listOf(false, true)) {
            switch.performClick()
            idleUntil { switch.isEnabled }
            assertEquals(shown, st { channels["c1"]!!.allowMemberList })
        }
        // Rows are alice, bob, carol and dave, so row 1 is Bob. After his removal Carol moves up
        // to row 1.
        m.act(1, "Remove from channel")
        confirm()
        idleUntil { m.list.adapter!!.itemCount == 3 }
        assertNull(st { memberships.find { it.userId == "bob" } })
        m.act(1, "Ban from channel")
        confirm()
        idleUntil { m.member(1) == "Carol Member Banned" }
        assertEquals(listOf("carol"), st { bans.map { it.userId } })
        m.act(1, "Unban in channel")
        idleUntil { m.member(1) == "Carol Member Offline" }
        assertTrue(st { bans.isEmpty() })
        // Row 2 is Dave. Once he owns the channel, Alice loses the owner settings.
        m.act(2, "Transfer ownership")
        confirm()
        idleUntil { m.member(2) == "Dave Owner Offline" }
        assertEquals("dave", st { channels["c1"]!!.ownerId })
        assertEquals(View.GONE, m.findViewById<View>(R.id.settingsContainer).visibility)
    }

    @Test fun memberReportsBlocksUnblocksAndCalls() {
        signIn("alice")
        users("bob", "carol")
        channel("c1", "bob", "alice", "carol")
        val m = members(false)
        // Row 0 is the owner Bob. The reason label "Spam" is stored in lower case, and the report
        // names the channel as its subject.
        m.act(0, "Report")
        latestDialog().clickItem("Spam")
        idleUntil { st { reports.isNotEmpty() } }
        val report = st { reports.single() }
        assertEquals(listOf("alice", "bob", "channel", "c1", "spam"),
            with(report) { listOf(reporterId, userId, subjectType, subjectId, reason) })
        // Row 2 is Carol. A block is stored as the pair (blocker, blocked).
        m.act(2, "Block user")
        confirm()
        toasted("User blocked")
        // The list reloads after a block; the next menu must reflect the new state.
        m.loaded()
        assertEquals(setOf("alice" to "carol"), st { blocks.toSet() })
        m.act(2, "Unblock user")
        toasted("User unblocked")
        assertTrue(st { blocks.isEmpty() })
        m.act(0, "Call directly")
        assertCallsBob(m)
    }

    @Test fun memberMenuFollowsOwnerBanAndBlocks() {
        signIn("alice")
        users("bob", "carol", "dave", "erin")
        channel("c1", "alice", "bob", "carol", "dave", "erin")
        st {
            // Rows: alice (self), bob, carol (banned), dave (has blocked alice) and erin (blocked
            // by alice).
            memberships.first { it.userId == "carol" }.status = "banned"
            blocks += "dave" to "alice"
            blocks += "alice" to "erin"
        }
        val owner = members(true)
        owner.list.row(0).itemView.performClick()
        // Tapping one's own row opens no dialog, and none has been shown earlier in this test.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf("Call directly", "Remove from channel", "Transfer ownership", "Ban from channel", "Report"),
            owner.menu(1))
        // A banned member offers only unban and report, and no call.
        assertEquals(listOf("Unban in channel", "Report"), owner.menu(2))
        val member = members(false)
        assertEquals(listOf("Call directly", "Report", "Block user"), member.menu(1))
        assertEquals(listOf("Report", "Block user"), member.menu(2))
        // Dave has blocked Alice, so she can only report him.
        assertEquals(listOf("Report"), member.menu(3))
        // Alice has blocked Erin, so the block item turns into unblock.
        assertEquals(listOf("Call directly", "Report", "Unblock user"), member.menu(4))
    }

    @Test fun listsContactsFromTheMainScreen() {
        signIn("alice")
        users("bob", "carol", "erin")
        channel("c1", "alice", "bob", "carol", "erin")
        channel("c2", "bob", "alice")
        // Erin's block of Alice makes Erin show as Blocked.
        st { blocks += "erin" to "alice" }
        val main = next(launch(AuthActivity::class.java), MainActivity::class.java)
        main.findViewById<View>(R.id.contactsBtn).performClick()
        val c = next(main, ContactsActivity::class.java).apply { loaded() }
        // Bob shares both c1 and c2 with Alice and is counted twice; the singular form is used for
        // a count of 1.
        assertEquals(
            listOf("Bob Offline · 2 shared channels", "Carol Offline · 1 shared channel", "Erin Blocked · 1 shared channel"),
            (0..2).map { c.text(it, R.id.contactNameText, R.id.contactStatusText) }
        )
        assertEquals(View.GONE, c.findViewById<View>(R.id.emptyContactsText).visibility)

        // With no memberships Alice has no contacts, so the empty text shows.
        st { memberships.clear(); blocks.clear() }
        val none = launch(ContactsActivity::class.java).apply { loaded() }
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.emptyContactsText).visibility)
    }

    @Test fun callsAContactButNotABlockedOne() {
        signIn("alice")
        users("bob", "erin")
        channel("c1", "alice", "bob", "erin")
        st { blocks += "erin" to "alice" }
        val c = launch(ContactsActivity::class.java).apply { loaded() }
        // Row 1 is Erin, who has blocked Alice. Her call is refused with a toast and nothing is
        // started.
        c.list.row(1).itemView.performClick()
        assertEquals("This user is blocked", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(c).peekNextStartedActivity())
        c.list.row(0).itemView.performClick()
        assertCallsBob(c)
    }

    @Test fun reportsBlocksAndUnblocksAContact() {
        signIn("alice")
        users("bob")
        channel("c1", "alice", "bob")
        val c = launch(ContactsActivity::class.java).apply { loaded() }
        c.act(0, "Report")
        latestDialog().clickItem("Abuse")
        idleUntil { st { reports.isNotEmpty() } }
        val report = st { reports.single() }
        // A contact report has "user" as its subject type and no subject id.
        assertEquals(listOf("bob", "user", null, "abuse"), with(report) { listOf(userId, subjectType, subjectId, reason) })
        c.act(0, "Block")
        // Nothing is stored until the block is confirmed.
        assertTrue(st { blocks.isEmpty() })
        confirm()
        toasted("User blocked")
        c.loaded()
        assertEquals(setOf("alice" to "bob"), st { blocks.toSet() })
        assertEquals(listOf("Call directly", "Report", "Unblock"), c.menu(0))
        // The menu from the line above is still open, and unblocking needs no confirmation.
        latestDialog().clickItem("Unblock")
        toasted("User unblocked")
        assertTrue(st { blocks.isEmpty() })
    }
}
