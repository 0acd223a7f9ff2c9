/*
 * Shows and edits the app's settings, which are stored in the private "vox_settings"
 * SharedPreferences file, and exposes static getters so other code can read the same values with
 * their defaults. onCreate binds the views, fills them from the companion getters, and then
 * attaches listeners that write each change straight back to the file. The three choice buttons
 * open single-choice dialogs that store a string and relabel the buttons. Saving the name calls
 * the server off the main thread and stores the name locally only on success. Logout stops the
 * voice service, clears the session and restarts at the auth screen.
 */
package com.mitetro.vox

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.mitetro.vox.network.VoxApiService
import com.mitetro.vox.services.VoxService
import com.mitetro.vox.utils.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    /**
     * While true, bindSwitch listeners skip writing, so isChecked assignments made inside
     * loadSettings are not persisted as if the user had toggled them.
     */
    private var loading = false

    private lateinit var designsRecycler: RecyclerView
    private lateinit var switchPttVibration: MaterialSwitch
    private lateinit var switchPttSound: MaterialSwitch
    private lateinit var switchAutoConnect: MaterialSwitch
    private lateinit var switchKeepScreenOn: MaterialSwitch
    private lateinit var switchNoiseSuppression: MaterialSwitch
    private lateinit var switchEchoCancellation: MaterialSwitch
    private lateinit var switchAutoGain: MaterialSwitch
    private lateinit var switchBluetoothPriority: MaterialSwitch
    private lateinit var switchListenAllChannels: MaterialSwitch
    private lateinit var switchAutoRefreshChannels: MaterialSwitch
    private lateinit var switchNotifications: MaterialSwitch
    private lateinit var switchChannelActivityPush: MaterialSwitch
    private lateinit var switchPrivateChannelPush: MaterialSwitch
    private lateinit var btnAudioQuality: MaterialButton
    private lateinit var btnAudioRoute: MaterialButton
    private lateinit var btnPttMode: MaterialButton
    private lateinit var etUserName: TextInputEditText
    private lateinit var btnSaveName: MaterialButton
    private lateinit var btnLogout: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // This is the same file the companion's prefs(context) opens, so writes made here are seen
        // at once by the static getters used elsewhere.
        prefs = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE)

        // The order matters: every lateinit view must be assigned before loadSettings or
        // setupListeners touches it, or Kotlin throws UninitializedPropertyAccessException.
        initViews()
        setupToolbar()
        loadSettings()
        setupListeners()
    }

    private fun initViews() {
        designsRecycler = findViewById(R.id.designsRecycler)
        switchPttVibration = findViewById(R.id.switchPttVibration)
        switchPttSound = findViewById(R.id.switchPttSound)
        switchAutoConnect = findViewById(R.id.switchAutoConnect)
        switchKeepScreenOn = findViewById(R.id.switchKeepScreenOn)
        switchNoiseSuppression = findViewById(R.id.switchNoiseSuppression)
        switchEchoCancellation = findViewById(R.id.switchEchoCancellation)
        switchAutoGain = findViewById(R.id.switchAutoGain)
        switchBluetoothPriority = findViewById(R.id.switchBluetoothPriority)
        switchListenAllChannels = findViewById(R.id.switchListenAllChannels)
        switchAutoRefreshChannels = findViewById(R.id.switchAutoRefreshChannels)
        switchNotifications = findViewById(R.id.switchNotifications)
        switchChannelActivityPush = findViewById(R.id.switchChannelActivityPush)
        switchPrivateChannelPush = findViewById(R.id.switchPrivateChannelPush)
        btnAudioQuality = findViewById(R.id.btnAudioQuality)
        btnAudioRoute = findViewById(R.id.btnAudioRoute)
        btnPttMode = findViewById(R.id.btnPttMode)
        etUserName = findViewById(R.id.etUserName)
        btnSaveName = findViewById(R.id.btnSaveName)
        btnLogout = findViewById(R.id.btnLogout)
    }

    private fun setupToolbar() {
        findViewById<MaterialToolbar>(R.id.toolbar)
            .setNavigationOnClickListener { finish() }
    }

    /**
     * Each value comes from a companion getter, so a key that was never written shows that
     * getter's default (true for every switch here) rather than the switch's layout state.
     */
    private fun loadSettings() {
        loading = true
        switchPttVibration.isChecked = isPttVibrationEnabled(this)
        switchPttSound.isChecked = isPttSoundEnabled(this)
        switchAutoConnect.isChecked = isAutoConnectEnabled(this)
        switchKeepScreenOn.isChecked = isKeepScreenOnEnabled(this)
        switchNoiseSuppression.isChecked = isNoiseSuppressionEnabled(this)
        switchEchoCancellation.isChecked = isEchoCancellationEnabled(this)
        switchAutoGain.isChecked = isAutoGainEnabled(this)
        switchBluetoothPriority.isChecked = isBluetoothPriorityEnabled(this)
        switchListenAllChannels.isChecked = isListenAllChannelsEnabled(this)
        switchAutoRefreshChannels.isChecked = isAutoRefreshChannelsEnabled(this)
        switchNotifications.isChecked = areNotificationsEnabled(this)
        switchChannelActivityPush.isChecked = isChannelActivityPushEnabled(this)
        switchPrivateChannelPush.isChecked = isPrivateChannelPushEnabled(this)
        etUserName.setText(PreferencesManager.getUserName(this))
        // The button captions are derived from the stored strings, so they are set here along with
        // the switches.
        refreshChoiceButtons()
        loading = false
    }

    private fun setupListeners() {
        loadDesignPreviews()
        bindSwitch(switchPttVibration, KEY_PTT_VIBRATION)
        bindSwitch(switchPttSound, KEY_PTT_SOUND)
        bindSwitch(switchAutoConnect, KEY_AUTO_CONNECT)
        bindSwitch(switchKeepScreenOn, KEY_KEEP_SCREEN_ON)
        bindSwitch(switchNoiseSuppression, KEY_NOISE_SUPPRESSION)
        bindSwitch(switchEchoCancellation, KEY_ECHO_CANCELLATION)
        bindSwitch(switchAutoGain, KEY_AUTO_GAIN)
        bindSwitch(switchBluetoothPriority, KEY_BLUETOOTH_PRIORITY)
        bindSwitch(switchListenAllChannels, KEY_LISTEN_ALL_CHANNELS)
        bindSwitch(switchAutoRefreshChannels, KEY_AUTO_REFRESH_CHANNELS)
        bindSwitch(switchNotifications, KEY_NOTIFICATIONS_ENABLED)
        bindSwitch(switchChannelActivityPush, KEY_CHANNEL_ACTIVITY_PUSH)
        bindSwitch(switchPrivateChannelPush, KEY_PRIVATE_CHANNEL_PUSH)

        // The values and labels arrays are parallel: the dialog's clicked index picks both the
        // caption shown and the string stored, so they must keep the same length and order.
        btnAudioQuality.setOnClickListener {
            chooseValue(
                KEY_AUDIO_QUALITY,
                arrayOf("economy", "balanced", "high"),
                intArrayOf(
                    R.string.settings_audio_quality_economy,
                    R.string.settings_audio_quality_balanced,
                    R.string.settings_audio_quality_high,
                )
            )
        }
        btnAudioRoute.setOnClickListener {
            chooseValue(
                KEY_DEFAULT_AUDIO_ROUTE,
                arrayOf("system", "speaker", "earpiece", "bluetooth"),
                intArrayOf(
                    R.string.settings_audio_route_system,
                    R.string.settings_audio_route_speaker,
                    R.string.settings_audio_route_earpiece,
                    R.string.settings_audio_route_bluetooth,
                )
            )
        }
        btnPttMode.setOnClickListener {
            chooseValue(
                KEY_PTT_MODE,
                arrayOf("hold", "toggle"),
                intArrayOf(R.string.settings_ptt_mode_hold, R.string.settings_ptt_mode_toggle)
            )
        }
        // Input is trimmed, and a blank name does nothing: no request is sent and no message is
        // shown.
        btnSaveName.setOnClickListener {
            val name = etUserName.text.toString().trim()
            if (name.isNotEmpty()) updateNameOnServer(name)
        }
        btnLogout.setOnClickListener { confirmLogout() }
    }

    /**
     * The switch's new state is written under the given key with no further validation, so any key
     * passed here becomes a Boolean entry in the settings file.
     */
    private fun bindSwitch(view: MaterialSwitch, key: String) {
        view.setOnCheckedChangeListener { _, checked ->
            if (!loading) prefs.edit { putBoolean(key, checked) }
        }
    }

    /**
     * If the stored string is missing from values, indexOf returns -1 and coerceAtLeast turns it
     * into 0. For example, a stored "ultra" for audio quality preselects "economy" in the dialog.
     */
    private fun chooseValue(key: String, values: Array<String>, labels: IntArray) {
        val current = prefs.getString(key, defaultString(key))
        val currentIndex = values.indexOf(current ?: "").coerceAtLeast(0)
        MaterialAlertDialogBuilder(this)
            .setSingleChoiceItems(labels.map { getString(it) }.toTypedArray(), currentIndex) { dialog, which ->
                prefs.edit { putString(key, values[which]) }
                // The captions are rebuilt from preferences after the write, so the button shows
                // the new choice as soon as the dialog closes.
                refreshChoiceButtons()
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Each caption wraps a label in a format string, and each label is chosen from the value the
     * companion getter reads back.
     */
    private fun refreshChoiceButtons() {
        btnAudioQuality.text = getString(R.string.settings_audio_quality, audioQualityLabel(getAudioQuality(this)))
        btnAudioRoute.text = getString(R.string.settings_audio_route, audioRouteLabel(getDefaultAudioRoute(this)))
        btnPttMode.text = getString(R.string.settings_ptt_mode, pttModeLabel(getPttMode(this)))
    }

    /**
     * Any value other than "economy" or "high" gets the balanced label. This matches the default
     * that getAudioQuality returns when the key is missing.
     */
    private fun audioQualityLabel(value: String): String = getString(
        when (value) {
            "economy" -> R.string.settings_audio_quality_economy
            "high" -> R.string.settings_audio_quality_high
            else -> R.string.settings_audio_quality_balanced
        }
    )

    /**
     * Unknown route strings get the system label, the same value getDefaultAudioRoute uses as its
     * default.
     */
    private fun audioRouteLabel(value: String): String = getString(
        when (value) {
            "speaker" -> R.string.settings_audio_route_speaker
            "earpiece" -> R.string.settings_audio_route_earpiece
            "bluetooth" -> R.string.settings_audio_route_bluetooth
            else -> R.string.settings_audio_route_system
        }
    )

    /**
     * Only "toggle" is treated specially; every other string, including unknown ones, is shown as
     * hold.
     */
    private fun pttModeLabel(value: String): String = getString(
        if (value == "toggle") R.string.settings_ptt_mode_toggle else R.string.settings_ptt_mode_hold
    )

    /**
     * The adapter gets every layout index and the one currently selected. Its click callback
     * stores the chosen index under radio_layout, where getSelectedLayout will read it.
     */
    private fun loadDesignPreviews() {
        val selected = getSelectedLayout(this)
        val adapter = DesignPreviewAdapter(
            getAvailableLayoutIndices(this),
            selected,
            { index ->
                prefs.edit { putInt(KEY_RADIO_LAYOUT, index) }
                Toast.makeText(this, R.string.settings_layout_changed, Toast.LENGTH_SHORT).show()
            },
        )
        designsRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        designsRecycler.adapter = adapter
        // The scroll is posted so it runs after the RecyclerView has had a layout pass. The
        // itemCount check and the clamp stop it from scrolling to a position that does not exist.
        designsRecycler.post {
            if (adapter.itemCount > 0) designsRecycler.scrollToPosition(selected.coerceIn(0, adapter.itemCount - 1))
        }
    }

    /**
     * The button is disabled for the whole request, and every path that finishes re-enables it, so
     * repeated taps cannot start overlapping requests.
     */
    private fun updateNameOnServer(name: String) {
        val userId = PreferencesManager.getUserId(this)
        val token = PreferencesManager.getToken(this)
        btnSaveName.isEnabled = false
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = VoxApiService.updateUserName(userId, token, name)
                // Views and Toasts must be touched on the main thread, so the response is handled
                // inside a switch to Dispatchers.Main.
                withContext(Dispatchers.Main) {
                    btnSaveName.isEnabled = true
                    // An unsuccessful response or an empty body only re-enables the button; the
                    // user sees no message for it.
                    if (response.isSuccessful && response.body != null) {
                        val json = JSONObject(response.body)
                        // The server reports success inside the JSON as an "error" field equal to
                        // 200. optInt returns 0 when the field is missing, so such a reply shows
                        // the API error message with 0.
                        if (json.optInt("error") == 200) {
                            PreferencesManager.setUserName(this@SettingsActivity, name)
                            Toast.makeText(this@SettingsActivity, R.string.name_updated, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@SettingsActivity, getString(R.string.api_error, json.optInt("error")), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the network call, or from JSONObject failing to parse the
                // body inside withContext, ends up here and is shown as a network error.
                withContext(Dispatchers.Main) {
                    btnSaveName.isEnabled = true
                    Toast.makeText(this@SettingsActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The negative button has a null listener, so cancelling only dismisses the dialog.
     */
    private fun confirmLogout() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings_logout)
            .setMessage(R.string.settings_logout_confirm)
            .setPositiveButton(R.string.settings_logout) { _, _ -> logout() }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    /**
     * The voice service is stopped before the stored session is cleared. NEW_TASK combined with
     * CLEAR_TASK removes the existing back stack, so pressing Back from the auth screen cannot
     * return to this activity.
     */
    private fun logout() {
        stopService(Intent(this, VoxService::class.java))
        PreferencesManager.logout(this)
        val intent = Intent(this, AuthActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Holds the storage keys, their defaults and static accessors that work with any Context, so
     * other screens and services can read the settings without this activity.
     */
    companion object {
        private const val SETTINGS_PREFS = "vox_settings"
        private const val KEY_RADIO_LAYOUT = "radio_layout"
        /**
         * Index of the default radio layout, used when no valid layout index is stored.
         */
        private const val LAYOUT_MODEL0 = 0

        private const val KEY_PTT_VIBRATION = "ptt_vibration"
        private const val KEY_PTT_SOUND = "ptt_sound"
        private const val KEY_AUTO_CONNECT = "auto_connect"
        private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
        private const val KEY_AUDIO_QUALITY = "audio_quality"
        private const val KEY_NOISE_SUPPRESSION = "noise_suppression"
        private const val KEY_ECHO_CANCELLATION = "echo_cancellation"
        private const val KEY_AUTO_GAIN = "auto_gain_control"
        private const val KEY_HIGH_PASS_FILTER = "high_pass_filter"
        private const val KEY_PACKET_LOSS_PROTECTION = "packet_loss_protection"
        private const val KEY_DEFAULT_AUDIO_ROUTE = "default_audio_route"
        private const val KEY_BLUETOOTH_PRIORITY = "bluetooth_priority"
        private const val KEY_PTT_MODE = "ptt_mode"
        private const val KEY_LISTEN_ALL_CHANNELS = "listen_all_channels"
        private const val KEY_AUTO_REFRESH_CHANNELS = "auto_refresh_channels"
        private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
        private const val KEY_CHANNEL_ACTIVITY_PUSH = "channel_activity_push"
        private const val KEY_PRIVATE_CHANNEL_PUSH = "private_channel_push"
        private const val KEY_CHANNEL_PRIORITIES = "channel_priorities"

        /**
         * A stored layout index is a position in this list, so the valid range is 0 to 4.
         */
        private val CHANNEL_LAYOUTS = listOf(
            R.layout.activity_channel_0,
            R.layout.activity_channel_1,
            R.layout.activity_channel_2,
            R.layout.activity_channel_3,
            R.layout.activity_channel_4,
        )

        private fun prefs(context: Context) =
            context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)

        /**
         * Reading through the all map with a safe cast means a key stored with a non-Boolean type
         * falls back to the default. getBoolean would throw a ClassCastException in that case.
         */
        private fun bool(context: Context, key: String, default: Boolean): Boolean =
            prefs(context).all[key] as? Boolean ?: default

        /**
         * Keys without a declared default get an empty string, which chooseValue then fails to
         * find and maps to index 0.
         */
        private fun defaultString(key: String): String = when (key) {
            KEY_AUDIO_QUALITY -> "balanced"
            KEY_DEFAULT_AUDIO_ROUTE -> "system"
            KEY_PTT_MODE -> "hold"
            else -> ""
        }

        /**
         * The stored value is clamped into the list's range. For example, 7 becomes 4, -2 becomes
         * 0, and a value stored with a non-Int type falls back to LAYOUT_MODEL0.
         */
        fun getSelectedLayout(context: Context): Int =
            (prefs(context).all[KEY_RADIO_LAYOUT] as? Int ?: LAYOUT_MODEL0)
                .coerceIn(CHANNEL_LAYOUTS.indices)

        /**
         * An index outside the list yields the first layout instead of throwing.
         */
        fun getChannelLayoutRes(index: Int): Int =
            CHANNEL_LAYOUTS.getOrElse(index) { R.layout.activity_channel_0 }

        /**
         * The context is not used; the result is always 0 through 4, one index per entry in
         * CHANNEL_LAYOUTS.
         */
        fun getAvailableLayoutIndices(context: Context): List<Int> = CHANNEL_LAYOUTS.indices.toList()

        fun isPttVibrationEnabled(context: Context): Boolean = bool(context, KEY_PTT_VIBRATION, true)
        fun isPttSoundEnabled(context: Context): Boolean = bool(context, KEY_PTT_SOUND, true)
        fun isAutoConnectEnabled(context: Context): Boolean = bool(context, KEY_AUTO_CONNECT, true)
        fun isKeepScreenOnEnabled(context: Context): Boolean = bool(context, KEY_KEEP_SCREEN_ON, true)
        /**
         * The elvis operator covers a stored null, so callers always get a non-null string.
         */
        fun getAudioQuality(context: Context): String = prefs(context).getString(KEY_AUDIO_QUALITY, "balanced") ?: "balanced"
        fun isNoiseSuppressionEnabled(context: Context): Boolean = bool(context, KEY_NOISE_SUPPRESSION, true)
        fun isEchoCancellationEnabled(context: Context): Boolean = bool(context, KEY_ECHO_CANCELLATION, true)
        fun isAutoGainEnabled(context: Context): Boolean = bool(context, KEY_AUTO_GAIN, true)
        fun isHighPassFilterEnabled(context: Context): Boolean = bool(context, KEY_HIGH_PASS_FILTER, true)
        fun isPacketLossProtectionEnabled(context: Context): Boolean = bool(context, KEY_PACKET_LOSS_PROTECTION, true)
        fun getDefaultAudioRoute(context: Context): String = prefs(context).getString(KEY_DEFAULT_AUDIO_ROUTE, "system") ?: "system"
        fun isBluetoothPriorityEnabled(context: Context): Boolean = bool(context, KEY_BLUETOOTH_PRIORITY, true)
        fun getPttMode(context: Context): String = prefs(context).getString(KEY_PTT_MODE, "hold") ?: "hold"
        fun isListenAllChannelsEnabled(context: Context): Boolean = bool(context, KEY_LISTEN_ALL_CHANNELS, true)
        fun isAutoRefreshChannelsEnabled(context: Context): Boolean = bool(context, KEY_AUTO_REFRESH_CHANNELS, true)
        fun areNotificationsEnabled(context: Context): Boolean = bool(context, KEY_NOTIFICATIONS_ENABLED, true)
        fun isChannelActivityPushEnabled(context: Context): Boolean = bool(context, KEY_CHANNEL_ACTIVITY_PUSH, true)
        fun isPrivateChannelPushEnabled(context: Context): Boolean = bool(context, KEY_PRIVATE_CHANNEL_PUSH, true)

        /**
         * Priorities are kept as one JSON object that maps a channel id to an integer. A missing
         * id, a missing key or an unparsable string all give 0.
         */
        fun getChannelPriority(context: Context, channelId: String): Int {
            val raw = prefs(context).getString(KEY_CHANNEL_PRIORITIES, "{}").orEmpty()
            return runCatching { JSONObject(raw).optInt(channelId, 0) }.getOrDefault(0)
        }

        /**
         * A malformed stored string is replaced by an empty object, so in that case every earlier
         * entry is lost on this write. Values are clamped, so for example 25 is stored as 10 and
         * -40 as -10.
         */
        fun setChannelPriority(context: Context, channelId: String, priority: Int) {
            val raw = prefs(context).getString(KEY_CHANNEL_PRIORITIES, "{}").orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            // A priority of 0 is the default, so the entry is dropped instead of stored
            if (priority == 0) json.remove(channelId) else json.put(channelId, priority.coerceIn(-10, 10))
            prefs(context).edit { putString(KEY_CHANNEL_PRIORITIES, json.toString()) }
        }
    }
}
