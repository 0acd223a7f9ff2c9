// Stand-in for LiveKit's Android SDK (io.livekit.android), whose WebRTC native libraries and media
// server can't run here. Only the members LiveKitManager calls; rooms keep the state set on them.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
)

class ConnectOptions

object LiveKit {
    fun create(context: Context, options: RoomOptions = RoomOptions()): Room = Room(options)
}
