/*
 * Wraps a LiveKit Room for an audio-only voice session. connect builds room options from
 * SettingsActivity values, creates the room, collects its events on a background scope and then
 * starts the connection. On the Connected event it registers a device callback, schedules a
 * debounced audio setup (focus, communication mode, output device), applies the playback volume,
 * calls onConnected and applies any pending microphone request. Device changes re-run that setup
 * while connected, and the chosen route reaches onAudioRouteChanged only when it differs.
 * disconnect cancels the event and connect coroutines, then tears the room down on a separate IO
 * scope, optionally restoring normal audio state.
 */
package com.mitetro.vox.rtc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mitetro.vox.SettingsActivity
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Manages LiveKit WebRTC connection for audio.
 * Handles room lifecycle, microphone state, and audio routing.
 */
class LiveKitManager(
    private val context: Context,
    private val onAudioRouteChanged: (AudioRoute) -> Unit = {}
) {

    // NORMAL_VOLUME and MUTED_VOLUME are the two values passed to RemoteAudioTrack.setVolume;
    // playback is either full or silent, never in between.
    companion object {
        private const val TAG = "LiveKit"
        private const val NORMAL_VOLUME = 1.0
        private const val MUTED_VOLUME = 0.0
    }

    // Routes reported to the UI; SPK is also the starting value and the result when no output
    // device can be found.
    enum class AudioRoute {
        SPK,
        EARPIECE,
        BT,
        HEADSET,
        USB
    }

    // Set to null before an old room is disconnected, so every other method sees no room during
    // teardown.
    @Volatile
    private var room: Room? = null
    @Volatile
    private var isMicEnabled = false
    // Last state requested through enableMicrophone, kept even while not connected so it can be
    // applied once Connected arrives; disconnect clears it.
    @Volatile
    private var pendingMicEnabled = false
    // Children of scope are cancelled by disconnect, which stops event collection, an in-flight
    // connect and any queued mic, volume or audio setup work.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // cleanupScope is never cancelled, so room disconnects and audio resets launched here finish
    // even after disconnect has cancelled scope.
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var audioDeviceCallbackRegistered = false
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Volatile
    private var currentAudioRoute: AudioRoute = AudioRoute.SPK
    @Volatile
    private var playbackEnabled = true
    /**
     * The focus held for voice, kept so that the reset can give it back.
     */
    @Volatile
    private var audioFocusRequest: AudioFocusRequest? = null
    // No-op listener used below Android O; the same instance must be passed to abandonAudioFocus
    // for the release to match the request.
    private val legacyFocusListener = AudioManager.OnAudioFocusChangeListener { }
    private var eventsJob: Job? = null

    // Any added or removed device re-runs the audio setup through refreshAudioRoute, which does
    // nothing unless the room is connected.
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            refreshAudioRoute()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            refreshAudioRoute()
        }
    }

    // Handler for deferred audio setup
    private val uiHandler = Handler(Looper.getMainLooper())
    // Posted on the main looper, but the work runs on IO; focus is requested before the mode
    // switch and device choice, and failures are only logged.
    private val audioSetupRunnable = Runnable {
        scope.launch(Dispatchers.IO) {
            try {
                requestAudioFocus()
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                selectPreferredAudioDevice()
            } catch (e: Exception) {
                Log.e(TAG, "Error setting audio mode", e)
            }
        }
    }

    /**
     * Connect to LiveKit room with the given credentials.
     */
    fun connect(url: String, token: String, onConnected: () -> Unit) {
        // A second call while connected or connecting returns early; any other state (for example
        // disconnected) detaches the stale room and disconnects it in the background before a new
        // room is created.
        val existingRoom = room
        if (existingRoom != null) {
            when (existingRoom.state) {
                Room.State.CONNECTED, Room.State.CONNECTING -> {
                    Log.d(TAG, "Already connected or connecting to SFU, skipping")
                    return
                }
                else -> {
                    room = null
                    eventsJob?.cancel()
                    cleanupScope.launch {
                        try {
                            existingRoom.disconnect()
                        } catch (e: Throwable) {
                            Log.w(TAG, "Failed to close stale room", e)
                        }
                    }
                }
            }
        }

        // Bitrate in bits per second: "economy" gives 20000, "high" gives 48000, and any other
        // value, including an unknown one, gives 32000.
        val audioQuality = SettingsActivity.getAudioQuality(context)
        val audioBitrate = when (audioQuality) {
            "economy" -> 20000
            "high" -> 48000
            else -> 32000
        }
        val audioPublishDefaults = AudioTrackPublishDefaults(
            audioBitrate = audioBitrate,
            dtx = true,
            red = SettingsActivity.isPacketLossProtectionEnabled(context)
        )
        val localAudioOptions = LocalAudioTrackOptions(
            SettingsActivity.isNoiseSuppressionEnabled(context),
            SettingsActivity.isEchoCancellationEnabled(context),
            SettingsActivity.isAutoGainEnabled(context),
            SettingsActivity.isHighPassFilterEnabled(context)
        )
        val roomOptions = RoomOptions(
            adaptiveStream = true,
            dynacast = true,
            audioTrackCaptureDefaults = localAudioOptions,
            audioTrackPublishDefaults = audioPublishDefaults
        )

        // Create room instance
        room = LiveKit.create(context, roomOptions)

        room?.let { lkRoom ->
            // Monitor room events
            eventsJob = scope.launch {
                lkRoom.events.events.collect { event ->
                    when (event) {
                        is RoomEvent.Connected -> {
                            registerAudioDeviceCallback()
                            setupAudioForVoice()
                            applyPlaybackVolume(lkRoom)
                            onConnected()
                            applyPendingMicrophone()
                        }
                        is RoomEvent.Disconnected -> {
                            Log.d(TAG, "Disconnected from SFU")
                        }
                        is RoomEvent.TrackSubscribed -> {
                            // applyPlaybackVolume only touches tracks present when it runs, so
                            // each newly subscribed audio track gets the current volume here; the
                            // setup call is debounced.
                            if (event.track.kind == Track.Kind.AUDIO) {
                                (event.track as? RemoteAudioTrack)?.setVolume(
                                    if (playbackEnabled) NORMAL_VOLUME else MUTED_VOLUME
                                )
                                setupAudioForVoice()
                            }
                        }
                        is RoomEvent.FailedToConnect -> {
                            Log.e(TAG, "Connection failed: ${event.error}")
                        }
                        else -> {}
                    }
                }
            }

            // Connect to room
            scope.launch {
                try {
                    // A failed connect is only logged; no retry happens and the room stays
                    // assigned, so a later connect call sees its non-connected state and replaces
                    // it.
                    lkRoom.connect(url, token, ConnectOptions())
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to connect to $url", e)
                }
            }
        }
    }

    // Debounce: each call cancels a not-yet-run setup, so Connected plus two TrackSubscribed
    // events within 30 ms produce a single setup 50 ms after the last one.
    private fun setupAudioForVoice() {
        try {
            // Remove any pending audio setup and schedule a new one
            uiHandler.removeCallbacks(audioSetupRunnable)
            uiHandler.postDelayed(audioSetupRunnable, 50) // 50ms delay
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling audio setup", e)
        }
    }

    // Requests transient voice focus and ignores the result. On any loss the mic is turned off and
    // isMicEnabled cleared, but pendingMicEnabled stays set, and regaining focus does not turn the
    // mic back on.
    private fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One request is reused until the reset abandons it.
            val focusRequest = audioFocusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener { focusChange ->
                    when (focusChange) {
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                        AudioManager.AUDIOFOCUS_LOSS -> {
                            scope.launch {
                                room?.localParticipant?.setMicrophoneEnabled(false)
                                isMicEnabled = false
                            }
                        }
                    }
                }
                .build()
                .also { audioFocusRequest = it }

            audioManager.requestAudioFocus(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                legacyFocusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
    }

    // Public entry that schedules the same setup as the Connected event, but only while the room
    // is connected.
    fun refreshAudioRoute() {
        room?.takeIf { it.state == Room.State.CONNECTED }?.let {
            setupAudioForVoice()
        }
    }

    fun getAudioRoute(): AudioRoute = currentAudioRoute

    // Order of choice: the route named in settings, then wired headset, USB, Bluetooth (only with
    // priority enabled), built-in speaker, earpiece. Example: setting "earpiece" with no earpiece
    // listed but wired headphones plugged in gives HEADSET.
    private fun selectPreferredAudioDevice() {
        // On Android S and later the list is the communication devices; older versions use every
        // output device.
        val availableDevices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            // Without BLUETOOTH_CONNECT, Bluetooth devices are left out.
            val hasBluetoothPermission = context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
            if (!hasBluetoothPermission) {
                devices.filter { !isBluetoothDevice(it) }
            } else devices
        } else {
            @Suppress("DEPRECATION")
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        }
        
        val explicitRoute = SettingsActivity.getDefaultAudioRoute(context)
        val selectedDevice = when (explicitRoute) {
            "speaker" -> availableDevices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            }
            "earpiece" -> availableDevices.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
            "bluetooth" -> availableDevices.firstOrNull { isBluetoothDevice(it) }
            else -> null
        }
        
        val smartFallback = selectedDevice
            ?: availableDevices.firstOrNull { isWiredHeadset(it) }
            ?: availableDevices.firstOrNull { isUsbDevice(it) }
            ?: (if (SettingsActivity.isBluetoothPriorityEnabled(context)) {
                availableDevices.firstOrNull { isBluetoothDevice(it) }
            } else null)
            ?: availableDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            ?: availableDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }

        val routeForUi = when {
            // With nothing found the UI is told SPK even though no device is set.
            smartFallback == null -> AudioRoute.SPK
            isBluetoothDevice(smartFallback) -> AudioRoute.BT
            isWiredHeadset(smartFallback) -> AudioRoute.HEADSET
            isUsbDevice(smartFallback) -> AudioRoute.USB
            smartFallback.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioRoute.EARPIECE
            else -> AudioRoute.SPK
        }

        // On S and later the device is set directly, and nothing changes when none was found;
        // older versions map the route onto speakerphone and SCO flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (smartFallback != null) {
                audioManager.setCommunicationDevice(smartFallback)
            }
        } else {
            applyLegacyAudioRoute(routeForUi)
        }

        setCurrentAudioRoute(routeForUi)
        Log.d(TAG, "Audio route: $routeForUi")
    }

    // BT starts SCO with the speaker off; every other route stops SCO and turns the speaker on
    // only for SPK, so earpiece, headset and USB depend on the system's default routing with the
    // speaker off.
    private fun applyLegacyAudioRoute(route: AudioRoute) {
        if (route == AudioRoute.BT) {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
        } else {
            audioManager.stopBluetoothSco()
            audioManager.isBluetoothScoOn = false
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = route == AudioRoute.SPK
        }
    }

    // Hearing aids count only from Android P and BLE headsets and speakers only from S, matching
    // the API levels those type constants need.
    private fun isBluetoothDevice(device: AudioDeviceInfo): Boolean {
        return device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && device.type == AudioDeviceInfo.TYPE_HEARING_AID) ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    device.type == AudioDeviceInfo.TYPE_BLE_SPEAKER))
    }

    private fun isWiredHeadset(device: AudioDeviceInfo): Boolean {
        return device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
    }

    private fun isUsbDevice(device: AudioDeviceInfo): Boolean {
        return device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            device.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY
    }

    // Fires only on an actual change; it is called from IO threads (setup and reset), not the main
    // thread.
    private fun setCurrentAudioRoute(route: AudioRoute) {
        if (currentAudioRoute == route) return
        currentAudioRoute = route
        onAudioRouteChanged(route)
    }

    // Synchronized so the Connected handler and disconnect cleanup cannot both pass the flag check
    // and register twice; callbacks arrive on the main looper.
    @Synchronized
    private fun registerAudioDeviceCallback() {
        if (audioDeviceCallbackRegistered) return
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, Handler(Looper.getMainLooper()))
        audioDeviceCallbackRegistered = true
    }

    @Synchronized
    private fun unregisterAudioDeviceCallback() {
        if (!audioDeviceCallbackRegistered) return
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        audioDeviceCallbackRegistered = false
    }

    // Runs the reset on cleanupScope, so it proceeds even if scope has been cancelled.
    fun resetAudioRouting() {
        cleanupScope.launch {
            resetAudioRoutingNow()
        }
    }

    // Returns the system to normal mode, releases focus and clears routing, then reports SPK; any
    // exception stops the remaining steps and is only logged.
    private fun resetAudioRoutingNow() {
        try {
            unregisterAudioDeviceCallback()
            audioManager.mode = AudioManager.MODE_NORMAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Clearing the stored request makes the next setup build a fresh one.
                audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
                audioFocusRequest = null
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(legacyFocusListener)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                // SCO started by Bluetooth routing is stopped with the rest of the routing.
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
            }
            setCurrentAudioRoute(AudioRoute.SPK)
        } catch (e: Exception) {
            Log.e(TAG, "Error resetting audio mode", e)
        }
    }

    /**
     * Enable or disable the microphone.
     */
    fun enableMicrophone(enabled: Boolean) {
        // Stored before the launch so a request made before Connected is still honoured by
        // applyPendingMicrophone.
        pendingMicEnabled = enabled

        scope.launch {
            room?.let { lkRoom ->
                if (lkRoom.state == Room.State.CONNECTED) {
                    lkRoom.localParticipant.setMicrophoneEnabled(enabled)
                    isMicEnabled = enabled
                }
            }
        }
    }

    // Only turns the mic on: a pending false does nothing here, which matches a new room's
    // unpublished microphone.
    private suspend fun applyPendingMicrophone() {
        if (pendingMicEnabled && room?.state == Room.State.CONNECTED) {
            room?.localParticipant?.setMicrophoneEnabled(true)
            isMicEnabled = true
        }
    }

    /**
     * Check if microphone is currently enabled.
     */
    fun isMicEnabled(): Boolean = isMicEnabled

    /**
     * Check if connected to the room.
     */
    fun isConnected(): Boolean = room?.state == Room.State.CONNECTED

    // The flag is also read by TrackSubscribed, so with no room only the flag changes and later
    // tracks still pick it up.
    fun setPlaybackEnabled(enabled: Boolean) {
        playbackEnabled = enabled
        val currentRoom = room ?: return
        scope.launch {
            applyPlaybackVolume(currentRoom)
        }
    }

    // Applies to every remote audio track already published by every remote participant.
    private fun applyPlaybackVolume(targetRoom: Room) {
        val volume = if (playbackEnabled) NORMAL_VOLUME else MUTED_VOLUME
        targetRoom.remoteParticipants.values.forEach { participant ->
            participant.trackPublications.values.forEach { publication ->
                val publicationTrack = publication.track
                if (publicationTrack is RemoteAudioTrack) {
                    publicationTrack.setVolume(volume)
                }
            }
        }
    }

    /**
     * Disconnect from the room and release resources.
     */
    fun disconnect(resetAudio: Boolean = true) {
        // Cleared so a later connect does not re-enable the microphone from an old request.
        pendingMicEnabled = false
        
        // Remove deferred audio setup
        uiHandler.removeCallbacks(audioSetupRunnable)
        
        val currentRoom = room
        room = null
        // Cancels only work on scope; cleanup launched below runs on cleanupScope and is not
        // affected.
        scope.coroutineContext.cancelChildren()

        // The device callback is removed even when resetAudio is false, so no further route
        // refreshes happen after disconnect.
        cleanupScope.launch {
            unregisterAudioDeviceCallback()
            if (currentRoom != null) {
                try {
                    currentRoom.disconnect()
                } catch (e: Throwable) {
                    Log.w(TAG, "Failed to disconnect room", e)
                }
            }
            if (resetAudio) {
                resetAudioRoutingNow()
            }
        }
    }
}
