package com.mitetro.vox

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.gson.JsonObject
import com.mitetro.vox.network.VoxApiService
import com.mitetro.vox.services.VoxService
import com.mitetro.vox.utils.PermissionHelper
import com.mitetro.vox.utils.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One channel in the design chosen in Settings: who is speaking, the invite code, the member list
 * and the talk button. Push-to-talk goes through VoxService, which is bound only while the radio
 * is on. Listener callbacks may come off the main thread, so view changes go through
 * runOnUiThread.
 */
class ChannelActivity : AppCompatActivity(), VoxService.Listener {

    private var channelId = ""
    private var channelName = ""
    private var isOwner = false
    private lateinit var speakerText: TextView
    private lateinit var pttButton: MaterialButton
    private var voxService: VoxService? = null
    private var isServiceBound = false

    /**
     * True from this user's talk request until they release the floor, or the server refuses it or
     * reports it released. Toggle mode reads it to decide whether a tap requests or releases.
     */
    private var transmitting = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            voxService = (service as VoxService.VoxBinder).getService()
            voxService?.addListener(this@ChannelActivity)
            // The service answers with this channel's state, which fills in the current speaker.
            voxService?.openChannel(channelId, channelName)
        }

        // Only called when the connection is lost unexpectedly; the binding itself stays, so
        // onStop still unbinds.
        override fun onServiceDisconnected(name: ComponentName?) {
            voxService?.removeListener(this@ChannelActivity)
            voxService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SettingsActivity.getChannelLayoutRes(SettingsActivity.getSelectedLayout(this)))
        channelId = intent.getStringExtra("channel_id").orEmpty()
        channelName = intent.getStringExtra("channel_name").orEmpty()
        isOwner = intent.getBooleanExtra("is_owner", false)

        if (SettingsActivity.isKeepScreenOnEnabled(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = channelName
            setNavigationOnClickListener { finish() }
        }
        speakerText = findViewById(R.id.speakerText)
        pttButton = findViewById(R.id.pttButton)
        showSpeaker(null)

        findViewById<View>(R.id.membersBtn).setOnClickListener {
            startActivity(
                Intent(this, MembersActivity::class.java)
                    .putExtra("channel_id", channelId)
                    .putExtra("is_owner", isOwner)
            )
        }
        setupPttButton()
        loadInviteCode(intent.getStringExtra("channel_type").orEmpty())
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPttButton() {
        if (SettingsActivity.getPttMode(this) == "toggle") {
            pttButton.setOnClickListener { if (transmitting) stopTalking() else startTalking() }
        } else {
            // Hold mode. The listener returns false so the button still handles the touch itself
            // and shows its pressed state.
            pttButton.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> startTalking()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopTalking()
                }
                false
            }
        }
    }

    private fun startTalking() {
        if (!PermissionHelper.hasMicrophonePermission(this)) {
            PermissionHelper.requestAudioPermissions(this)
            return
        }
        val service = voxService
        if (service == null) {
            Toast.makeText(this, R.string.channel_radio_off, Toast.LENGTH_SHORT).show()
            return
        }
        transmitting = true
        service.requestPtt(channelId)
    }

    private fun stopTalking() {
        if (!transmitting) return
        transmitting = false
        voxService?.releasePtt(channelId)
    }

    private fun showSpeaker(speakerId: String?) {
        val userId = PreferencesManager.getUserId(this)
        speakerText.text = when (speakerId) {
            null -> getString(R.string.channel_speaker_none)
            userId -> getString(R.string.channel_speaker_you)
            else -> getString(R.string.channel_speaker, speakerId)
        }
        // Selected while this user holds the floor; the talk button's art shows it.
        pttButton.isSelected = speakerId != null && speakerId == userId
    }

    /**
     * Private channels have no invite code, so the text stays hidden and nothing is requested.
     * A failed request also leaves it hidden.
     */
    private fun loadInviteCode(channelType: String) {
        val inviteCodeText = findViewById<TextView>(R.id.inviteCodeText)
        inviteCodeText.visibility = View.GONE
        val userId = PreferencesManager.getUserId(this)
        val token = PreferencesManager.getToken(this)
        if (channelType == "private" || userId.isBlank() || token.isBlank()) return

        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) {
                VoxApiService.getInviteCode(userId, token, channelId)
            }
            val code = response.body?.let {
                runCatching { JSONObject(it).optString("invite_code") }.getOrNull()
            }.orEmpty()
            if (response.isSuccessful && code.isNotBlank()) {
                inviteCodeText.text = getString(R.string.channel_invite_code, code)
                inviteCodeText.visibility = View.VISIBLE
            }
        }
    }

    override fun onStart() {
        super.onStart()
        connectService()
    }

    /**
     * Starts and binds VoxService as MainActivity does, only while the radio is on. Without
     * microphone permission it asks first; onRequestPermissionsResult calls this again on a grant.
     */
    private fun connectService() {
        if (isServiceBound || !PreferencesManager.isRadioEnabled(this)) return
        if (!PermissionHelper.hasMicrophonePermission(this)) {
            PermissionHelper.requestAudioPermissions(this)
            return
        }
        val intent = Intent(this, VoxService::class.java)
        ContextCompat.startForegroundService(this, intent)
        isServiceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Leaving the screen gives back a floor this user still holds, then unbinds. The listener is
     * removed first because the service reference is dropped with the binding.
     */
    override fun onStop() {
        stopTalking()
        voxService?.removeListener(this)
        voxService = null
        if (isServiceBound) unbindService(serviceConnection)
        isServiceBound = false
        super.onStop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val micIndex = permissions.indexOf(android.Manifest.permission.RECORD_AUDIO)
        if (requestCode == 101 && micIndex >= 0 &&
            grantResults[micIndex] == PackageManager.PERMISSION_GRANTED
        ) {
            connectService()
        }
    }

    override fun onChannelMessage(channelId: String, message: JsonObject) {
        if (channelId != this.channelId) return
        val type = message.get("type")?.takeIf { !it.isJsonNull }?.asString ?: return
        val speakerId = message.get("speaker_id")?.takeIf { !it.isJsonNull }?.asString
        runOnUiThread {
            when (type) {
                "channel_joined", "channel_state", "speaker_changed", "ptt_granted" -> showSpeaker(speakerId)
                "ptt_released" -> {
                    // Only this user's own release ends their turn; another member's release can
                    // come just before this user's grant.
                    if (speakerId == PreferencesManager.getUserId(this)) transmitting = false
                    showSpeaker(null)
                }
                "ptt_denied" -> {
                    transmitting = false
                    showSpeaker(speakerId)
                    Toast.makeText(this, R.string.channel_busy, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onChannelsUpdated() {}

    override fun onChannelRemoved(channelId: String) {
        if (channelId == this.channelId) runOnUiThread { finish() }
    }

    companion object {
        fun start(
            context: Context,
            channelId: String,
            channelName: String,
            channelType: String,
            isOwner: Boolean,
            allowContactSharing: Int
        ) {
            context.startActivity(
                Intent(context, ChannelActivity::class.java)
                    .putExtra("channel_id", channelId)
                    .putExtra("channel_name", channelName)
                    .putExtra("channel_type", channelType)
                    .putExtra("is_owner", isOwner)
                    .putExtra("allow_contact_sharing", allowContactSharing)
            )
        }
    }
}
