/*
 * Persists the login session, user name, radio toggle, known channels and muted channels in one
 * private SharedPreferences file. Every read goes through prefs.all with a type-checked cast, so a
 * missing key or a value of another type yields a default instead of throwing. Session writers
 * store server timestamps as epoch milliseconds via parseServerDate, and shouldRefreshAccessToken
 * compares those against the clock. getUserId clears the session when the stored id fails the
 * username pattern, so reads such as isUserLoggedIn can log a user out as a side effect.
 */
package com.mitetro.vox.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

// SharedPreferences manager for storing login session and preferences
object PreferencesManager {
    private const val PREFS_NAME = "vox_prefs"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_ACCESS_EXPIRES_AT = "access_expires_at_epoch"
    private const val KEY_REFRESH_EXPIRES_AT = "refresh_expires_at_epoch"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_RADIO_ENABLED = "radio_enabled"
    private const val KEY_KNOWN_CHANNEL_IDS = "known_channel_ids"
    private const val KEY_KNOWN_CHANNEL_NAMES = "known_channel_names"
    private const val KEY_MUTED_CHANNEL_IDS = "muted_channel_ids"
    /**
     * Requires a lowercase first letter followed by 4 to 31 lowercase letters, digits or
     * underscores, so 5 to 32 characters in all; "alice_1" matches, while "Alice" and "bob" do
     * not.
     */
    private val USERNAME_PATTERN = Regex("^[a-z][a-z0-9_]{4,31}$")

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveUser(
        context: Context,
        userId: String,
        accessToken: String,
        refreshToken: String,
        userName: String = "",
        accessExpiresAt: String = "",
        refreshExpiresAt: String = ""
    ) {
        val prefs = getPrefs(context)
        // All puts share one editor, so the session keys are applied together.
        prefs.edit {
            putString(KEY_USER_ID, userId)
            putString(KEY_ACCESS_TOKEN, accessToken)
            putString(KEY_REFRESH_TOKEN, refreshToken)
            // A blank or unparseable expiry stores 0, which shouldRefreshAccessToken treats as
            // already expired.
            putLong(KEY_ACCESS_EXPIRES_AT, parseServerDate(accessExpiresAt))
            putLong(KEY_REFRESH_EXPIRES_AT, parseServerDate(refreshExpiresAt))
            // An empty name keeps the previously stored name rather than erasing it.
            if (userName.isNotEmpty()) putString(KEY_USER_NAME, userName)
            // Each login turns radio back on, even if it was disabled before.
            putBoolean(KEY_RADIO_ENABLED, true)
        }
    }

    fun getUserName(context: Context): String {
        val prefs = getPrefs(context)
        return prefs.storedString(KEY_USER_NAME)
    }

    fun setUserName(context: Context, name: String) {
        val prefs = getPrefs(context)
        prefs.edit { putString(KEY_USER_NAME, name) }
    }

    fun setRadioEnabled(context: Context, enabled: Boolean) {
        val prefs = getPrefs(context)
        prefs.edit { putBoolean(KEY_RADIO_ENABLED, enabled) }
    }

    fun isRadioEnabled(context: Context): Boolean {
        val prefs = getPrefs(context)
        // A missing key reads as true, matching what saveUser writes.
        return prefs.all[KEY_RADIO_ENABLED] as? Boolean ?: true
    }

    fun saveKnownChannelIds(context: Context, channelIds: Collection<String>) {
        val prefs = getPrefs(context)
        prefs.edit { putStringSet(KEY_KNOWN_CHANNEL_IDS, channelIds.toSet()) }
    }

    fun saveKnownChannels(context: Context, channels: Map<String, String>) {
        // Blank ids are dropped and names are trimmed, so {" ": "x", "a": " Lobby "} becomes {"a":
        // "Lobby"}.
        val sanitized = channels
            .filterKeys { it.isNotBlank() }
            .mapValues { it.value.trim() }
        val namesJson = JSONObject().apply {
            sanitized.forEach { (id, name) -> put(id, name) }
        }
        getPrefs(context).edit {
            // Ids and the names JSON are written in one edit, so after this call the JSON keys
            // equal the id set.
            putStringSet(KEY_KNOWN_CHANNEL_IDS, sanitized.keys)
            putString(KEY_KNOWN_CHANNEL_NAMES, namesJson.toString())
        }
    }

    fun getKnownChannelIds(context: Context): Set<String> {
        val prefs = getPrefs(context)
        return prefs.storedStringSet(KEY_KNOWN_CHANNEL_IDS)
    }

    fun getKnownChannelNames(context: Context): Map<String, String> {
        val raw = getPrefs(context).storedString(KEY_KNOWN_CHANNEL_NAMES)
        // A missing key reads as an empty string, which returns an empty map without attempting a
        // parse.
        if (raw.isBlank()) return emptyMap()
        // Malformed JSON throws inside runCatching and yields an empty map.
        return runCatching {
            val json = JSONObject(raw)
            buildMap {
                json.keys().forEach { key -> put(key, json.optString(key, key)) }
            }
        }.getOrDefault(emptyMap())
    }

