// Stands in for the Vox server (REST API under /v1, the /ws WebSocket, design previews) and for the
// Mitetro ID sign-in provider (/authorize, /token), for tests and local starts only. Everything is
// kept in memory and every answer is computed from that state. Mail is not sent: codes and reset
// tokens go to `outbox` and to the log.
package com.mitetro.vox.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

class VoxServer : Closeable {
    /** An account keyed by e-mail; `username` stays null until registration is completed. */
    data class Account(
        val email: String,
        var password: String,
        var displayName: String,
        var verified: Boolean = false,
        var username: String? = null,
    )
    data class Session(
        val username: String,
        val accessToken: String,
        val refreshToken: String,
        val accessExpiresAt: Long,
        val refreshExpiresAt: Long,
    )
    data class Channel(
        val id: String,
        var name: String,
        val type: String,
        var ownerId: String,
        val inviteCode: String?,
        var description: String = "",
        var allowMemberList: Boolean = true,
        val allowContactSharing: Int = if (type == "private") 0 else 1,
    )
    /** status is "active" or "banned"; a ban is a membership with status "banned". */
    data class Membership(val channelId: String, val userId: String, var status: String, val joinedAt: Long)
    data class Report(
        val id: String, val reporterId: String, val userId: String,
        val subjectType: String, val subjectId: String?, val reason: String,
    )
    data class Device(
        val id: String, val userId: String, val deviceIdentifier: String, val provider: String,
        var token: String, var appVersion: String, var locale: String,
    )
    /** kind: "verify_email" (6-digit code) or "password_reset" (reset token). */
    data class Mail(val to: String, val kind: String, val code: String)
    data class MitetroIdUser(val email: String, val username: String, val displayName: String)
    private data class AuthCode(
        val user: MitetroIdUser, val clientId: String, val redirectUri: String,
        val challenge: String, val nonce: String,
    )
    private class Conn(val userId: String) { var ws: WebSocket? = null }

    /** Every field below is guarded by this lock; a test reading the state should hold it. */
    val lock = Any()
    val outbox: MutableList<Mail> = CopyOnWriteArrayList()
    @Volatile var accessTtlMs: Long = 15 * 60_000L
    @Volatile var refreshTtlMs: Long = 30L * 24 * 3_600_000L

    val accounts = LinkedHashMap<String, Account>()
    val sessions = LinkedHashMap<String, Session>()
    val channels = LinkedHashMap<String, Channel>()
    val memberships = mutableListOf<Membership>()
    /** blocker to blocked */
    val blocks = LinkedHashSet<Pair<String, String>>()
    val reports = mutableListOf<Report>()
    val devices = mutableListOf<Device>()
    /** channel id to the user id holding the floor */
    val floors = LinkedHashMap<String, String>()
    val bans: List<Membership> get() = synchronized(lock) { memberships.filter { it.status == "banned" } }

