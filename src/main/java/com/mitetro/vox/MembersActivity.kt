/*
 * Shows a channel's member list fetched from the server and lets the user act on a tapped member
 * through a dialog whose options depend on owner status and the member's block and ban flags. An
 * owner can also toggle the channel's member-list setting with a switch. onCreate reads the
 * channel id and owner flag from the intent, wires the views and calls loadMembers, and every
 * action that changes membership or blocking calls loadMembers again on success. Network calls run
 * on Dispatchers.IO inside lifecycleScope, and their results are applied to the views back in the
 * launched coroutine. The applyingServerState flag mutes the switch listener whenever code sets
 * the switch from a server value, so only user taps send setting updates.
 */
package com.mitetro.vox

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.gson.Gson
import com.mitetro.vox.models.Member
import com.mitetro.vox.models.MembersResponse
import com.mitetro.vox.network.VoxApiService
import com.mitetro.vox.services.VoxService
import com.mitetro.vox.utils.PreferencesManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MembersActivity : AppCompatActivity() {

    /**
     * Handed to MembersAdapter once and then cleared and refilled in place by loadMembers, never
     * reassigned, so the same list object is always the one being updated before
     * notifyDataSetChanged.
     */
    private val members = mutableListOf<Member>()
    private lateinit var adapter: MembersAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var settingsContainer: View
    private lateinit var memberListSwitch: MaterialSwitch
    private lateinit var emptyMembersText: TextView

    private var channelId: String = ""
    private var isOwner: Boolean = false
    /**
     * Server value of the member-list setting, where 1 means enabled and any other value shows the
     * switch unchecked.
     */
    private var allowMemberList: Int = 1
    /**
     * Comes from the last successful load and only chooses which empty-state text is shown.
     */
    private var membersVisible: Boolean = true
    /**
     * Set around every programmatic isChecked change, because the checked-change listener fires
     * synchronously and would otherwise send the server's own value back as a user update.
     */
    private var applyingServerState = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_members)

        // A blank or missing channel id closes the screen at once; the return keeps the lateinit
        // views from being set up or used.
        channelId = intent.getStringExtra("channel_id").orEmpty()
        isOwner = intent.getBooleanExtra("is_owner", false)
        if (channelId.isBlank()) {
            finish()
            return
        }

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        settingsContainer = findViewById(R.id.settingsContainer)
        memberListSwitch = findViewById(R.id.memberListSwitch)
        emptyMembersText = findViewById(R.id.emptyMembersText)

        settingsContainer.visibility = if (isOwner) View.VISIBLE else View.GONE
        // Kept disabled until a load finishes, so the owner cannot toggle before the real server
        // value is shown.
        memberListSwitch.isEnabled = false
        memberListSwitch.setOnCheckedChangeListener { _, checked ->
            if (!applyingServerState) updateChannelSettings(if (checked) 1 else 0)
        }

        // Tapping your own row does nothing; the row's id is compared with the stored user id.
        adapter = MembersAdapter(members) { member ->
            if (member.id != PreferencesManager.getUserId(this)) showMemberActions(member)
        }
        findViewById<RecyclerView>(R.id.membersRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@MembersActivity)
            adapter = this@MembersActivity.adapter
        }
        swipeRefreshLayout.setOnRefreshListener { loadMembers() }
        loadMembers()
    }

    /**
     * Returns null when either the stored user id or the token is blank, and every caller then
     * stops silently.
     */
    private fun credentials(): Pair<String, String>? {
        val userId = PreferencesManager.getUserId(this)
        val token = PreferencesManager.getToken(this)
        return if (userId.isBlank() || token.isBlank()) null else userId to token
    }

    private fun loadMembers() {
        // Without credentials the spinner is cleared, since a swipe gesture may already have
        // turned it on, and nothing is fetched.
        val (userId, token) = credentials() ?: run {
            swipeRefreshLayout.isRefreshing = false
            return
        }
        swipeRefreshLayout.isRefreshing = true
        // Every outcome path below re-enables the switch only when isOwner is true.
        memberListSwitch.isEnabled = false
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.getMembers(userId, token, channelId)
            }
            swipeRefreshLayout.isRefreshing = false
            if (response.isSuccessful && response.body != null) {
                // A body that does not parse becomes null here and is handled like a failed load
                // with the generic message.
                val payload = runCatching {
                    Gson().fromJson(response.body, MembersResponse::class.java)
                }.getOrNull()
                if (payload == null) {
                    memberListSwitch.isEnabled = isOwner
                    Toast.makeText(this@MembersActivity, R.string.load_members_error, Toast.LENGTH_SHORT).show()
                    updateEmptyState()
                    return@launch
                }
                members.clear()
                members.addAll(payload.members)
                membersVisible = payload.membersVisible
                adapter.notifyDataSetChanged()
                allowMemberList = payload.allowMemberList
                // The guard must wrap only the isChecked assignment so this server value does not
                // trigger updateChannelSettings.
                applyingServerState = true
                memberListSwitch.isChecked = allowMemberList == 1
                applyingServerState = false
                memberListSwitch.isEnabled = isOwner
                updateEmptyState()
            } else {
                memberListSwitch.isEnabled = isOwner
                showError(response, R.string.load_members_error)
                updateEmptyState()
            }
        }
    }

    /**
     * The text is picked from membersVisible but is shown only when the list is empty; for example
     * an empty list with membersVisible false shows the hidden-by-owner text, while a non-empty
     * list hides the view whatever the flag.
     */
    private fun updateEmptyState() {
        emptyMembersText.setText(
            if (!membersVisible) R.string.members_hidden_by_owner else R.string.members_empty
        )
        emptyMembersText.visibility = if (members.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Builds two parallel lists, and the dialog's chosen index runs the handler at the same
     * position, so each label must be added together with its handler in the same order. For
     * example, an owner tapping a non-owner who is neither blocked nor banned sees Call, Kick,
     * Transfer, Ban and Report, and index 2 runs confirmTransferOwnership.
     */
    private fun showMemberActions(member: Member) {
        val actions = mutableListOf<String>()
        val handlers = mutableListOf<() -> Unit>()

        if (!member.isBlocked && !member.isChannelBanned) {
            actions.add(getString(R.string.action_call_direct))
            handlers.add { startPrivateCall(member) }
        }

        // Role is compared in lower case, so any casing of owner is excluded from owner actions.
        if (isOwner && member.role.lowercase() != "owner" && !member.isChannelBanned) {
            actions.add(getString(R.string.kick_member_title))
            handlers.add { confirmKickMember(member) }
            actions.add(getString(R.string.transfer_ownership_title))
            handlers.add { confirmTransferOwnership(member) }
            actions.add(getString(R.string.action_ban_from_channel))
            handlers.add { confirmBanMember(member) }
        } else if (isOwner && member.isChannelBanned) {
            actions.add(getString(R.string.action_unban_in_channel))
            handlers.add { unbanMember(member.id) }
        }

        // Report is always available.
        actions.add(getString(R.string.action_report))
        handlers.add { showReportDialog(member) }

        // Block options appear only for non-owners. blockedByMe wins and offers unblock; a member
        // with isBlocked set but not blockedByMe gets no block entry at all.
        if (!isOwner) {
            if (member.blockedByMe) {
                actions.add(getString(R.string.action_unblock_globally))
                handlers.add { unblockUser(member.id) }
            } else if (!member.isBlocked) {
                actions.add(getString(R.string.action_block_globally))
                handlers.add { confirmBlockUser(member) }
            }
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(member.name)
            .setItems(actions.toTypedArray()) { _, which -> handlers[which]() }
            .show()
    }

    // ── Direct call ───────────────────────────────────────────────────────

    private fun startPrivateCall(member: Member) {
        // Refuses the call with a toast when either flag is set, before any credentials or network
        // use.
        if (member.isBlocked || member.isChannelBanned) {
            Toast.makeText(this, R.string.contact_blocked_message, Toast.LENGTH_LONG).show()
            return
        }
        val (userId, token) = credentials() ?: return
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.getPrivateChannel(userId, token, member.id)
            }
            // A missing body, a parse failure or a missing channel object leaves channel null,
            // which makes privateChannelId blank and sends the flow to the error branch.
            val channel = response.body?.let {
                runCatching { JSONObject(it).optJSONObject("channel") }.getOrNull()
            }
            val privateChannelId = channel?.optString("channel_id").orEmpty()
            // Even a successful response is treated as an error when it carries no channel id.
            if (!response.isSuccessful || privateChannelId.isBlank()) {
                showError(response, R.string.private_channel_error)
                return@launch
            }

            // A blank server name falls back to the member's display name.
            val channelName = channel?.optString("name").orEmpty().ifBlank { member.name }
            // The background service is woken before the channel screen opens.
            wakePrivateChannel(privateChannelId, channelName)
            ChannelActivity.start(
                this@MembersActivity,
                privateChannelId,
                channelName,
                channel?.optString("type", "private") ?: "private",
                channel?.optString("owner_id") == userId,
                channel?.optInt("allow_contact_sharing", 0) ?: 0
            )
        }
    }

    private fun wakePrivateChannel(channelId: String, channelName: String) {
        // Does nothing unless the radio preference is on; otherwise it sends the VOX_WAKEUP action
        // with the channel id and name to VoxService.
        if (!PreferencesManager.isRadioEnabled(this)) return
        Intent(this, VoxService::class.java).apply {
            action = "VOX_WAKEUP"
            putExtra("channel_id", channelId)
            putExtra("channel_name", channelName)
        }.also { intent ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 on, a background-capable service has to be started with
                // startForegroundService.
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        }
    }

    // ── Report & Block ────────────────────────────────────────────────────

    private fun showReportDialog(member: Member) {
        val reasons = arrayOf(
            getString(R.string.report_reason_spam),
            getString(R.string.report_reason_abuse),
            getString(R.string.report_reason_inappropriate),
            getString(R.string.report_reason_other)
        )
        // Matches reasons by index, so the tapped row picks the value sent to the server; for
        // example index 1 sends abuse.
        val values = arrayOf("spam", "abuse", "inappropriate", "other")
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.report_title, member.name))
            .setItems(reasons) { _, which -> submitReport(member.id, values[which]) }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun submitReport(targetUserId: String, reason: String) {
        val (userId, token) = credentials() ?: return
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                // The report includes the current channel id along with the target user and the
                // reason.
                VoxApiService.reportUser(userId, token, targetUserId, channelId, reason)
            }
            if (response.isSuccessful) {
                Toast.makeText(this@MembersActivity, R.string.report_success, Toast.LENGTH_SHORT).show()
            } else {
                showError(response, R.string.load_members_error)
            }
        }
    }

    private fun confirmBlockUser(member: Member) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.block_title)
            .setMessage(getString(R.string.block_message, member.name))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_block) { _, _ -> blockUser(member.id) }
            .show()
    }

    private fun blockUser(targetUserId: String) {
        val (userId, token) = credentials() ?: return
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.blockUser(userId, token, targetUserId)
            }
            if (response.isSuccessful) {
                Toast.makeText(this@MembersActivity, R.string.block_success, Toast.LENGTH_SHORT).show()
                // Reloads so the member's block flags and dialog options reflect the new state.
                loadMembers()
            } else {
                showError(response, R.string.load_members_error)
            }
        }
    }

    private fun unblockUser(targetUserId: String) {
        val (userId, token) = credentials() ?: return
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.unblockUser(userId, token, targetUserId)
            }
            if (response.isSuccessful) {
                Toast.makeText(this@MembersActivity, R.string.unblock_success, Toast.LENGTH_SHORT).show()
                // Reloads so blockedByMe is cleared and the block option comes back.
                loadMembers()
            } else {
                showError(response, R.string.load_members_error)
            }
        }
    }

    // ── Owner actions ─────────────────────────────────────────────────────

    private fun confirmKickMember(member: Member) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.kick_member_title)
            .setMessage(getString(R.string.kick_member_message, member.name))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_delete) { _, _ -> kickMember(member.id) }
            .show()
    }

    private fun confirmBanMember(member: Member) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.action_ban_from_channel)
            .setMessage(getString(R.string.ban_member_message, member.name))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_block) { _, _ -> banMember(member.id) }
            .show()
    }

    private fun banMember(targetUserId: String) {
        val (userId, token) = credentials() ?: return
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.banMember(userId, token, channelId, targetUserId)
            }
            if (response.isSuccessful) {
                Toast.makeText(this@MembersActivity, R.string.member_banned_success, Toast.LENGTH_SHORT).show()
                // Reloads so the member shows as channel-banned and only unban is offered to the
                // owner.
                loadMembers()
            } else {
                showError(response, R.string.load_members_error)
            }
        }
    }

    private fun unbanMember(targetUserId: String) {
        val (userId, token) = credentials() ?: return
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.unbanMember(userId, token, channelId, targetUserId)
            }
            if (response.isSuccessful) {
                Toast.makeText(this@MembersActivity, R.string.member_unbanned_success, Toast.LENGTH_SHORT).show()
                // Reloads so the unbanned member gets the normal owner actions again.
                loadMembers()
            } else {
                showError(response, R.string.load_members_error)
            }
        }
    }

    private fun kickMember(targetUserId: String) {
        val (userId, token) = credentials() ?: return
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.kickMember(userId, token, channelId, targetUserId)
            }
            if (response.isSuccessful) {
                // Unlike the other actions, a successful kick shows no toast and only reloads the
                // list.
                loadMembers()
            } else {
                showError(response, R.string.load_members_error)
            }
        }
    }

    private fun confirmTransferOwnership(member: Member) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.transfer_ownership_title)
            .setMessage(getString(R.string.transfer_ownership_message, member.name))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_rename) { _, _ -> transferOwnership(member.id) }
            .show()
    }

    private fun transferOwnership(targetUserId: String) {
        val (userId, token) = credentials() ?: return
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.transferOwnership(userId, token, channelId, targetUserId)
            }
            if (response.isSuccessful) {
                // Owner status is dropped locally before the reload, so loadMembers disables the
                // switch and the hidden settings stay hidden. The toast below appears immediately
                // because loadMembers only launches its own coroutine.
                isOwner = false
                settingsContainer.visibility = View.GONE
                loadMembers()
                Toast.makeText(this@MembersActivity, R.string.ownership_transferred, Toast.LENGTH_SHORT).show()
            } else {
                showError(response, R.string.load_members_error)
            }
        }
    }

    private fun updateChannelSettings(newValue: Int) {
        val (userId, token) = credentials() ?: return
        // The setting is updated before the request, and previous is kept so a failed request can
        // restore it.
        val previous = allowMemberList
        allowMemberList = newValue
        // Disabled while the request runs, so a second toggle cannot be sent before this one
        // resolves.
        memberListSwitch.isEnabled = false
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.updateChannelSettings(userId, token, channelId, newValue)
            }
            // On success the server's channel.allow_member_list is used when present; a missing
            // body, channel object or field, or a parse failure falls back to newValue. On failure
            // the earlier value returns. For example, with previous 1 and the user unchecking,
            // newValue is 0, and a failed request sets updated to 1 and rechecks the switch
            // without a second request because of the guard.
            val updated = if (response.isSuccessful) {
                response.body?.let {
                    runCatching {
                        JSONObject(it).optJSONObject("channel")?.optInt("allow_member_list", newValue)
                    }.getOrNull()
                } ?: newValue
            } else {
                previous
            }
            allowMemberList = updated
            applyingServerState = true
            memberListSwitch.isChecked = updated == 1
            applyingServerState = false
            if (response.isSuccessful) {
                Toast.makeText(
                    this@MembersActivity,
                    if (updated == 1) R.string.member_list_enabled else R.string.member_list_disabled,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                showError(response, R.string.save_settings_error)
            }
            // Re-enabled only for owners, so a non-owner's switch stays disabled after any update.
            memberListSwitch.isEnabled = isOwner
        }
    }

    private fun showError(response: VoxApiService.ApiResponse, fallback: Int) {
        // Uses the body's message field when the body parses and the field is non-blank; a missing
        // field gives an empty string, so the fallback resource is shown instead.
        val message = response.body?.let {
            runCatching { JSONObject(it).optString("message") }.getOrNull()
        }.orEmpty().ifBlank { getString(fallback) }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