    fun setChannelMuted(context: Context, channelId: String, muted: Boolean) {
        val mutedIds = getMutedChannelIds(context).toMutableSet()
        // Both set operations are idempotent, so muting twice or unmuting an id that is not muted
        // leaves the stored set unchanged.
        if (muted) mutedIds += channelId else mutedIds -= channelId
        getPrefs(context).edit { putStringSet(KEY_MUTED_CHANNEL_IDS, mutedIds.toSet()) }
    }

    fun isChannelMuted(context: Context, channelId: String): Boolean {
        return getMutedChannelIds(context).contains(channelId)
    }

    fun getMutedChannelIds(context: Context): Set<String> {
        return getPrefs(context).storedStringSet(KEY_MUTED_CHANNEL_IDS)
    }

    fun getUserId(context: Context): String {
        val prefs = getPrefs(context)
        val storedId = prefs.storedString(KEY_USER_ID).trim()

        // An absent id returns early without clearing anything.
        if (storedId.isEmpty()) return ""

        // A stored id that is not a valid username invalidates the whole session
        return if (USERNAME_PATTERN.matches(storedId)) {
            storedId
        } else {
            // Only the session keys are removed; the radio, channel and mute settings survive.
            clearIncompatibleSession(prefs)
            ""
        }
    }

    fun getToken(context: Context): String {
        val prefs = getPrefs(context)
        return prefs.storedString(KEY_ACCESS_TOKEN)
    }

    fun getRefreshToken(context: Context): String {
        val prefs = getPrefs(context)
        return prefs.storedString(KEY_REFRESH_TOKEN)
    }

    fun updateSessionTokens(
        context: Context,
        accessToken: String,
        refreshToken: String,
        accessExpiresAt: String,
        refreshExpiresAt: String
    ) {
        val prefs = getPrefs(context)
        prefs.edit {
            putString(KEY_ACCESS_TOKEN, accessToken)
            putString(KEY_REFRESH_TOKEN, refreshToken)
            putLong(KEY_ACCESS_EXPIRES_AT, parseServerDate(accessExpiresAt))
            putLong(KEY_REFRESH_EXPIRES_AT, parseServerDate(refreshExpiresAt))
        }
    }

    fun shouldRefreshAccessToken(context: Context, beforeExpiryMs: Long = 2 * 60_000L): Boolean {
        // A missing or non-Long value reads as 0, which forces a refresh.
        val expiresAt = getPrefs(context).all[KEY_ACCESS_EXPIRES_AT] as? Long ?: 0L
        if (expiresAt <= 0L) return true
        // With the default two-minute window and an expiry of 1_000_000, the check is true from
        // now = 880_000 onward and false at 879_999.
        return System.currentTimeMillis() + beforeExpiryMs >= expiresAt
    }

    fun clearSession(context: Context) {
        // Unlike logout, which clears every key, this keeps the radio, channel and mute settings.
        clearIncompatibleSession(getPrefs(context))
    }

    fun logout(context: Context) {
        getPrefs(context).edit { clear() }
    }

    fun isUserLoggedIn(context: Context): Boolean =
        getUserId(context).isNotEmpty() && getToken(context).isNotEmpty() && getRefreshToken(context).isNotEmpty()

    private fun SharedPreferences.storedString(key: String): String =
        all[key] as? String ?: ""

    private fun SharedPreferences.storedStringSet(key: String): Set<String> =
        (all[key] as? Set<*>)
            ?.filterIsInstance<String>()
            ?.toSet()
            .orEmpty()

    private fun clearIncompatibleSession(prefs: SharedPreferences) {
        prefs.edit {
            remove(KEY_USER_ID)
            remove(KEY_USER_NAME)
            remove(KEY_ACCESS_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            remove(KEY_ACCESS_EXPIRES_AT)
            remove(KEY_REFRESH_EXPIRES_AT)
        }
    }

    /**
     * Parses the value as UTC "yyyy-MM-dd HH:mm:ss.SSS", and any failure yields 0.
     */
    private fun parseServerDate(value: String): Long {
        if (value.isBlank()) return 0L
        return runCatching {
            // Normalize the fractional seconds to exactly three digits
            val normalized = value.trim().split('.', limit = 2)
                .let { parts ->
                    val fraction = parts.getOrNull(1).orEmpty().padEnd(3, '0').take(3)
                    "${parts[0]}.$fraction"
                }
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
            // them over, and runCatching turns that failure into 0.
            format.isLenient = false
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.parse(normalized)?.time ?: 0L
        }.getOrDefault(0L)
    }
}
