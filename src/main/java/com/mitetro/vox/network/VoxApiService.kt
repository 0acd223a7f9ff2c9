/*
 * Wraps the app's HTTP API in one singleton. Each public method builds a JSON body with obj and
 * hands it to call. call checks the stored session, may refresh tokens, and sends the request
 * through execute. execute adds the common headers, runs the request blocking on the shared
 * OkHttpClient, and passes every response body through legacy, so the parsers here read the
 * unwrapped data object rather than the server envelope. Token renewal goes through refreshSession
 * under one lock and writes to PreferencesManager, which call and isSessionAvailable read back.
 * initialize must run first for any of the session logic to act.
 */
package com.mitetro.vox.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mitetro.vox.utils.PreferencesManager
import java.io.IOException
import java.net.URLEncoder
import java.util.TimeZone
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * VoxApiService — точка обмена с сервером.
 */
object VoxApiService {

    private val BASE: String get() = System.getProperty("vox.server")?.let { "$it/v1/" } ?: "https://api.vox.example/v1/"

    /**
     * One client is shared by all API calls and by fetchBitmap, so they share its connection pool.
     */
    private val client = OkHttpClient()
    private val json   = "application/json; charset=utf-8".toMediaType()
    /**
     * Stays null until initialize runs. While it is null, call skips the session pre-check,
     * refreshSession returns false, and isSessionAvailable reports no session.
     */
    @Volatile private var applicationContext: Context? = null
    /**
     * Serialises refreshSession, so parallel requests that hit 401 together trigger at most one
     * refresh round trip at a time.
     */
    private val refreshLock = Object()

    /**
     * code is 0 when the request never got an HTTP reply; transportError then holds the exception
     * message or class name.
     */
    data class ApiResponse(
        val isSuccessful: Boolean,
        val body: String?,
        val code: Int,
        val transportError: String? = null
    )

    /**
     * Lets the socket layer tell apart signing in again (AuthenticationRequired) from retrying
     * later (TemporaryFailure). TemporaryFailure carries the HTTP code, or 0 for a transport
     * error.
     */
    sealed class WebSocketTicketResult {
        data class Success(val ticket: String) : WebSocketTicketResult()
        data object AuthenticationRequired : WebSocketTicketResult()
        data class TemporaryFailure(val httpCode: Int, val message: String?) : WebSocketTicketResult()
    }

    /**
     * Keeps only the application context, so no Activity is retained by this long-lived object.
     */
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    // ── Низкоуровневый вызов ─────────────────────────────────────────────────

    private fun call(
        path: String,
        token: String?,
        body: JsonObject?,
        get: Boolean,
        idempotent: Boolean
    ): ApiResponse {
        // Created once per logical call and reused on the retry after a refresh, so the server can
        // recognise the repeated POST as the same operation.
        val idempotencyKey = if (idempotent) UUID.randomUUID().toString() else null
        val appContext = applicationContext
        var accessToken = token

        // A non-blank token only signals that the request needs auth. The token actually sent is
        // the one in PreferencesManager, not the argument.
        if (!accessToken.isNullOrBlank() && appContext != null) {
            val currentAccess = PreferencesManager.getToken(appContext)
            val refreshToken = PreferencesManager.getRefreshToken(appContext)
            if (currentAccess.isNullOrBlank() || refreshToken.isNullOrBlank()) {
                // Without both stored tokens no request is sent; the caller gets the same
                // synthetic 401 body as an expired session.
                return authenticationRequiredResponse()
            }

            // The stored access token is used; it is replaced after a successful proactive refresh
            accessToken = if (PreferencesManager.shouldRefreshAccessToken(appContext) &&
                refreshSession(currentAccess, forceRefresh = true)
            ) {
                PreferencesManager.getToken(appContext)
            } else {
                currentAccess
            }
            // A proactive refresh that got 401 clears the session inside refreshSession, which
            // this check catches before any request goes out.
            if (!isSessionAvailable()) {
                return authenticationRequiredResponse()
            }
        }

        var response = execute(path, accessToken, body, get, idempotencyKey)
        // Only requests that carried a token are retried, and only once. failedAccessToken lets
        // refreshSession see whether another thread already replaced the token.
        if (response.code == 401 && !accessToken.isNullOrBlank()) {
            if (refreshSession(failedAccessToken = accessToken, forceRefresh = false)) {
                // Re-read from storage because refreshSession saves the new token instead of
                // returning it.
                accessToken = applicationContext?.let { PreferencesManager.getToken(it) }.orEmpty()
                if (accessToken.isNotBlank()) {
                    response = execute(path, accessToken, body, get, idempotencyKey)
                }
            }
        }
        // Any 401 while no session is stored is replaced by the synthetic body. This includes
        // login calls that send no token.
        if (response.code == 401 && !isSessionAvailable()) {
            return authenticationRequiredResponse()
        }
        return response
    }

