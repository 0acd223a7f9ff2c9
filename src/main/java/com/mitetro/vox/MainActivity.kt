/*
 * Shows the signed-in user's channel list and switches the VoxService radio on and off. The
 * `channels` list is shared by reference with the adapter, so every change to it is followed by a
 * notify call. Edits made from service callbacks run under `synchronized(channels)`, and their
 * adapter updates are posted through `uiHandler`. The flag `radioConnectionRequested` controls the
 * service: `ensureRadioService` starts and binds it only while the flag and the stored preference
 * are both on, and `toggleService` clears both and tears the service down. `onResume` re-runs that
 * setup and `onStop` detaches the listener and unbinds. Channel create, join, rename, leave,
 * delete and load requests are read from preferences on the main thread and then run on IO
 * coroutines.
 */
package com.mitetro.vox

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.mitetro.vox.models.Channel
import com.mitetro.vox.services.VoxService
import com.mitetro.vox.utils.PermissionHelper
import com.mitetro.vox.utils.PreferencesManager
import com.mitetro.vox.utils.PushManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Besides rendering, it is a VoxService listener, registered once the binding connects and removed
 * in onStop; its callbacks send adapter work through the main-looper handler.
 */
class MainActivity : AppCompatActivity(), VoxService.Listener {

    lateinit var adapter: ChannelAdapter
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Set only by the service connection and cleared on unbind or disconnect. While it is null,
     * each call made through `?.` is skipped without notice.
     */
    var voxService: VoxService? = null
        private set
    /**
     * Turns true as soon as bindService accepts the request, before onServiceConnected arrives. It
     * guards unbindRadioService, because unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    private var isServiceBound = false
    /**
     * The adapter holds this same list instance, so it must not be replaced, and row indices in
     * notify calls are positions in it.
     */
    val channels = mutableListOf<Channel>()
    private lateinit var channelsRecyclerView: RecyclerView
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Kept only so loadChannels can skip a call while the previous load is still active; nothing
     * cancels it.
     */
    private var loadChannelsJob: Job? = null
    /**
     * The user's intent for the radio, separate from whether the service is actually bound.
     */
    private var radioConnectionRequested = false

    private val serviceConnection = object : ServiceConnection {
        // Registers this activity for callbacks and, when channels are already loaded, passes the
        // service an id-to-name map, e.g. [c1 "Ops", c2 "Base"] becomes {c1=Ops, c2=Base}. If two
        // channels share an id, associate keeps the later name.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as VoxService.VoxBinder
            voxService = binder.getService()
            isServiceBound = true
            voxService?.addListener(this@MainActivity)
            if (channels.isNotEmpty()) {
                voxService?.setKnownChannels(channels.associate { it.id to it.name })
            }
            voxService?.showAllChannels()
        }

        // The platform calls this when the connection is lost, not after unbindService. Clearing
        // the reference turns later calls through voxService into no-ops.
        override fun onServiceDisconnected(name: ComponentName?) {
            voxService?.removeListener(this@MainActivity)
            voxService = null
            isServiceBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A saved state wins over preferences, so a recreated activity keeps the flag as the user
        // left it. A fresh start turns the radio on only when auto-connect and the stored radio
        // flag are both enabled.
        radioConnectionRequested = if (savedInstanceState != null) {
            savedInstanceState.getBoolean(STATE_RADIO_REQUESTED)
        } else {
            SettingsActivity.isAutoConnectEnabled(this) && PreferencesManager.isRadioEnabled(this)
        }

        channelsRecyclerView = findViewById(R.id.channelsRecyclerView)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        channelsRecyclerView.layoutManager = LinearLayoutManager(this)
        // The lambdas are read each time a row is bound, so rows show the current user, radio flag
        // and mute preference rather than values fixed at construction.
        adapter = ChannelAdapter(
            channels,
            currentUserId = { PreferencesManager.getUserId(this) },
            isRadioEnabled = { radioConnectionRequested },
            onChannelClick = { channel ->
                val userId = PreferencesManager.getUserId(this)
                val isOwner = channel.ownerId == userId
                ChannelActivity.start(this, channel.id, channel.name, channel.type, isOwner, channel.allowContactSharing)
            },
            onChannelLongClick = { channel ->
                showChannelOptions(channel)
            },
            isChannelMuted = { channel ->
                PreferencesManager.isChannelMuted(this, channel.id)
            },
            onChannelMuteClick = { channel ->
                toggleChannelMute(channel)
            }
        )
        channelsRecyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener { loadChannels() }

        findViewById<View>(R.id.addChannelBtn).setOnClickListener {
            showAddChannelOptions()
        }

        findViewById<View>(R.id.contactsBtn).setOnClickListener {
            startActivity(Intent(this, ContactsActivity::class.java))
        }

        findViewById<ImageView>(R.id.powerOffBtn).setOnClickListener {
            toggleService()
        }

        findViewById<View>(R.id.settingsBtn).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Only a grant of RECORD_AUDIO is acted on in onRequestPermissionsResult; this
        // notification request gets no follow-up there.
        if (!PermissionHelper.hasNotificationPermission(this)) {
            PermissionHelper.requestNotificationPermission(this)
        }

        PushManager.init(this)
        loadChannels()
    }

