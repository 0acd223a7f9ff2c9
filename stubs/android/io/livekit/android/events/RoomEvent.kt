// Stand-in for LiveKit's room events (see io/livekit/android/LiveKit.kt).
package io.livekit.android.events

import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.SharedFlow

/**
 * Unlike LiveKit's own events, these carry no room.
 */
sealed class RoomEvent {
    object Connected : RoomEvent()
    object Disconnected : RoomEvent()
    class TrackSubscribed(val track: Track) : RoomEvent()
    class FailedToConnect(val error: Throwable) : RoomEvent()
}

class EventListenable<T>(val events: SharedFlow<T>)
