/*
 * Shows the signed-in user's contacts in a pull-to-refresh list and lets the user open a private
 * channel with a contact, or report, block or unblock them. Every server action reads the stored
 * credentials, calls VoxApiService on the IO dispatcher inside lifecycleScope, then updates views
 * or shows a toast back on the main thread. The activity owns the contacts list and hands the same
 * instance to ContactAdapter, so loadContacts refills it in place and notifies the adapter.
 * Blocking or unblocking reruns loadContacts so the list shows the new state. Failures go through
 * showError, which prefers the server's message over a fixed string.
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
import com.google.gson.Gson
import com.mitetro.vox.models.Contact
import com.mitetro.vox.models.ContactsResponse
import com.mitetro.vox.network.VoxApiService
import com.mitetro.vox.services.VoxService
import com.mitetro.vox.utils.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ContactsActivity : AppCompatActivity() {

    /**
     * The adapter holds this exact instance, so it must be cleared and refilled, never reassigned,
     * or the list on screen would stop updating.
     */
    private val contacts = mutableListOf<Contact>()
    private lateinit var adapter: ContactAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var emptyContactsText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        emptyContactsText = findViewById(R.id.emptyContactsText)

        // Each callback receives the contact of the row it fires for: the first opens a private
        // channel and the second shows the action menu.
        adapter = ContactAdapter(
            contacts,
            ::openPrivateChannel,
            ::showContactActions
        )

        val recyclerView = findViewById<RecyclerView>(R.id.contactsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener {
            loadContacts()
        }

        // First load. Later loads come from the swipe gesture and from a successful block or
        // unblock.
        loadContacts()
    }

    // Stored user id and token, or null when either is missing.
    private fun credentials(): Pair<String, String>? {
        val userId = PreferencesManager.getUserId(this)
        val token = PreferencesManager.getToken(this)
        if (userId.isBlank() || token.isBlank()) return null
        return userId to token
    }

    private fun loadContacts() {
        // Without credentials no request is made, and the spinner a pull already started is
        // cleared.
        val (userId, token) = credentials() ?: run {
            swipeRefreshLayout.isRefreshing = false
            return
        }
        swipeRefreshLayout.isRefreshing = true

        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.getVoxContacts(userId, token)
            }
            // Cleared before any branch, so the failure paths below also stop the spinner.
            swipeRefreshLayout.isRefreshing = false

            // Existing contacts stay in place on failure, so the empty text appears only if the
            // list was already empty.
            if (!response.isSuccessful || response.body == null) {
                showError(response, R.string.load_contacts_error)
                updateEmptyState()
                return@launch
            }

            // Malformed JSON gives null instead of throwing and is reported below like a failed
            // load.
            val parsed = runCatching {
                Gson().fromJson(response.body, ContactsResponse::class.java)
            }.getOrNull()

            if (parsed == null) {
                Toast.makeText(this@ContactsActivity, R.string.load_contacts_error, Toast.LENGTH_SHORT).show()
                updateEmptyState()
                return@launch
            }

            // Refills the shared list in place. Clear-then-add also drops contacts the server no
            // longer returns.
            contacts.clear()
            contacts.addAll(parsed.contacts)
            adapter.notifyDataSetChanged()
            updateEmptyState()
        }
    }

    private fun updateEmptyState() {
        emptyContactsText.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openPrivateChannel(contact: Contact) {
        // Blocked contacts are stopped here, before credentials are read or any request is made.
        if (contact.isBlocked) {
            Toast.makeText(this, R.string.contact_blocked_message, Toast.LENGTH_LONG).show()
            return
        }

        val targetUserId = contact.userId.orEmpty()
        if (targetUserId.isBlank()) {
            Toast.makeText(this, R.string.load_contacts_error, Toast.LENGTH_SHORT).show()
            return
        }
        val (userId, token) = credentials() ?: return

        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.getPrivateChannel(userId, token, targetUserId)
            }
            // If the body is null, is not JSON or has no "channel" object, channel is null and
            // channelId becomes empty. That counts as a failure below even when the HTTP status
            // succeeded.
            val channel = response.body?.let {
                runCatching { JSONObject(it).optJSONObject("channel") }.getOrNull()
            }
            val channelId = channel?.optString("channel_id").orEmpty()

            if (!response.isSuccessful || channelId.isBlank()) {
                showError(response, R.string.private_channel_error)
                return@launch
            }

            // A missing or blank server name falls back to the contact's own name.
            val channelName = channel?.optString("name")?.takeIf { it.isNotBlank() } ?: contact.name
            // The wake-up request is sent before the channel screen opens.
            wakePrivateChannel(channelId, channelName)
            // The type defaults to "private" and sharing defaults to 0. The owner flag is true
            // only when owner_id equals the current user id; a null channel compares null with
            // userId and gives false.
            ChannelActivity.start(
                this@ContactsActivity,
                channelId,
                channelName,
                channel?.optString("type", "private") ?: "private",
                channel?.optString("owner_id") == userId,
                channel?.optInt("allow_contact_sharing", 0) ?: 0
            )
        }
    }

    // Asks the radio service to wake up on the channel, only when the radio is enabled.
    private fun wakePrivateChannel(channelId: String, channelName: String) {
        if (!PreferencesManager.isRadioEnabled(this)) return

        val wakeup = Intent(this, VoxService::class.java).apply {
            action = "VOX_WAKEUP"
            putExtra("channel_id", channelId)
            putExtra("channel_name", channelName)
        }
        // On Android 8.0 (API 26) and later the service is started with startForegroundService;
        // older versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(wakeup)
        } else {
            startService(wakeup)
        }
    }

    /**
     * Labels and actions are built side by side, so the index the dialog reports runs the action
     * at the same position. Example: for a contact that is neither blocked nor blockedByMe, the
     * menu is call, report, block, and index 2 runs confirmBlockUser. For a contact that is
     * blocked and blockedByMe, it is report, unblock.
     */
    private fun showContactActions(contact: Contact) {
        val labels = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()

        if (!contact.isBlocked) {
            labels.add(getString(R.string.action_call_direct))
            actions.add { openPrivateChannel(contact) }
        }
        labels.add(getString(R.string.action_report))
        actions.add { showReportDialog(contact) }
        if (contact.blockedByMe) {
            labels.add(getString(R.string.action_unblock))
            actions.add { unblockUser(contact.userId) }
        } else if (!contact.isBlocked) {
            labels.add(getString(R.string.action_block))
            actions.add { confirmBlockUser(contact) }
        }

        MaterialAlertDialogBuilder(this)
            .setTitle(contact.name)
            .setItems(labels.toTypedArray()) { _, index -> actions[index]() }
            .show()
    }

    private fun showReportDialog(contact: Contact) {
        val labels = arrayOf(
            getString(R.string.report_reason_spam),
            getString(R.string.report_reason_abuse),
            getString(R.string.report_reason_inappropriate),
            getString(R.string.report_reason_other)
        )
        // These API values are kept in the same order as the labels above, so the tapped index
        // picks the matching reason.
        val reasons = arrayOf("spam", "abuse", "inappropriate", "other")

        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.report_title, contact.name))
            .setItems(labels) { _, index ->
                submitReport(contact.userId, reasons[index])
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun submitReport(targetUserId: String, reason: String) {
        // Missing credentials drop the report without any message.
        val (userId, token) = credentials() ?: return
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.reportUser(userId, token, targetUserId, "", reason)
            }
            if (response.isSuccessful) {
                Toast.makeText(this@ContactsActivity, R.string.report_success, Toast.LENGTH_SHORT).show()
            } else {
                showError(response, R.string.load_contacts_error)
            }
        }
    }

    /**
     * Blocking needs this confirmation, whereas unblocking runs straight from the action menu.
     */
    private fun confirmBlockUser(contact: Contact) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.block_title)
            .setMessage(getString(R.string.block_message, contact.name))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_block) { _, _ ->
                blockUser(contact.userId)
            }
            .show()
    }

    private fun blockUser(targetUserId: String) {
        val (userId, token) = credentials() ?: return
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.blockUser(userId, token, targetUserId)
            }
            if (response.isSuccessful) {
                Toast.makeText(this@ContactsActivity, R.string.block_success, Toast.LENGTH_SHORT).show()
                // Reloads so the contact's block state and menu entries reflect the change.
                loadContacts()
            } else {
                showError(response, R.string.load_contacts_error)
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
                Toast.makeText(this@ContactsActivity, R.string.unblock_success, Toast.LENGTH_SHORT).show()
                // Reloads for the same reason after an unblock.
                loadContacts()
            } else {
                showError(response, R.string.load_contacts_error)
            }
        }
    }

    /**
     * Uses the body's "message" field when it is present and not blank. A null body, a body that
     * is not JSON, or an empty message falls back to the given string resource.
     */
    private fun showError(response: VoxApiService.ApiResponse, fallback: Int) {
        val message = response.body?.let {
            runCatching { JSONObject(it).optString("message") }.getOrNull()
        }.orEmpty().ifBlank { getString(fallback) }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
