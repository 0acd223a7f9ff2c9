/*
 * Builds the browser URL for an OpenID Connect authorization-code sign-in protected by PKCE.
 * start() makes one attempt's random state, nonce and code verifier plus a timestamp, and
 * authorizeUrl() turns that attempt into the query string. Only the SHA-256 hash of the verifier
 * goes into the URL, so the same PendingAuthorization must be kept until the callback to finish
 * the flow.
 */
package com.mitetro.vox

import android.net.Uri
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

object MitetroIdOAuth {
    /**
     * Read on every access, so setting the vox.server system property switches the issuer without
     * a rebuild.
     */
    val ISSUER: String get() = System.getProperty("vox.server") ?: "https://id.provider.example"
    const val REDIRECT_URI = "https://app.provider.example/oauth/callback"
    private const val SCOPE = "openid"

    val clientId: String
        get() = "YOUR_CLIENT_ID"

    data class PendingAuthorization(
        val state: String,
        val nonce: String,
        val codeVerifier: String,
        val createdAtMillis: Long,
    )

    /**
     * 32 random bytes encode to 43 characters and 64 bytes to 86, which keeps the verifier within
     * PKCE's 43 to 128 character range.
     */
    fun start(): PendingAuthorization {
        return PendingAuthorization(
            state = randomUrlSafe(32),
            nonce = randomUrlSafe(32),
            codeVerifier = randomUrlSafe(64),
            createdAtMillis = System.currentTimeMillis(),
        )
    }

    fun authorizeUrl(pending: PendingAuthorization): String {
        val pairs = mutableListOf(
            "response_type" to "code",
            "client_id" to clientId,
            "redirect_uri" to REDIRECT_URI,
            "scope" to SCOPE,
            "state" to pending.state,
            "nonce" to pending.nonce,
        )
        // PKCE: the challenge is the SHA-256 of the verifier, base64url-encoded
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(pending.codeVerifier.toByteArray(Charsets.US_ASCII))
        pairs += "code_challenge" to base64Url(digest)
        pairs += "code_challenge_method" to "S256"
        // Only values are percent-encoded with Uri.encode, since the fixed keys need none.
        return "$ISSUER/authorize?" + pairs.joinToString("&") { (key, value) ->
            "$key=${Uri.encode(value)}"
        }
    }

    private fun randomUrlSafe(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        SecureRandom().nextBytes(bytes)
        return base64Url(bytes)
    }

    /**
     * URL-safe alphabet, no line breaks and no trailing '=' padding, as PKCE and URL parameters
     * require.
     */
    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
