// Stand-in for a LiveKit room (see io/livekit/android/LiveKit.kt): connecting with a url and token
// moves it to CONNECTED and emits Connected; no media flows.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.MutableSharedFlow

class Room(val options: RoomOptions) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    // Replays the last event, so a collector that starts after connect still sees Connected.
    private val flow = MutableSharedFlow<RoomEvent>(replay = 1, extraBufferCapacity = 8)
    val events = EventListenable<RoomEvent>(flow)

    @Volatile
    var state = State.DISCONNECTED
        private set
    val localParticipant = LocalParticipant()
    val remoteParticipants: Map<String, RemoteParticipant> = emptyMap()

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        if (url.isBlank() || token.isBlank()) {
            state = State.DISCONNECTED
            flow.emit(RoomEvent.FailedToConnect(IllegalArgumentException("url and token are required")))
            return
        }
        state = State.CONNECTING
        state = State.CONNECTED
        flow.emit(RoomEvent.Connected)
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        localParticipant.microphoneEnabled = false
        flow.tryEmit(RoomEvent.Disconnected)
    }
}
