/*
 * Keeps the single OAuth attempt that is in progress in private SharedPreferences, so it survives
 * the trip to the browser and back. Each save overwrites the previous attempt. consume() hands it
 * back at most once and refuses it if it is incomplete or older than ten minutes.
 */
package com.mitetro.vox

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit

class MitetroIdPendingAuthStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "mitetro_id_oauth_attempt",
        Context.MODE_PRIVATE,
    )

    fun save(pending: MitetroIdOAuth.PendingAuthorization) {
        preferences.edit()
            .putString("state", pending.state)
            .putString("nonce", pending.nonce)
            .putString("verifier", pending.codeVerifier)
            .putLong("created_at", pending.createdAtMillis)
            .apply()
    }

    fun consume(): MitetroIdOAuth.PendingAuthorization? {
        val state = preferences.getString("state", null)
        val nonce = preferences.getString("nonce", null)
        val verifier = preferences.getString("verifier", null)
        val createdAt = preferences.getLong("created_at", 0L)
        // Cleared before validation, so an incomplete or expired attempt is still discarded and a
        // replayed callback finds nothing.
        preferences.edit().clear().apply()

        if (state == null || nonce == null || verifier == null) return null
        // A missing timestamp reads as 0 and always counts as expired; one saved 11 minutes ago
        // gives 660000 > 600000, so the result is null.
        val expired = System.currentTimeMillis() - createdAt > TimeUnit.MINUTES.toMillis(10)
        return if (expired) null else MitetroIdOAuth.PendingAuthorization(state, nonce, verifier, createdAt)
    }
}
