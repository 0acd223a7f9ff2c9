// Stand-in for LiveKit's tracks (see io/livekit/android/LiveKit.kt).
package io.livekit.android.room.track

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
)

abstract class Track(val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }
}

class RemoteAudioTrack : Track(Kind.AUDIO) {
    @Volatile
    private var level = 1.0

    fun getVolume(): Double = level

    fun setVolume(volume: Double) {
        // Only stores the value; LiveKit applies it to playback.
        level = volume
    }
}

class TrackPublication(val track: Track?)