    private val verifyCodes = HashMap<String, String>()
    private val resetTokens = HashMap<String, String>()
    private val tickets = HashMap<String, String>()
    private val authCodes = HashMap<String, AuthCode>()
    private val conns = mutableListOf<Conn>()
    private var mitetroIdUser: MitetroIdUser? = null
    private var seq = 0
    private val random = SecureRandom()
    private val jwtKey = ByteArray(32).also { random.nextBytes(it) }
    private val server = MockWebServer()
    private var origin = ""

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        origin = "http://127.0.0.1:${server.port}"
        println("[VoxServer] listening on $origin")
        return origin
    }

    override fun close() {
        synchronized(lock) { conns.forEach { it.ws?.close(1001, "Server stopped") } }
        server.close()
    }

    /** The user the provider signs in at /authorize; with none set, /authorize answers access_denied. */
    fun mitetroIdUser(email: String, username: String, displayName: String) {
        synchronized(lock) { mitetroIdUser = MitetroIdUser(email, username, displayName) }
    }

    /** Seeds a verified account (username null leaves registration incomplete). */
    fun addAccount(email: String, password: String, displayName: String, username: String?): Account =
        synchronized(lock) {
            Account(email.lowercase(Locale.ROOT), password, displayName, true, username).also { accounts[it.email] = it }
        }

    /** Opens a session for an existing username, as a login would. */
    fun newSession(username: String): Session = synchronized(lock) {
        val now = System.currentTimeMillis()
        Session(username, token(), token(), now + accessTtlMs, now + refreshTtlMs).also { sessions[it.accessToken] = it }
    }

    fun onlineUsers(): Set<String> = synchronized(lock) { conns.filter { it.ws != null }.map { it.userId }.toSet() }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    private fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.url
        val path = url.encodedPath
        val body = request.body?.utf8().orEmpty()
        return try {
            synchronized(lock) {
                when {
                    path == "/ws" -> webSocket(url.queryParameter("ticket"))
                    path == "/authorize" -> authorize(url)
                    path == "/token" -> tokenExchange(form(body))
                    path.startsWith("/img/design/") -> designImage(path)
                    path.startsWith("/v1/") -> {
                        val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()
                        val data = api(
                            request.method.orEmpty(), path.removePrefix("/v1"), url.queryParameter("q"), json,
                            request.headers["Authorization"],
                        )
                        reply(200, obj("success" to true, "data" to data))
                    }
                    else -> fail(404, "not_found", "No such path")
                }
            }
        } catch (e: ApiError) {
            reply(e.status, obj("success" to false, "error" to obj("code" to e.code, "message" to e.message)))
        }
    }

    private fun reply(status: Int, json: JsonObject) = MockResponse.Builder().code(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").body(json.toString()).build()

    private fun api(method: String, path: String, query: String?, b: JsonObject, authorization: String?): JsonObject {
        when (path) {
            "/auth/register" -> return register(b)
            "/auth/verify-email" -> return verifyEmail(b)
            "/auth/verify-email/resend" -> return resendVerification(b)
            "/auth/complete-registration" -> return completeRegistration(b)
            "/auth/login" -> return login(b)
            "/auth/refresh" -> return refresh(b)
            "/auth/password/request-reset" -> return requestReset(b)
            "/auth/password/reset" -> return resetPassword(b)
            "/auth/mitetro-id" -> return mitetroIdLogin(b)
        }
        val me = authenticate(authorization)
        val channelPath = Regex("^/vox/channels/([^/]+)/(.+)$").find(path)
        val devicePath = Regex("^/notifications/devices/([^/]+)/revoke$").find(path)
        return when {
            path == "/vox/channels" && method == "GET" -> obj("channels" to JsonArray().also { a ->
                memberships.filter { it.userId == me }.mapNotNull { channels[it.channelId] }
                    .forEach { a.add(channelJson(it, me)) }
            })
            path == "/vox/channels" -> createChannel(me, b)
            path == "/vox/channels/join" -> joinChannel(me, b)
            channelPath != null -> channelAction(me, channelPath.groupValues[1], channelPath.groupValues[2], b)
            path == "/vox/contacts" -> contacts(me)
            path == "/contacts/block" || path == "/contacts/unblock" -> block(me, b, path.endsWith("/block"))
            path == "/vox/reports" -> report(me, b)
            path == "/vox/private" -> privateChannel(me, b)
            path == "/vox/users/search" -> searchUsers(me, query.orEmpty())
            path == "/users/me/application-profile/update" -> updateProfile(me, b)
            path == "/notifications/devices/register" -> registerDevice(me, b)
            path == "/notifications/devices" -> obj("devices" to JsonArray().also { a ->
                devices.filter { it.userId == me }.forEach { a.add(deviceJson(it)) }
            })
            devicePath != null -> {
                val device = devices.find { it.id == devicePath.groupValues[1] && it.userId == me }
                    ?: fail(404, "not_found", "Unknown device")
                devices.remove(device)
                obj("push_device_id" to device.id, "revoked" to true)
            }
            path == "/ws/tickets" -> {
                val ticket = token()
                tickets[ticket] = me
                obj("websocket_ticket" to obj("ticket" to ticket))
            }
            else -> fail(404, "not_found", "No such path")
        }
    }

    // ── Auth ────────────────────────────────────────────────────────────────

    private fun JsonObject.str(key: String): String =
        get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private fun register(b: JsonObject): JsonObject {
        val email = b.str("email").trim().lowercase(Locale.ROOT)
        val password = b.str("password")
        val name = b.str("display_name").trim()
        if (!email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) {
            fail(400, "validation_error", "A valid e-mail is required")
        }
        if (name.isEmpty()) fail(400, "validation_error", "A name is required")
        if (password.length < 8) fail(400, "validation_error", "The password needs at least 8 characters")
        accounts[email]?.let {
            if (!it.verified) fail(409, "email_verification_required", "This e-mail still needs verification")
            fail(409, "already_registered", "This e-mail is already registered")
        }
        accounts[email] = Account(email, password, name)
        sendVerification(email)
        return obj("email" to email, "verification_required" to true)
    }

    private fun sendVerification(email: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        verifyCodes[email] = code
        mail(email, "verify_email", code)
    }

    private fun mail(to: String, kind: String, code: String) {
        outbox.add(Mail(to, kind, code))
        println("[VoxServer] mail to=$to kind=$kind code=$code")
    }

    private fun account(b: JsonObject): Account? = accounts[b.str("email").trim().lowercase(Locale.ROOT)]

    private fun verifyEmail(b: JsonObject): JsonObject {
        val account = account(b) ?: fail(404, "user_not_found", "No account with this e-mail")
        if (!account.verified) {
            if (verifyCodes[account.email] != b.str("code").trim()) {
                fail(400, "invalid_code", "The verification code is wrong")
            }
            verifyCodes.remove(account.email)
            account.verified = true
        }
        return obj("email" to account.email, "email_verified" to true)
    }

    private fun resendVerification(b: JsonObject): JsonObject {
        val account = account(b) ?: fail(404, "user_not_found", "No account with this e-mail")
        if (account.verified) fail(409, "already_verified", "This e-mail is already verified")
        sendVerification(account.email)
        return obj("email" to account.email, "verification_required" to true)
    }

    private fun completeRegistration(b: JsonObject): JsonObject {
        val account = account(b)?.takeIf { it.password == b.str("password") }
            ?: fail(401, "invalid_credentials", "Wrong e-mail or password")
        if (!account.verified) fail(409, "email_verification_required", "This e-mail still needs verification")
        val username = b.str("username").trim()
        if (!username.matches(USERNAME)) {
            fail(400, "invalid_username", "The username must start with a letter and have 5 to 32 letters, digits or _")
        }
        if (account.username != null && account.username != username) {
            fail(409, "username_already_set", "This account already has a username")
        }
        if (accounts.values.any { it !== account && it.username == username }) {
            fail(409, "username_taken", "This username is already taken")
        }
        account.username = username
        return authReply(account)
    }

    private fun login(b: JsonObject): JsonObject {
        val account = account(b)?.takeIf { it.password == b.str("password") }
            ?: fail(401, "invalid_credentials", "Wrong e-mail or password")
        if (!account.verified) fail(403, "email_verification_required", "This e-mail still needs verification")
        if (account.username == null) {
            throw ApiError(200, "registration_incomplete", "Choose a username to finish registration")
        }
        return authReply(account)
    }

    private fun authReply(account: Account): JsonObject {
        val session = newSession(account.username!!)
        return obj(
            "auth" to obj(
                "access_token" to session.accessToken,
                "refresh_token" to session.refreshToken,
                "access_expires_at" to date(session.accessExpiresAt),
                "refresh_expires_at" to date(session.refreshExpiresAt),
            ),
            "username" to account.username,
            "profile" to obj(
                "identity" to obj("username" to account.username, "email" to account.email),
                "resolved_profile" to obj("display_name" to account.displayName),
            ),
        )
    }

    private fun refresh(b: JsonObject): JsonObject {
        val now = System.currentTimeMillis()
        val old = sessions.values.find { it.refreshToken == b.str("refresh_token") && it.refreshExpiresAt > now }
            ?: fail(401, "invalid_refresh_token", "The session has ended")
        sessions.remove(old.accessToken)
        val account = accounts.values.first { it.username == old.username }
        return authReply(account)
    }

    private fun requestReset(b: JsonObject): JsonObject {
        val account = account(b) ?: throw ApiError(200, "user_not_found", "No account with this e-mail")
        val resetToken = (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        resetTokens[account.email] = resetToken
        mail(account.email, "password_reset", resetToken)
        return obj("email" to account.email)
    }

    private fun resetPassword(b: JsonObject): JsonObject {
        val account = account(b) ?: fail(404, "user_not_found", "No account with this e-mail")
        if (resetTokens[account.email] == null || resetTokens[account.email] != b.str("reset_token").trim()) {
            fail(400, "invalid_reset_token", "The reset code is wrong or expired")
        }
        val password = b.str("new_password")
        if (password.length < 8) fail(400, "validation_error", "The password needs at least 8 characters")
        resetTokens.remove(account.email)
        account.password = password
        return obj("email" to account.email, "password_changed" to true)
    }

    private fun mitetroIdLogin(b: JsonObject): JsonObject {
        val parts = b.str("id_token").split('.')
        val claims = runCatching {
            require(parts.size == 3 && b64(hmac("${parts[0]}.${parts[1]}")) == parts[2])
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        }.getOrNull()
        if (claims == null || claims.str("iss") != origin || claims.get("exp").asLong * 1000 < System.currentTimeMillis()) {
            fail(401, "invalid_id_token", "The Mitetro ID sign-in was not accepted")
        }
        val email = claims.str("email").lowercase(Locale.ROOT)
        val account = accounts.getOrPut(email) { Account(email, token(), claims.str("name")) }
        account.verified = true
        if (account.username == null) {
            val username = claims.str("preferred_username")
            if (accounts.values.any { it.username == username }) {
                fail(409, "username_taken", "This username is already taken")
            }
            account.username = username
        }
        return authReply(account)
    }

    private fun authenticate(authorization: String?): String {
        // Only the exact, case-sensitive prefix "Bearer " is removed, whereas HTTP treats the
        // scheme name case-insensitively, so a header such as "bearer abc" is looked up whole and
        // answered 401.
        val session = sessions[authorization.orEmpty().removePrefix("Bearer ").trim()]
        if (session == null || session.accessExpiresAt <= System.currentTimeMillis()) {
            fail(401, "unauthorized", "Missing or expired access token")
        }
        return session.username
    }

    // ── Mitetro ID provider ─────────────────────────────────────────────────

    private fun authorize(url: okhttp3.HttpUrl): MockResponse {
        val redirectUri = url.queryParameter("redirect_uri") ?: fail(400, "invalid_request", "redirect_uri is required")
        val state = url.queryParameter("state").orEmpty()
        val user = mitetroIdUser
        // Neither response_type nor scope is read, so a code is issued whatever they hold. A
        // missing or non-S256 code_challenge_method is answered with access_denied, where PKCE
        // specifies invalid_request.
        val query = if (user == null || url.queryParameter("code_challenge_method") != "S256") {
            "error=access_denied"
        } else {
            val code = token()
            authCodes[code] = AuthCode(
                user, url.queryParameter("client_id").orEmpty(), redirectUri,
                url.queryParameter("code_challenge").orEmpty(), url.queryParameter("nonce").orEmpty(),
            )
            "code=$code"
        }
        val location = redirectUri + (if ('?' in redirectUri) "&" else "?") + query + "&state=" + enc(state)
        return MockResponse.Builder().code(302).setHeader("Location", location).build()
    }

    private fun tokenExchange(form: Map<String, String>): MockResponse {
        val auth = authCodes.remove(form["code"].orEmpty())
        val verifier = form["code_verifier"].orEmpty()
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        // Every rejection gives invalid_grant, including a grant_type other than
        // authorization_code, for which OAuth 2.0 names unsupported_grant_type.
        if (form["grant_type"] != "authorization_code" || auth == null || auth.redirectUri != form["redirect_uri"] ||
            auth.clientId != form["client_id"] || auth.challenge != challenge
        ) {
            return reply(400, obj("error" to "invalid_grant"))
        }
        val now = System.currentTimeMillis() / 1000
        val header = b64(obj("alg" to "HS256", "typ" to "JWT").toString().toByteArray())
        val payload = b64(obj(
            "iss" to origin, "sub" to auth.user.email, "aud" to auth.clientId, "nonce" to auth.nonce,
            "email" to auth.user.email, "preferred_username" to auth.user.username, "name" to auth.user.displayName,
            "iat" to now, "exp" to now + 600,
        ).toString().toByteArray())
        val idToken = "$header.$payload.${b64(hmac("$header.$payload"))}"
        // The reply carries an id_token but no access_token, which a standard OAuth 2.0 token
        // response must include.
        return reply(200, obj("id_token" to idToken, "token_type" to "Bearer", "expires_in" to 600))
    }

    private fun form(body: String): Map<String, String> = body.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }.doFinal(text.toByteArray())

    // ── Channels ────────────────────────────────────────────────────────────

    private fun membership(channelId: String, userId: String) =
        memberships.find { it.channelId == channelId && it.userId == userId }

    private fun activeMembers(channelId: String) =
        memberships.filter { it.channelId == channelId && it.status == "active" }.map { it.userId }

    private fun displayName(userId: String) = accounts.values.find { it.username == userId }?.displayName ?: userId

    private fun channelJson(c: Channel, viewer: String): JsonObject {
        val members = activeMembers(c.id)
        val online = onlineUsers()
        val name = if (c.type == "private") {
            memberships.find { it.channelId == c.id && it.userId != viewer }?.let { displayName(it.userId) } ?: c.name
        } else c.name
        return obj(
            "channel_id" to c.id, "name" to name, "description" to c.description, "type" to c.type,
            "owner_id" to c.ownerId, "allow_contact_sharing" to c.allowContactSharing,
            "allow_member_list" to (if (c.allowMemberList) 1 else 0), "members_count" to members.size,
            "online_count" to members.count { it in online },
            "membership_status" to (membership(c.id, viewer)?.status ?: "active"), "speaker_id" to floors[c.id],
        )
    }

    private fun createChannel(me: String, b: JsonObject): JsonObject {
        val name = b.str("name").trim()
        if (name.isEmpty()) fail(400, "validation_error", "The channel name is required")
        var code: String
        do code = (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        while (channels.values.any { it.inviteCode == code })
        val channel = Channel("ch_${++seq}", name, "group", me, code, b.str("description").trim())
        channels[channel.id] = channel
        memberships += Membership(channel.id, me, "active", System.currentTimeMillis())
        channelUpdated(channel.id)
        return obj("channel" to channelJson(channel, me))
    }

    private fun joinChannel(me: String, b: JsonObject): JsonObject {
        val code = b.str("invite_code").trim().uppercase(Locale.ROOT)
        val channel = channels.values.find { it.inviteCode == code }
            ?: fail(404, "channel_not_found", "No channel has this invite code")
        when (membership(channel.id, me)?.status) {
            "banned" -> fail(403, "banned", "You are banned from this channel")
            null -> {
                memberships += Membership(channel.id, me, "active", System.currentTimeMillis())
                channelUpdated(channel.id)
            }
        }
        return obj("channel" to channelJson(channel, me))
    }

    private fun channelAction(me: String, channelId: String, action: String, b: JsonObject): JsonObject {
        val channel = channels[channelId] ?: fail(404, "channel_not_found", "No such channel")
        val mine = membership(channelId, me) ?: fail(403, "forbidden", "You are not a member of this channel")
        if (action == "leave") {
            memberships.remove(mine)
            releaseFloor(channelId, me)
            val rest = memberships.filter { it.channelId == channelId && it.status == "active" }.sortedBy { it.joinedAt }
            // An owner who leaves hands the channel to the longest-standing member; with nobody
            // left it is deleted.
            if (rest.isEmpty()) deleteChannel(channel)
            else {
                if (channel.ownerId == me) channel.ownerId = rest.first().userId
                channelUpdated(channelId, me)
            }
            return obj("channel_id" to channelId, "left" to true)
        }
        if (mine.status != "active") fail(403, "banned", "You are banned from this channel")
        val target = b.str("user_id").trim()
        when (action) {
            "invite-code" -> {
                if (channel.type == "private") fail(400, "private_channel", "Private channels have no invite code")
                return obj("invite_code" to channel.inviteCode)
            }
            "members" -> {
                val visible = channel.allowMemberList || channel.ownerId == me
                val members = JsonArray()
                if (visible) {
                    memberships.filter { it.channelId == channelId }.forEach { members.add(memberJson(channel, it, me)) }
                }
                return obj(
                    "members" to members, "members_visible" to visible,
                    "allow_member_list" to (if (channel.allowMemberList) 1 else 0),
                )
            }
        }
        if (channel.ownerId != me) fail(403, "forbidden", "Only the owner can do this")
        when (action) {
            "update" -> {
                if (b.has("name")) {
                    val name = b.str("name").trim()
                    if (name.isEmpty()) fail(400, "validation_error", "The channel name is required")
                    channel.name = name
                }
                b.get("allow_member_list")?.takeUnless { it.isJsonNull }?.asJsonPrimitive?.let {
                    channel.allowMemberList = if (it.isBoolean) it.asBoolean else it.asInt != 0
                }
                channelUpdated(channelId)
                return obj("channel" to channelJson(channel, me))
            }
            "delete" -> {
                deleteChannel(channel)
                return obj("channel_id" to channelId, "deleted" to true)
            }
            "members/kick", "members/ban", "members/unban" -> {
                if (target == me) fail(400, "validation_error", "The owner cannot do this to themselves")
                val member = membership(channelId, target) ?: fail(404, "not_found", "This user is not in the channel")
                when (action) {
                    "members/kick" -> memberships.remove(member)
                    "members/ban" -> member.status = "banned"
                    else -> if (member.status == "banned") member.status = "active"
                        else fail(400, "validation_error", "This user is not banned")
                }
                releaseFloor(channelId, target)
                channelUpdated(channelId, target)
                return obj("channel_id" to channelId, "user_id" to target)
            }
            "transfer" -> {
                val newOwner = b.str("new_owner_id").trim()
                if (newOwner == me || membership(channelId, newOwner)?.status != "active") {
                    fail(400, "validation_error", "The new owner must be an active member")
                }
                channel.ownerId = newOwner
                channelUpdated(channelId)
                return obj("channel" to channelJson(channel, me))
            }
        }
        fail(404, "not_found", "No such path")
    }

    private fun memberJson(channel: Channel, m: Membership, me: String): JsonObject = obj(
        "user_id" to m.userId, "name" to displayName(m.userId),
        "role" to (if (m.userId == channel.ownerId) "owner" else "member"),
        "membership_status" to m.status, "muted" to false,
        "status" to when {
            floors[channel.id] == m.userId -> "speaking"
            m.userId in onlineUsers() -> "online"
            else -> "offline"
        },
        "is_blocked" to ((m.userId to me) in blocks), "blocked_by_me" to ((me to m.userId) in blocks),
        "joined_at" to date(m.joinedAt),
    )

    private fun deleteChannel(channel: Channel) {
        send(activeMembers(channel.id), obj("type" to "channel_deleted", "channel_id" to channel.id))
        channels.remove(channel.id)
        memberships.removeAll { it.channelId == channel.id }
        floors.remove(channel.id)
    }

    // ── Contacts, reports, profile, private channels, devices ───────────────

    private fun contacts(me: String): JsonObject {
        val myChannels = memberships.filter { it.userId == me && it.status == "active" }.map { it.channelId }.toSet()
        val shared = memberships.filter { it.channelId in myChannels && it.status == "active" && it.userId != me }
            .groupingBy { it.userId }.eachCount()
        val ids = shared.keys + blocks.filter { it.first == me }.map { it.second }
        val online = onlineUsers()
        return obj("contacts" to JsonArray().also { a ->
            ids.forEach { id ->
                a.add(obj(
                    "user_id" to id, "display_name" to displayName(id),
                    "status" to (if (id in online) "online" else "offline"),
                    "shared_channels_count" to (shared[id] ?: 0),
                    "is_blocked" to ((id to me) in blocks), "blocked_by_me" to ((me to id) in blocks),
                ))
            }
        })
    }

    private fun knownUser(userId: String, me: String): String {
        if (accounts.values.none { it.username == userId }) fail(404, "user_not_found", "No such user")
        if (userId == me) fail(400, "validation_error", "This is your own account")
        return userId
    }

    private fun block(me: String, b: JsonObject, block: Boolean): JsonObject {
        val target = knownUser(b.str("user_id").trim(), me)
        if (block) blocks += me to target else blocks -= me to target
        return obj("user_id" to target, "blocked" to block)
    }

    private fun report(me: String, b: JsonObject): JsonObject {
        val target = knownUser(b.str("user_id").trim(), me)
        val reason = b.str("reason").trim()
        if (reason.isEmpty()) fail(400, "validation_error", "A reason is required")
        val report = Report(
            "rep_${++seq}", me, target, b.str("subject_type").ifEmpty { "user" }, b.str("subject_id").ifEmpty { null }, reason,
        )
        reports += report
        return obj("report_id" to report.id)
    }

    private fun privateChannel(me: String, b: JsonObject): JsonObject {
        val target = knownUser(b.str("user_id").trim(), me)
        if ((me to target) in blocks || (target to me) in blocks) fail(403, "blocked", "You cannot call this user")
        val channel = channels.values.find { c ->
            c.type == "private" && c.name == pairName(me, target)
        } ?: Channel("ch_${++seq}", pairName(me, target), "private", me, null).also { channels[it.id] = it }
        for (user in listOf(me, target)) {
            if (membership(channel.id, user) == null) {
                memberships += Membership(channel.id, user, "active", System.currentTimeMillis())
            }
        }
        channelUpdated(channel.id)
        val json = channelJson(channel, me)
        return obj("channel" to obj(
            "channel_id" to channel.id, "name" to json["name"], "type" to "private",
            "owner_id" to channel.ownerId, "allow_contact_sharing" to channel.allowContactSharing,
        ))
    }

    /** The stored name of a private channel identifies its pair; replies show the other user's name. */
    private fun pairName(a: String, b: String) = listOf(a, b).sorted().joinToString("|")

    private fun searchUsers(me: String, q: String): JsonObject {
        val needle = q.trim().lowercase(Locale.ROOT)
        val online = onlineUsers()
        return obj("users" to JsonArray().also { a ->
            accounts.values.filter { acc ->
                val name = acc.username ?: return@filter false
                name != me && needle.isNotEmpty() &&
                    (needle in name || needle in acc.displayName.lowercase(Locale.ROOT))
            }.take(20).forEach {
                a.add(obj("user_id" to it.username, "display_name" to it.displayName,
                    "status" to (if (it.username in online) "online" else "offline")))
            }
        })
    }

    private fun updateProfile(me: String, b: JsonObject): JsonObject {
        val name = b.str("display_name").trim()
        if (name.isEmpty()) fail(400, "validation_error", "The name is required")
        accounts.values.first { it.username == me }.displayName = name
        return obj("profile" to obj("resolved_profile" to obj("display_name" to name)))
    }

    private fun registerDevice(me: String, b: JsonObject): JsonObject {
        val provider = b.str("provider")
        val identifier = b.str("device_identifier").trim()
        if (provider !in setOf("fcm", "hms") || identifier.isEmpty() || b.str("token").isBlank()) {
            fail(400, "validation_error", "provider, device_identifier and token are required")
        }
        val device = devices.find { it.userId == me && it.deviceIdentifier == identifier && it.provider == provider }
            ?: Device("dev_${++seq}", me, identifier, provider, "", "", "").also { devices += it }
        device.token = b.str("token")
        device.appVersion = b.str("app_version")
        device.locale = b.str("locale")
        return obj("device" to deviceJson(device))
    }

    private fun deviceJson(d: Device) = obj(
        "push_device_id" to d.id, "device_identifier" to d.deviceIdentifier, "provider" to d.provider, "token" to d.token,
    )

    // ── WebSocket ───────────────────────────────────────────────────────────

    private fun webSocket(ticket: String?): MockResponse {
        val userId = tickets.remove(ticket.orEmpty()) ?: fail(401, "invalid_ticket", "Unknown or used ticket")
        val conn = Conn(userId)
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) {
                    conn.ws = webSocket
                    conns += conn
                    webSocket.send(obj("type" to "ping", "id" to "server_${++seq}").toString())
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                synchronized(lock) { onFrame(conn, text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                gone(conn)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(conn)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(conn)
        }).build()
    }

    private fun gone(conn: Conn) = synchronized(lock) {
        if (!conns.remove(conn)) return@synchronized
        if (conns.none { it.userId == conn.userId }) {
            floors.filterValues { it == conn.userId }.keys.toList().forEach { releaseFloor(it, conn.userId) }
        }
    }

    private fun onFrame(conn: Conn, text: String) {
        val ws = conn.ws ?: return
        val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val type = msg.str("type")
        val channelId = msg.str("channel_id")
        fun answer(vararg p: Pair<String, Any?>) { ws.send(obj(*p).toString()) }
        if (type == "ping") return answer("type" to "pong", "id" to msg.str("id"))
        if (type == "pong") return
        if (type !in CHANNEL_FRAMES) {
            return answer("type" to "error", "code" to "unknown_type", "message" to "Unknown message type")
        }
        if (channels[channelId] == null || membership(channelId, conn.userId)?.status != "active") {
            return answer(
                "type" to "error", "channel_id" to channelId, "code" to "not_member",
                "message" to "Not a member of this channel",
            )
        }
        val speaker = floors[channelId]
        when (type) {
            "join_channel" -> answer("type" to "channel_joined", "channel_id" to channelId, "speaker_id" to speaker)
            "sync_state" -> answer("type" to "channel_state", "channel_id" to channelId, "speaker_id" to speaker)
            "leave_channel" -> releaseFloor(channelId, conn.userId)
            "get_livekit_token" -> answer(
                "type" to "livekit_token", "channel_id" to channelId,
                "url" to origin.replaceFirst("http", "ws") + "/livekit/" + channelId, "token" to token(),
            )
            "ptt_request" -> when (speaker) {
                null, conn.userId -> {
                    floors[channelId] = conn.userId
                    answer("type" to "ptt_granted", "channel_id" to channelId, "speaker_id" to conn.userId)
                    if (speaker == null) {
                        val changed = obj("type" to "speaker_changed", "channel_id" to channelId, "speaker_id" to conn.userId)
                        connsOf(activeMembers(channelId)).filter { it !== conn }.forEach { it.ws?.send(changed.toString()) }
                    }
                }
                else -> answer("type" to "ptt_denied", "channel_id" to channelId, "speaker_id" to speaker, "reason" to "busy")
            }
            "ptt_release" -> releaseFloor(channelId, conn.userId)
        }
    }

    private fun connsOf(userIds: Collection<String>) = conns.filter { it.userId in userIds }

    private fun send(userIds: Collection<String>, message: JsonObject) =
        connsOf(userIds).forEach { it.ws?.send(message.toString()) }

    /** Frees the floor when [userId] holds it and tells the channel's connected members. */
    private fun releaseFloor(channelId: String, userId: String) {
        if (floors[channelId] != userId) return
        floors.remove(channelId)
        val released = obj("type" to "ptt_released", "channel_id" to channelId, "speaker_id" to userId)
        send(activeMembers(channelId) + userId, released)
    }

    /** channel_updated to the channel's connected members, plus [alsoTo] (a user who just left or was removed). */
    private fun channelUpdated(channelId: String, alsoTo: String? = null) =
        send(activeMembers(channelId) + listOfNotNull(alsoTo), obj("type" to "channel_updated", "channel_id" to channelId))

    // ── Design previews ─────────────────────────────────────────────────────

    /** A 120x200 PNG per design: a light background with one filled circle in the design's colour. */
    private fun designImage(path: String): MockResponse {
        val n = Regex("^/img/design/design_(\\d)\\.png$").find(path)?.groupValues?.get(1)?.toInt()
        if (n == null || n !in DESIGN_COLOURS.indices) fail(404, "not_found", "No such design")
        val (w, h) = 120 to 200
        val colour = DESIGN_COLOURS[n]
        val raw = ByteArrayOutputStream()
        for (y in 0 until h) {
            raw.write(0)
            for (x in 0 until w) {
                val inside = (x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2) <= 45 * 45
                val rgb = if (inside) colour else 0xF2F2F2
                raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF)
            }
        }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val idat = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (!deflater.finished()) idat.write(chunk, 0, deflater.deflate(chunk))
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        val ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array()
        for ((name, data) in listOf("IHDR" to ihdr, "IDAT" to idat.toByteArray(), "IEND" to ByteArray(0))) {
            val typed = name.toByteArray() + data
            png.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            png.write(typed)
            png.write(java.nio.ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
        }
        return MockResponse.Builder().setHeader("Content-Type", "image/png").body(Buffer().write(png.toByteArray())).build()
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun token(): String = b64(ByteArray(24).also { random.nextBytes(it) })

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun enc(value: String): String = java.net.URLEncoder.encode(value, "UTF-8")

    private fun date(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(millis)

    private fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject().apply {
        p.forEach { (k, v) ->
            when (v) {
                null -> add(k, JsonNull.INSTANCE)
                is JsonElement -> add(k, v)
                is String -> addProperty(k, v)
                is Number -> addProperty(k, v)
                is Boolean -> addProperty(k, v)
                else -> addProperty(k, v.toString())
            }
        }
    }

    private companion object {
        val USERNAME = Regex("^[a-z][a-z0-9_]{4,31}$")
        val CHANNEL_FRAMES =
            setOf("join_channel", "leave_channel", "sync_state", "get_livekit_token", "ptt_request", "ptt_release")
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val DESIGN_COLOURS = intArrayOf(0x1E88E5, 0xE53935, 0x43A047, 0xFB8C00, 0x8E24AA)
    }
}
