/*
 * Keeps one ticket-authenticated WebSocket to a voice server. connect fetches a one-time ticket
 * from VoxApiService, opens an OkHttp socket with it, and the listener updates the shared
 * connection flags and passes parsed JSON to the caller. Failures, closes and latency timeouts all
 * lead to scheduleReconnect, which retries with doubling delays until disconnect, an
 * authentication failure or a missing session stops it. While connected, a coroutine loop sends
 * timed pings and reports round-trip times through onLatencyChanged. disconnect sets the manual
 * flag, closes the socket and cancels the coroutine scope.
 */
package com.mitetro.vox.network

import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The callbacks run on OkHttp listener threads or Dispatchers.IO threads, and
 * stopLatencyMonitoring also runs onLatencyChanged on the thread that calls disconnect, so UI work
 * must switch threads itself.
 */
class VoxWebSocketService(
    private val userId: String,
    private val token: String,
    private val onMessage: (JsonObject) -> Unit,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
    private val onAuthenticationRequired: () -> Unit,
    private val onLatencyChanged: (Long?) -> Unit
) {

    companion object {
        private const val LOG_TAG = "VoxWS"
        private const val RECONNECT_DELAY_MS = 2000L
        /**
         * Retry delays go 2000, 4000, 8000, 16000 ms, and from the fifth attempt on they are
         * capped at 30000 ms.
         */
        private const val MAX_RECONNECT_DELAY_MS = 30_000L
        private const val LATENCY_PING_INTERVAL_MS = 5000L
        /**
         * With a ping every 5000 ms, about three pings can be outstanding before the oldest one
         * reaches this timeout.
         */
        private const val LATENCY_TIMEOUT_MS = 15_000L
    }

    /**
     * This is set when newWebSocket returns and again in onOpen, because onOpen may run first.
     */
    private var webSocket: WebSocket? = null
    /**
     * Counts the sockets opened; only the newest one's callbacks change state.
     */
    @Volatile
    private var socketGeneration = 0
    /**
     * OkHttp sends its own protocol-level pings every 30 s, separate from the JSON pings below,
     * and fails the socket through onFailure if one goes unanswered.
     */
    private val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))  // Forzar HTTP/1.1 para WebSocket
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reconnectJob: Job? = null
    private var latencyJob: Job? = null
    /**
     * This maps each ping id to its elapsedRealtime send time. It is written by the ping loop and
     * read by listener callbacks on other threads.
     */
    private val pendingPings = ConcurrentHashMap<String, Long>()

    @Volatile
    private var connected = false

    @Volatile
    private var isConnecting = false
    /**
     * It is set by disconnect and by an authentication failure, and cleared only by connect. Every
     * callback and reconnect path checks it.
     */
    private var isManualDisconnect = false
    private var reconnectAttempts = 0
    private var serverUrl = ""

    /**
     * Synchronized guards only the check and set of isConnecting. The ticket fetch and the socket
     * opening run later in the launched coroutine.
     */
    @Synchronized
    fun connect(serverUrl: String) {
        if (connected || isConnecting) {
            Log.d(LOG_TAG, "Already connected or connecting, skipping")
            return
        }
        this.serverUrl = serverUrl
        isManualDisconnect = false
        isConnecting = true
        // A direct connect call replaces any reconnect that is already waiting.
        reconnectJob?.cancel()
        reconnectJob = null

        scope.launch {
            val ticketResult = VoxApiService.issueWebSocketTicket(token)
            when (ticketResult) {
                VoxApiService.WebSocketTicketResult.AuthenticationRequired -> {
                    isConnecting = false
                    // Setting the manual flag makes scheduleReconnect return at once, so only a
                    // new connect call can start the connection again.
                    isManualDisconnect = true
                    Log.w(LOG_TAG, "Authentication expired; WebSocket reconnect loop stopped")
                    onDisconnected()
                    onAuthenticationRequired()
                    return@launch
                }
                is VoxApiService.WebSocketTicketResult.TemporaryFailure -> {
                    // isConnecting must be cleared before scheduleReconnect, which does nothing
                    // while it is true.
                    isConnecting = false
                    Log.w(
                        LOG_TAG,
                        "Unable to obtain ticket: HTTP ${ticketResult.httpCode}, ${ticketResult.message.orEmpty()}"
                    )
                    onDisconnected()
                    scheduleReconnect()
                    return@launch
                }
                is VoxApiService.WebSocketTicketResult.Success -> Unit
            }

            val ticket = ticketResult.ticket
            // The ticket is URL-encoded so that characters such as + or / stay intact in the
            // query.
            val encodedTicket = URLEncoder.encode(ticket, "UTF-8")
            val hasQuery = serverUrl.contains("?")
            val connectedUrl = serverUrl + (if (hasQuery) "&ticket=" else "?ticket=") + encodedTicket
            Log.d(LOG_TAG, "Connecting with one-time ticket")

            val request = Request.Builder()
                .url(connectedUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36")
                .addHeader("Origin", "https://ws.app.example")
                .addHeader("Accept-Language", "en-US,en;q=0.9")
                .build()

            // Callbacks may run before newWebSocket returns and the socket is stored, so the
            // current socket is told by its generation, not by the webSocket field.
            val generation = ++socketGeneration
            val socketRef = client.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    // Only the newest socket may change state; a socket that opens after being
                    // replaced, or after disconnect, is closed at once.
                    if (generation != socketGeneration || isManualDisconnect) {
                        ws.close(1000, "Superseded connection")
                        return
                    }
                    // Storing the socket here makes sendMessage work at once, even when onOpen
                    // runs before the assignment after newWebSocket.
                    webSocket = ws

                    reconnectAttempts = 0
                    connected = true
                    isConnecting = false
                    sendPing()
                    startLatencyMonitoring()
                    Log.d(LOG_TAG, "✅ Connected")
                    onConnected()
                }

                override fun onMessage(ws: WebSocket, text: String) {
                    Log.d(LOG_TAG, "📩 $text")
                    try {
                        // Any exception from parsing, including text that is not a JSON object, or
                        // from the caller's handlers is logged and dropped, and the socket stays
                        // open.
                        val json = Gson().fromJson(text, JsonObject::class.java)

                        // Pongs are matched first and still reach onMessage afterwards.
                        handleLatencyPong(json)
                        onMessage(json)
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "Parse error", e)
                    }
                }

                override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                    // This answers the server's close frame to finish the close handshake, after
                    // which onClosed runs.
                    ws.close(1000, null)
                }

                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    if (generation != socketGeneration || isManualDisconnect) return

                    connected = false
                    isConnecting = false
                    stopLatencyMonitoring()
                    // A response exists only when the server sent an HTTP reply, for example a
                    // rejected upgrade.
                    val codeStr = if (response != null) " (Code: ${response.code}, Message: ${response.message})" else ""
                    Log.e(LOG_TAG, "❌ Error$codeStr", t)
                    onDisconnected()
                    scheduleReconnect()
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    if (generation != socketGeneration || isManualDisconnect) return

                    connected = false
                    isConnecting = false
                    stopLatencyMonitoring()
                    onDisconnected()
                    scheduleReconnect()
                }
            })

            webSocket = socketRef
        }
    }

    private fun scheduleReconnect() {
        // A missing session stops the retries, as do manual disconnect and a connection that is
        // live or still being set up.
        if (isManualDisconnect || isConnecting || connected || !VoxApiService.isSessionAvailable()) return
        // At most one reconnect waits at a time.
        if (reconnectJob?.isActive == true) return

        val currentAttempt = reconnectAttempts
        reconnectAttempts = currentAttempt + 1
        // Computed in floating point so that long outages cannot overflow the delay
        val delayMs = (RECONNECT_DELAY_MS * 2.0.pow(currentAttempt)).toLong()
            .coerceAtMost(MAX_RECONNECT_DELAY_MS)
        Log.d(LOG_TAG, "🔄 Reconnecting in ${delayMs}ms (attempt $reconnectAttempts)")
        reconnectJob = scope.launch {
            delay(delayMs)
            // The state is checked again because disconnect or another connect may have run during
            // the delay.
            if (!isManualDisconnect && !connected && !isConnecting) {
                connect(serverUrl)
            }
        }
    }

    private fun startLatencyMonitoring() {
        latencyJob?.cancel()
        pendingPings.clear()

        latencyJob = scope.launch {
            // The loop ends once a failure, close, timeout or disconnect clears connected or sets
            // the manual flag.
            while (connected && !isManualDisconnect) {
                val now = SystemClock.elapsedRealtime()
                // A ping sent at time t counts as lost at any check at or after t + 15000 ms.
                val timedOutPings = pendingPings.entries
                    .filter { now - it.value >= LATENCY_TIMEOUT_MS }
                    .map { it.key }

                if (timedOutPings.isNotEmpty()) {
                    Log.w(
                        LOG_TAG,
                        "⏰ Latency timeout for IDs: $timedOutPings. Forcing reconnect..."
                    )
                    timedOutPings.forEach { pendingPings.remove(it) }
                    onLatencyChanged(null)
                    // cancel drops the connection at once, without a close handshake. The
                    // socket is retired first, so its failure callback neither reports the
                    // disconnect again nor reconnects; both happen here.
                    socketGeneration++
                    webSocket?.cancel()
                    connected = false
                    onDisconnected()
                    scheduleReconnect()
                    break
                }

                sendPing()

                delay(LATENCY_PING_INTERVAL_MS)
            }
        }
    }

    private fun sendPing() {
        val now = SystemClock.elapsedRealtime()
        // The id combines userId with the send time, so a pong can be matched to its ping.
        val id = "client_${userId}_$now"
        pendingPings[id] = now
        sendMessage(
            "ping",
            mapOf("id" to id)
        )
    }

    private fun handleLatencyPong(json: JsonObject) {
        // Messages with a missing, null or non-pong type are left to the caller.
        if (json.get("type")?.takeUnless { it.isJsonNull }?.asString != "pong") return

        val id = json.get("id")?.takeUnless { it.isJsonNull }?.asString ?: return
        // Ids that are unknown, already answered or already timed out are ignored.
        val sentAt = pendingPings.remove(id) ?: return
        val latencyMs = SystemClock.elapsedRealtime() - sentAt
        // The latency is clamped at zero so that a negative value is never reported.
        onLatencyChanged(latencyMs.coerceAtLeast(0L))
    }

    private fun stopLatencyMonitoring() {
        latencyJob?.cancel()
        latencyJob = null
        pendingPings.clear()
        // null tells the caller that there is no current latency reading.
        onLatencyChanged(null)
    }

    fun sendMessage(type: String, data: Map<String, Any> = emptyMap()) {
        val msg = data.toMutableMap()
        // The "type" key is set after the data is copied, so it overrides any "type" entry in
        // data.
        msg["type"] = type
        val json = Gson().toJson(msg)
        Log.d(LOG_TAG, "📤 $json")
        // Without a stored socket the message is dropped, and the Boolean returned by send is not
        // checked.
        webSocket?.send(json)
    }

    fun sendPong(id: String) {
        sendMessage("pong", mapOf("id" to id))
    }

    fun joinChannel(channelId: String) {
        sendMessage("join_channel", mapOf("channel_id" to channelId))
    }

    fun leaveChannel(channelId: String) {
        sendMessage("leave_channel", mapOf("channel_id" to channelId))
    }

    fun getLiveKitToken(channelId: String) {
        sendMessage("get_livekit_token", mapOf("channel_id" to channelId))
    }

    fun requestPTT(channelId: String) {
        sendMessage("ptt_request", mapOf("channel_id" to channelId))
    }

    fun releasePTT(channelId: String) {
        sendMessage("ptt_release", mapOf("channel_id" to channelId))
    }

    fun syncState(channelId: String) {
        sendMessage("sync_state", mapOf("channel_id" to channelId))
    }

    fun disconnect() {
        // The flag is set first so that callbacks triggered by the close below see it and return
        // without reconnecting.
        isManualDisconnect = true
        connected = false
        isConnecting = false
        reconnectJob?.cancel()
        reconnectJob = null
        stopLatencyMonitoring()
        webSocket?.close(1000, "Disconnect")
        webSocket = null
        // Cancelling the scope also ends any ticket request or reconnect coroutine that is still
        // running.
        scope.cancel()
    }

    /**
     * This is true only from onOpen of the current socket until a failure, close, timeout or
     * disconnect.
     */
    val isConnected: Boolean get() = connected
}
