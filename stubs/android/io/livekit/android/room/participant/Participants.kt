// Stand-in for LiveKit's participants (see io/livekit/android/LiveKit.kt).
package io.livekit.android.room.participant

import io.livekit.android.room.track.TrackPublication

data class AudioTrackPublishDefaults(
    val audioBitrate: Int? = null,
    val dtx: Boolean = true,
    val red: Boolean = true,
)

class LocalParticipant {
    @Volatile
    internal var microphoneEnabled = false

    fun isMicrophoneEnabled(): Boolean = microphoneEnabled

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        // Only sets the flag; LiveKit also captures and publishes audio.
        microphoneEnabled = enabled
        return true
    }
}

class RemoteParticipant(val trackPublications: Map<String, TrackPublication>)