    /**
     * Built in the same shape that legacy produces for server errors, so callers parse both alike.
     */
    private fun authenticationRequiredResponse(): ApiResponse = ApiResponse(
        isSuccessful = false,
        body = "{\"error\":\"authentication_required\",\"message\":\"Session expired. Sign in again\"}",
        code = 401
    )

    private fun execute(
        path: String,
        token: String?,
        body: JsonObject?,
        get: Boolean,
        idempotencyKey: String?
    ): ApiResponse {
        // Every request gets a fresh X-Request-Id, so a retry is distinguishable from the first
        // attempt even though both share one Idempotency-Key.
        return try {
            val request = Request.Builder()
                .url("${BASE.trimEnd('/')}$path")
                .header("X-App-Id", "vox")
                .header("Accept", "application/json")
                .header("X-Request-Id", "android-${UUID.randomUUID()}")
            if (!token.isNullOrBlank()) {
                request.header("Authorization", "Bearer $token")
            }
            idempotencyKey?.let { request.header("Idempotency-Key", it) }
            if (get) {
                request.get()
            } else {
                // POST always sends a JSON body; a null body becomes "{}".
                request.post((body ?: JsonObject()).toString().toRequestBody(json))
            }
            val built = request.build()
            Log.d("VoxApi", "${built.method} ${built.url}")
            // use closes the response after the body is read into a string, which frees the
            // connection.
            client.newCall(built).execute().use { resp ->
                val raw = resp.body?.string()
                Log.d("VoxApi", "HTTP ${resp.code} ${built.url}")
                // Error bodies are also passed through legacy, so callers see
                // {"error":code,"message":...} for failures too.
                ApiResponse(resp.isSuccessful, raw?.let(::legacy), resp.code)
            }
        } catch (e: IOException) {
            // Only IOException is turned into a response here: code 0, null body, and the message
            // kept in transportError.
            Log.e("VoxApi", "Request did not reach API: ${e.message}", e)
            ApiResponse(false, null, 0, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Returns true when a usable new access token is in storage, whether this call fetched it or
     * an earlier one did. It returns false when it cannot refresh.
     */
    private fun refreshSession(failedAccessToken: String?, forceRefresh: Boolean): Boolean {
        synchronized(refreshLock) {
            val appContext = applicationContext ?: return false
            val currentAccess = PreferencesManager.getToken(appContext)
            // When the stored token already differs from the one that failed, another thread
            // refreshed it. The method then returns true with no request, unless a forced refresh
            // still finds the token due for renewal.
            if (!currentAccess.isNullOrBlank() &&
                currentAccess != failedAccessToken &&
                (!forceRefresh || !PreferencesManager.shouldRefreshAccessToken(appContext))
            ) {
                return true
            }
            val refreshToken = PreferencesManager.getRefreshToken(appContext)
            if (refreshToken.isNullOrBlank()) return false
            // Called through execute, not call, so this request cannot recurse into another
            // refresh.
            val response = execute(
                path = "/auth/refresh",
                token = null,
                body = obj("refresh_token" to refreshToken),
                get = false,
                idempotencyKey = null
            )
            val body = response.body
            if (!response.isSuccessful || body == null) {
                // Only a 401 from the refresh endpoint drops the stored session. Network errors
                // (code 0) and other failures leave the tokens for a later attempt.
                if (response.code == 401) PreferencesManager.clearSession(appContext)
                return false
            }
            val auth = runCatching {
                // The body has already passed through legacy, so "auth" sits at the top level of
                // the former data object. A body that is not a JSON object, or lacks "auth", gives
                // false.
                JsonParser.parseString(body).asJsonObject.getAsJsonObject("auth")
            }.getOrNull() ?: return false
            val newAccess = auth["access_token"]?.asString.orEmpty()
            val newRefresh = auth["refresh_token"]?.asString.orEmpty()
            val accessExpiresAt = auth["access_expires_at"]?.asString.orEmpty()
            val refreshExpiresAt = auth["refresh_expires_at"]?.asString.orEmpty()
            // Both tokens must be present; the expiry strings are saved as given and may be empty.
            if (newAccess.isBlank() || newRefresh.isBlank()) return false
            PreferencesManager.updateSessionTokens(
                appContext,
                newAccess,
                newRefresh,
                accessExpiresAt,
                refreshExpiresAt
            )
            Log.i("VoxApi", "Session tokens refreshed")
            return true
        }
    }

    /**
     * Checks only that both stored tokens are non-blank, not whether they have expired.
     */
    fun isSessionAvailable(): Boolean {
        val appContext = applicationContext ?: return false
        return !PreferencesManager.getToken(appContext).isNullOrBlank() &&
            !PreferencesManager.getRefreshToken(appContext).isNullOrBlank()
    }

    /**
     * Unwraps the server envelope. {"success":true,"data":{"auth":{}}} becomes
     * {"auth":{},"error":200}. {"success":false,"error":{"code":"x","message":"m"}} becomes
     * {"error":"x","message":"m"}. A missing or non-object data gives {"error":200}. Anything that
     * fails to parse this way is returned unchanged.
     */
    private fun legacy(raw: String): String {
        return runCatching {
            val envelope = JsonParser.parseString(raw).asJsonObject
            if (envelope.get("success")?.asBoolean == true) {
                val payload = envelope.get("data")
                    ?.takeIf { it.isJsonObject }
                    ?.asJsonObject
                    ?.deepCopy()
                    ?: JsonObject()
                payload.addProperty("error", 200)
                payload.toString()
            } else {
                val errorPayload = JsonObject()
                val errorObject = envelope.getAsJsonObject("error")
                // Falls back to "api_error" and "Request failed" when the envelope has no error
                // object or it lacks these fields.
                errorPayload.addProperty("error", errorObject?.get("code")?.asString ?: "api_error")
                errorPayload.addProperty("message", errorObject?.get("message")?.asString ?: "Request failed")
                errorPayload.toString()
            }
        }.getOrDefault(raw)
    }

    /**
     * Strings, numbers and booleans keep their JSON types; any other value is written as its
     * toString.
     */
    private fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject().apply {
        p.forEach { (k, v) ->
            when (v) {
                is String  -> addProperty(k, v)
                is Number  -> addProperty(k, v)
                is Boolean -> addProperty(k, v)
                // Gson stores a null value as JsonNull, so the key is sent as "key":null rather
                // than dropped.
                null       -> add(k, null)
                else       -> addProperty(k, v.toString())
            }
        }
    }

    /**
     * Flattens a successful auth reply into {"error":200,"id","name","token","refresh_token",...}.
     * Failed responses, non-JSON bodies, and replies without an "auth" object pass through
     * untouched.
     */
    private fun adaptAuth(r: ApiResponse): ApiResponse {
        val body = r.body ?: return r
        if (!r.isSuccessful) return r
        return runCatching {
            val source = JsonParser.parseString(body).asJsonObject
            val auth = source.getAsJsonObject("auth") ?: return r
            val profile = source.getAsJsonObject("profile")
            // The username is read from the top level first, then from profile.identity; it
            // becomes "" when neither has it.
            val userName = source.get("username")?.asString
                ?: profile?.getAsJsonObject("identity")?.get("username")?.asString
                ?: ""
            val displayName = profile
                ?.getAsJsonObject("resolved_profile")
                ?.get("display_name")
                ?.asString
                .orEmpty()
            // A missing access_token or refresh_token makes .asString throw inside runCatching, so
            // the original response is returned instead.
            ApiResponse(
                true,
                obj(
                    "error" to 200,
                    "id" to userName,
                    "name" to displayName,
                    "token" to auth["access_token"].asString,
                    "refresh_token" to auth["refresh_token"].asString,
                    "access_expires_at" to (auth["access_expires_at"]?.asString ?: ""),
                    "refresh_expires_at" to (auth["refresh_expires_at"]?.asString ?: "")
                ).toString(),
                r.code
            )
        }.getOrDefault(r)
    }

    // ── Auth ─────────────────────────────────────────────────────────────────
    fun login(email: String, pass: String) =
        adaptAuth(call("/auth/login", null, obj(
            "email"    to email,
            "password" to pass,
            "platform" to "android",
            "device_name" to Build.MODEL
        ), false, false))

    /**
     * Trades an external ID token for a session in the same flattened shape as login.
     */
    fun mitetroIdLogin(idToken: String): ApiResponse =
        adaptAuth(call("/auth/mitetro-id", null, obj(
            "id_token" to idToken,
            "platform" to "android",
            "device_name" to Build.MODEL
        ), false, false))
    /**
     * Not passed through adaptAuth, so the caller gets legacy's unwrapped body.
     */
    fun register(email: String, password: String, displayName: String, lang: String) =
        call("/auth/register", null, obj(
            "email"        to email,
            "password"     to password,
            "display_name" to displayName,
            "locale"       to lang,
            "timezone"     to TimeZone.getDefault().id,
            "platform" to "android",
            "device_name" to Build.MODEL
        ), false, false)
    /**
     * Returns the flattened auth shape only when the reply carries an "auth" object; otherwise the
     * body passes through as is.
     */
    fun verifyEmail(email: String, code: String) =
        adaptAuth(call("/auth/verify-email", null, obj(
            "email" to email,
            "code" to code,
            "platform" to "android",
            "device_name" to Build.MODEL
        ), false, false))

    fun completeRegistration(email: String, password: String, username: String) =
        adaptAuth(call("/auth/complete-registration", null, obj(
            "email" to email,
            "password" to password,
            "username" to username,
            "platform" to "android",
            "device_name" to Build.MODEL
        ), false, false))
    fun resendVerification(email: String, lang: String) =
        call("/auth/verify-email/resend", null, obj(
            "email" to email,
            "locale" to lang
        ), false, false)
    fun recoverPassword(email: String, lang: String) =
        call("/auth/password/request-reset", null, obj(
            "email" to email,
            "locale" to lang
        ), false, false)
    fun resetPassword(email: String, resetToken: String, newPassword: String) =
        call("/auth/password/reset", null, obj(
            "email" to email,
            "reset_token" to resetToken,
            "new_password" to newPassword
        ), false, false)

    // ── Каналы ───────────────────────────────────────────────────────────────
    fun getChannels(userId: String, token: String) =
        call("/vox/channels", token, null, true, false)

    /**
     * Sent with an idempotency key, so a retry after a token refresh reuses the same key.
     */
    fun createChannel(userId: String, token: String, name: String, description: String = "") =
        call("/vox/channels", token, obj(
            "name"        to name,
            "description" to description
        ), false, true)

    fun joinChannel(userId: String, token: String, inviteCode: String) =
        call("/vox/channels/join", token, obj(
            "invite_code" to inviteCode
        ), false, true)

    fun renameChannel(userId: String, token: String, channelId: String, name: String) =
        call("/vox/channels/$channelId/update", token, obj(
            "name"       to name
        ), false, false)

    /**
     * Any non-zero allowMemberList is sent as true, and 0 as false.
     */
    fun updateChannelSettings(userId: String, token: String, channelId: String,
                              allowMemberList: Int) =
        call("/vox/channels/$channelId/update", token, obj(
            "allow_member_list"       to (allowMemberList != 0)
        ), false, false)

    fun deleteChannel(userId: String, token: String, channelId: String) =
        call("/vox/channels/$channelId/delete", token, null, false, false)

    fun leaveChannel(userId: String, token: String, channelId: String) =
        call("/vox/channels/$channelId/leave", token, null, false, false)

    fun getInviteCode(userId: String, token: String, channelId: String) =
        call("/vox/channels/$channelId/invite-code", token, null, false, false)

    // ── Участники ─────────────────────────────────────────────────────────────
    fun getMembers(userId: String, token: String, channelId: String) =
        call("/vox/channels/$channelId/members", token, null, true, false)

    fun kickMember(userId: String, token: String, channelId: String, targetUserId: String) =
        call("/vox/channels/$channelId/members/kick", token, obj(
            "user_id" to targetUserId
        ), false, false)

    fun banMember(userId: String, token: String, channelId: String, targetUserId: String) =
        call("/vox/channels/$channelId/members/ban", token, obj(
            "user_id" to targetUserId
        ), false, false)

    fun unbanMember(userId: String, token: String, channelId: String, targetUserId: String) =
        call("/vox/channels/$channelId/members/unban", token, obj(
            "user_id" to targetUserId
        ), false, false)

    // ── Контакты и блокировка ─────────────────────────────────────────────────
    fun getVoxContacts(userId: String, token: String) =
        call("/vox/contacts", token, null, true, false)

    fun blockUser(userId: String, token: String, targetUserId: String) =
        call("/contacts/block", token, obj(
            "user_id" to targetUserId
        ), false, false)

    fun unblockUser(userId: String, token: String, targetUserId: String) =
        call("/contacts/unblock", token, obj(
            "user_id" to targetUserId
        ), false, false)

    // ── Профиль ───────────────────────────────────────────────────────────────
    fun updateUserName(userId: String, token: String, name: String) =
        call("/users/me/application-profile/update", token, obj(
            "display_name" to name
        ), false, false)

    // ── Push-токен ────────────────────────────────────────────────────────────
    fun savePushToken(
        userId: String,
        token: String,
        pushToken: String,
        type: Int,
        deviceIdentifier: String,
        locale: String,
        appVersion: String
    ) =
        call("/notifications/devices/register", token, obj(
            "device_identifier" to deviceIdentifier,
            "platform" to "android",
            "provider" to if (type == 2) "hms" else "fcm",
            "token" to pushToken,
            "app_version" to appVersion,
            "locale" to locale
        ), false, false)

    /**
     * Token handling is left to call, including one refresh and retry on 401. This method only
     * sorts the outcome.
     */
    fun issueWebSocketTicket(token: String): WebSocketTicketResult {
        val response = call(
            path = "/ws/tickets",
            token = token,
            body = obj("audience" to "vox").apply {
                add("scopes", JsonArray().also { it.add("ptt") })
            },
            get = false,
            idempotent = false
        )
        // AuthenticationRequired also covers a successful reply if the session was cleared
        // meanwhile.
        if (response.code == 401 || !isSessionAvailable()) return WebSocketTicketResult.AuthenticationRequired
        val body = response.body
        if (!response.isSuccessful || body == null) {
            // A transport failure arrives here as code 0 with its exception text.
            return WebSocketTicketResult.TemporaryFailure(response.code, response.transportError)
        }
        val ticket = runCatching {
            val envelope = JsonParser.parseString(body).asJsonObject
            // Read at the top level because legacy has already removed the data envelope.
            envelope.getAsJsonObject("websocket_ticket")?.get("ticket")?.asString
        }.getOrNull()
        return if (!ticket.isNullOrBlank()) {
            WebSocketTicketResult.Success(ticket)
        } else {
            WebSocketTicketResult.TemporaryFailure(
                response.code,
                "Ticket is missing in API response"
            )
        }
    }

    // ── LiveKit токен ─────────────────────────────────────────────────────────
    fun getLiveKitToken(userId: String, channelId: String): ApiResponse {
        return ApiResponse(
            isSuccessful = false,
            body = """{"error":"livekit_token_via_websocket"}""",
            code = 501
        )
    }

    /**
     * Takes no idempotency key, unlike createChannel and joinChannel.
     */
    fun transferOwnership(userId: String, token: String, channelId: String, newOwnerId: String) =
        call("/vox/channels/$channelId/transfer", token, obj(
            "new_owner_id" to newOwnerId
        ), false, false)

    fun getPrivateChannel(userId: String, token: String, targetUserId: String) =
        call("/vox/private", token, obj("user_id" to targetUserId), false, true)

    /**
     * URLEncoder uses form encoding, so "a b" is sent as "a+b" and "&" as "%26".
     */
    fun searchUsers(userId: String, token: String, query: String) =
        call("/vox/users/search?q=${URLEncoder.encode(query, "UTF-8")}",
            token, null, true, false)

    /**
     * A blank channelId gives subject_type "user" and a JSON null subject_id; otherwise the
     * channel is the subject.
     */
    fun reportUser(userId: String, token: String, targetUserId: String,
                   channelId: String, reason: String) =
        call("/vox/reports", token, obj(
            "user_id"    to targetUserId,
            "subject_type" to if (channelId.isBlank()) "user" else "channel",
            "subject_id" to channelId.takeIf(String::isNotBlank),
            "reason"     to reason
        ), false, false)

    fun getDesignCount() = ApiResponse(true, """{"error":200,"count":7}""", 200)

    fun removePushToken(userId: String, token: String, pushToken: String): ApiResponse {
        // Recomputes an identifier from the push token's hash as unsigned hex; a hash of -1 gives
        // "push-ffffffff". The revoke request is sent only when a listed device carries exactly
        // this identifier.
        val deviceIdentifier = "push-" + pushToken.hashCode().toUInt().toString(16)
        // The device list is fetched first because revoking needs the server's push_device_id, not
        // the push token.
        val devices = call("/notifications/devices", token, null, true, false)
        val pushDeviceId = runCatching {
            val envelope = JsonParser.parseString(devices.body ?: "{}").asJsonObject
            // A body without a "devices" array, or with no matching entry, leaves pushDeviceId
            // null.
            envelope.getAsJsonArray("devices")
                ?.firstOrNull { it.asJsonObject.get("device_identifier")?.asString == deviceIdentifier }
                ?.asJsonObject
                ?.get("push_device_id")
                ?.asString
        }.getOrNull()
        return if (pushDeviceId != null) {
            call(
                "/notifications/devices/$pushDeviceId/revoke",
                token,
                obj("reason" to "user_revoked"),
                false,
                false
            )
        } else {
            // With no match, the list response itself is returned, whether it succeeded or failed.
            devices
        }
    }

    /**
     * Bypasses call and execute, so no auth, API headers or legacy unwrapping apply. It returns
     * null on a transport error, a non-2xx reply, or bytes BitmapFactory cannot decode.
     */
    fun fetchBitmap(url: String): Bitmap? {
        val resp = try { client.newCall(Request.Builder().url(url).build()).execute() }
        catch   (_: IOException) { return null }
        return try {
            resp.use { if (it.isSuccessful) it.body?.bytes()?.let { b ->
                BitmapFactory.decodeByteArray(b, 0, b.size) } else null }
        } catch (_: IOException) { null }
    }
}