    /**
     * Turning off asks for confirmation first; turning on takes effect immediately.
     */
    private fun toggleService() {
        if (radioConnectionRequested) {
            // Show confirmation dialog
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.power_off_title)
                .setMessage(R.string.power_off_message)
                .setPositiveButton(R.string.action_power_off) { _, _ ->
                    radioConnectionRequested = false
                    // The flag and the preference are cleared first, so an onResume that runs
                    // during teardown cannot restart the service through ensureRadioService.
                    PreferencesManager.setRadioEnabled(this, false)
                    // powerOff has to run before unbinding, because unbindRadioService nulls
                    // voxService.
                    voxService?.powerOff()
                    unbindRadioService()
                    // The unbind comes before stopService, because a service still bound with
                    // BIND_AUTO_CREATE is not destroyed by stopService alone.
                    stopService(Intent(this, VoxService::class.java))
                    updatePowerButton()
                    // Rows read radioConnectionRequested through isRadioEnabled, so all of them
                    // are redrawn.
                    adapter.notifyDataSetChanged()
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
        } else {
            // Both the flag and the preference are set before ensureRadioService, which returns
            // early unless both are true.
            radioConnectionRequested = true
            PreferencesManager.setRadioEnabled(this, true)
            ensureRadioService()
            updatePowerButton()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Without microphone permission it only asks for it and returns; the grant reaches
     * onRequestPermissionsResult, which calls this method again. It is safe to call repeatedly:
     * starting an already running service only delivers another start, and binding is skipped once
     * a bind has been requested.
     */
    private fun ensureRadioService() {
        if (!radioConnectionRequested || !PreferencesManager.isRadioEnabled(this)) return

        if (!PermissionHelper.hasMicrophonePermission(this)) {
            PermissionHelper.requestAudioPermissions(this)
            return
        }

        val intent = Intent(this, VoxService::class.java)
        // From Android O on, a foreground start is used; the service must then call
        // startForeground within the platform's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        if (!isServiceBound) {
            // Bound from the request on, so an onStop before the connection arrives still unbinds.
            isServiceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * It does not remove the listener; onStop removes it before calling this method, while
     * voxService is still set.
     */
    private fun unbindRadioService() {
        if (!isServiceBound) return
        unbindService(serviceConnection)
        isServiceBound = false
        voxService = null
    }

    /**
     * Both the selected state and the icon follow the requested state, not whether the binding has
     * connected yet.
     */
    private fun updatePowerButton() {
        val powerOffBtn = findViewById<ImageView>(R.id.powerOffBtn)
        powerOffBtn.isSelected = radioConnectionRequested
        powerOffBtn.setImageResource(
            if (radioConnectionRequested) R.mipmap.power_on_foreground else R.mipmap.power_off_foreground
        )
    }

    override fun onResume() {
        super.onResume()
        PushManager.init(this)
        // Running this again here covers a permission granted or a radio setting changed while
        // another screen was in front.
        ensureRadioService()
        // Before the binding connects, voxService is null and this call is skipped;
        // onServiceConnected makes the same call when it arrives.
        voxService?.showAllChannels()
        // Rows read their mute state from preferences, which other screens may have changed, so
        // every row is rebound.
        adapter.notifyDataSetChanged()
        updatePowerButton()
    }

    override fun onStop() {
        // This has to come before unbindRadioService, which sets voxService to null and would
        // leave the listener registered.
        voxService?.removeListener(this)
        unbindRadioService()
        super.onStop()
    }

    /**
     * Only speaker events are handled. A missing or JSON-null "type" ends processing, and any
     * other type is ignored. For example, {"type":"ptt_granted","speaker_id":"u7"} on channel c1
     * sets c1's speakerId to "u7". A later "ptt_released" sets it back to null, whatever
     * speaker_id it carries.
     */
    override fun onChannelMessage(channelId: String, message: JsonObject) {
        val type = message.get("type")?.takeIf { !it.isJsonNull }?.asString ?: return
        if (type == "speaker_changed" || type == "ptt_granted" || type == "ptt_released") {
            val speakerId = if (type == "ptt_released") {
                null
            } else {
                // A missing or JSON-null speaker_id also yields null, which clears the speaker
                // just like a release.
                message.get("speaker_id")?.takeIf { !it.isJsonNull }?.asString
            }
            // The model is changed right away under the lock, and only the row refresh is deferred
            // to the main thread. A channel id that is not in the list is ignored.
            synchronized(channels) {
                val idx = channels.indexOfFirst { it.id == channelId }
                if (idx != -1) {
                    channels[idx].speakerId = speakerId
                    // The row is looked up again when the post runs, since a removal or reload
                    // may have moved it meanwhile.
                    uiHandler.post {
                        synchronized(channels) { channels.indexOfFirst { it.id == channelId } }
                            .takeIf { it != -1 }?.let { adapter.notifyItemChanged(it) }
                    }
                }
            }
        }
    }

    /**
     * Debounces bursts: each call cancels the pending reload and schedules a new one 500 ms later.
     * Updates at 0, 200 and 400 ms give a single loadChannels at 900 ms. When auto-refresh is
     * disabled in settings, updates are dropped.
     */
    override fun onChannelsUpdated() {
        if (!SettingsActivity.isAutoRefreshChannelsEnabled(this)) return
        uiHandler.removeCallbacks(channelsUpdateRunnable)
        uiHandler.postDelayed(channelsUpdateRunnable, 500)
    }

    /**
     * A single instance is needed so removeCallbacks can match the earlier post.
     */
    private val channelsUpdateRunnable = Runnable { loadChannels() }

    override fun onChannelRemoved(channelId: String) {
        // The lookup, the removal and notifyItemRemoved all run together on the main thread, so
        // the adapter never sees the list change without a matching notify. An unknown id does
        // nothing.
        uiHandler.post {
            synchronized(channels) {
                val idx = channels.indexOfFirst { it.id == channelId }
                if (idx >= 0) {
                    channels.removeAt(idx)
                    adapter.notifyItemRemoved(idx)
                }
            }
        }
    }

    /**
     * Saves the flag so onCreate can restore it ahead of the preference defaults.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_RADIO_REQUESTED, radioConnectionRequested)
        super.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // RECORD_AUDIO is looked up by name, so its place in the requested array does not matter;
        // if it is absent, indexOf gives -1 and nothing happens.
        val micIndex = permissions.indexOf(android.Manifest.permission.RECORD_AUDIO)
        // Only request codes 101 and 102 with a microphone grant lead to another attempt at
        // starting the radio, followed by a full rebind of the rows.
        if ((requestCode == 101 || requestCode == 102) &&
            micIndex >= 0 &&
            grantResults[micIndex] == PackageManager.PERMISSION_GRANTED
        ) {
            ensureRadioService()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The new state is the inverse of the stored preference. While bound, the change goes through
     * the service; otherwise it is written straight to preferences.
     */
    private fun toggleChannelMute(channel: Channel) {
        val muted = !PreferencesManager.isChannelMuted(this, channel.id)
        val service = voxService
        if (service != null) {
            service.setChannelMuted(channel.id, muted)
        } else {
            PreferencesManager.setChannelMuted(this, channel.id, muted)
        }
        // indexOf relies on Channel equality; if no element matches, no row is refreshed.
        val index = channels.indexOf(channel)
        if (index >= 0) adapter.notifyItemChanged(index)
    }

    /**
     * Each option dismisses this chooser before opening its own input dialog, so the two dialogs
     * never stack.
     */
    private fun showAddChannelOptions() {
        val view = layoutInflater.inflate(R.layout.dialog_add_channel, null)
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.add_channel_title)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        view.findViewById<View>(R.id.createChannelOption).setOnClickListener {
            dialog.dismiss()
            showCreateChannelDialog()
        }
        view.findViewById<View>(R.id.joinChannelOption).setOnClickListener {
            dialog.dismiss()
            showJoinByCodeDialog()
        }
        dialog.show()
    }

    private fun showJoinByCodeDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_channel_input, null)
        val inputLayout = dialogView.findViewById<TextInputLayout>(R.id.channelInputLayout)
        inputLayout.hint = getString(R.string.invite_code_hint)
        val input = dialogView.findViewById<TextInputEditText>(R.id.channelInput)
        // Letters are capitalised by the keyboard and uppercased again on submit, and the length
        // filter caps input at INVITE_CODE_LENGTH characters, spaces included.
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        input.filters = arrayOf(InputFilter.LengthFilter(INVITE_CODE_LENGTH))

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.join_channel_title)
            .setView(dialogView)
            .setPositiveButton(R.string.action_join, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        // The positive button's listener is replaced once the dialog is shown, because the default
        // handler would dismiss the dialog even on invalid input.
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // " ab12cd34" becomes "AB12CD34" (8 characters) and is accepted; "ABC" fails the
                // length check, sets the error, and the dialog stays open.
                val code = input.text?.toString()?.trim()?.uppercase().orEmpty()
                if (code.length != INVITE_CODE_LENGTH) {
                    inputLayout.error = getString(R.string.invite_code_error)
                    return@setOnClickListener
                }
                inputLayout.error = null
                dialog.dismiss()
                joinChannelByCode(code)
            }
        }
        dialog.show()
    }

    private fun joinChannelByCode(code: String) {
        val userId = PreferencesManager.getUserId(this)
        val token = PreferencesManager.getToken(this)
        // The scope is made for this call and is not tied to the activity, so nothing cancels the
        // request when the activity goes away.
        CoroutineScope(Dispatchers.IO).launch {
            requestJoinChannelByCode(userId, token, code)
        }
    }

    private fun showCreateChannelDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_channel_input, null)
        val inputLayout = dialogView.findViewById<TextInputLayout>(R.id.channelInputLayout)
        inputLayout.hint = getString(R.string.channel_name_hint)
        val input = dialogView.findViewById<TextInputEditText>(R.id.channelInput)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.create_group_title)
            .setView(dialogView)
            .setPositiveButton(R.string.action_create, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                // The name is trimmed first, so input made of spaces only counts as empty and is
                // rejected.
                val name = input.text?.toString()?.trim().orEmpty()
                if (name.isEmpty()) {
                    inputLayout.error = getString(R.string.channel_name_error)
                    return@setOnClickListener
                }
                inputLayout.error = null
                dialog.dismiss()
                createChannel(name)
            }
        }
        dialog.show()
    }

    private fun createChannel(name: String) {
        val userId = PreferencesManager.getUserId(this)
        val token = PreferencesManager.getToken(this)

        CoroutineScope(Dispatchers.IO).launch {
            requestCreateChannel(userId, token, name)
        }
    }

    /**
     * Owners get rename and delete before the shared priority and leave items. The chosen entry is
     * matched by its label text rather than its position, because positions shift with ownership:
     * for a non-owner, item 0 is priority.
     */
    private fun showChannelOptions(channel: Channel) {
        val userId = PreferencesManager.getUserId(this)
        val isOwner = channel.ownerId == userId
        val items = mutableListOf<String>()
        if (isOwner) {
            items.add(getString(R.string.rename_channel_action))
            items.add(getString(R.string.delete_group_action))
        }
        items.add(getString(R.string.channel_priority_action))
        items.add(getString(R.string.leave_group_action))

        MaterialAlertDialogBuilder(this)
            .setTitle(channel.name)
            .setItems(items.toTypedArray()) { _, which ->
                val selected = items[which]
                when (selected) {
                    getString(R.string.rename_channel_action) -> showRenameChannelDialog(channel)
                    getString(R.string.delete_group_action) -> confirmDeleteChannel(channel)
                    getString(R.string.channel_priority_action) -> showChannelPriorityDialog(channel)
                    getString(R.string.leave_group_action) -> confirmLeaveChannel(channel)
                }
            }
            .show()
    }

    private fun showChannelPriorityDialog(channel: Channel) {
        val values = intArrayOf(-1, 0, 1)
        val labels = arrayOf(
            getString(R.string.channel_priority_low),
            getString(R.string.channel_priority_normal),
            getString(R.string.channel_priority_high)
        )
        // The stored value is clamped before lookup, so a stored 5 shows as high and -3 as low.
        val current = SettingsActivity.getChannelPriority(this, channel.id).coerceIn(-1, 1)
        // Falls back to "normal" when the stored priority is not one of the listed values
        val selected = values.indexOf(current).takeIf { it >= 0 } ?: 1
        MaterialAlertDialogBuilder(this)
            .setTitle(channel.name)
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                SettingsActivity.setChannelPriority(this, channel.id, values[which])
                Toast.makeText(this, R.string.channel_priority_saved, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .show()
    }

    private fun showRenameChannelDialog(channel: Channel) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_channel_input, null)
        val inputLayout = dialogView.findViewById<TextInputLayout>(R.id.channelInputLayout)
        inputLayout.hint = getString(R.string.channel_name_hint)
        val input = dialogView.findViewById<TextInputEditText>(R.id.channelInput)
        input.setText(channel.name)
        // The cursor is placed after the prefilled name so typing appends to it.
        input.setSelection(input.text?.length ?: 0)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.rename_channel_title)
            .setView(dialogView)
            .setPositiveButton(R.string.action_rename, null)
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                val name = input.text?.toString()?.trim().orEmpty()
                if (name.isEmpty()) {
                    inputLayout.error = getString(R.string.channel_name_error)
                    return@setOnClickListener
                }
                // An unchanged name closes the dialog without sending a request.
                if (name == channel.name) {
                    dialog.dismiss()
                    return@setOnClickListener
                }
                inputLayout.error = null
                // The button stays disabled until the rename reports back, which blocks duplicate
                // submits. On failure it is re-enabled and the dialog stays open for another try.
                button.isEnabled = false
                renameChannel(channel, name) { success ->
                    if (success) {
                        dialog.dismiss()
                    } else {
                        button.isEnabled = true
                    }
                }
            }
        }
        dialog.show()
    }

    private fun renameChannel(channel: Channel, newName: String, onComplete: (Boolean) -> Unit) {
        val userId = PreferencesManager.getUserId(this)
        val token = PreferencesManager.getToken(this)

        CoroutineScope(Dispatchers.IO).launch {
            // The activity and the callback are passed to the task, which decides when onComplete
            // runs.
            RenameChannelTask(userId, token, channel, newName, this@MainActivity, onComplete).run()
        }
    }

    /**
     * Deletion starts only from the positive button; cancelling makes no request.
     */
    private fun confirmDeleteChannel(channel: Channel) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_group_title)
            .setMessage(getString(R.string.delete_group_message, channel.name))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                deleteChannel(channel.id)
            }
            .show()
    }

    /**
     * The same confirm-first flow as deletion, for leaving the channel.
     */
    private fun confirmLeaveChannel(channel: Channel) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.leave_group_title)
            .setMessage(getString(R.string.leave_group_message, channel.name))
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_leave) { _, _ ->
                leaveChannel(channel.id)
            }
            .show()
    }

    private fun leaveChannel(channelId: String) {
        val userId = PreferencesManager.getUserId(this)
        val token = PreferencesManager.getToken(this)

        CoroutineScope(Dispatchers.IO).launch {
            requestLeaveChannel(userId, token, channelId)
        }
    }

    private fun deleteChannel(channelId: String) {
        val userId = PreferencesManager.getUserId(this)
        val token = PreferencesManager.getToken(this)

        CoroutineScope(Dispatchers.IO).launch {
            requestDeleteChannel(userId, token, channelId)
        }
    }

    /**
     * Returns at once while an earlier load is still active, so a swipe, a debounced update and
     * onCreate cannot start overlapping loads.
     */
    fun loadChannels() {
        if (loadChannelsJob?.isActive == true) return
        swipeRefreshLayout.isRefreshing = true
        val userId = PreferencesManager.getUserId(this)
        val token = PreferencesManager.getToken(this)

        // With a blank user id or token no request is made, and the spinner that was just shown is
        // hidden again.
        if (userId.isBlank() || token.isBlank()) {
            swipeRefreshLayout.isRefreshing = false
            return
        }

        loadChannelsJob = CoroutineScope(Dispatchers.IO).launch {
            LoadChannelsTask(userId, token, this@MainActivity).run()
        }
    }

    /**
     * INVITE_CODE_LENGTH drives both the input's length filter and the exact-length check on
     * submit.
     */
    companion object {
        private const val INVITE_CODE_LENGTH = 8
        private const val STATE_RADIO_REQUESTED = "radio_connection_requested"
    }
}
