/*
 * Completes an OAuth authorization-code sign-in when the browser redirects back into the app.
 * onCreate takes the pending request saved before the redirect and rejects error callbacks or
 * mismatched state. On an IO coroutine it exchanges the code and PKCE verifier at the issuer's
 * token endpoint, checks the id_token nonce, and hands the token to VoxApiService for an app
 * session. A saved session leads to push setup and MainActivity, while failures show an error
 * dialog that finishes the activity.
 */
package com.mitetro.vox

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mitetro.vox.network.VoxApiService
import com.mitetro.vox.utils.PreferencesManager
import com.mitetro.vox.utils.PushManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MitetroIdCallbackActivity : AppCompatActivity() {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken before any check, so even a rejected callback still goes through consume().
        val pending = MitetroIdPendingAuthStore(this).consume()
        val uri = intent?.data
        val error = uri?.getQueryParameter("error")
        val code = uri?.getQueryParameter("code")
        val state = uri?.getQueryParameter("state")

        if (error != null) {
            // Only access_denied gets the cancelled message; any other error value shows the
            // generic failure.
            fail(getString(if (error == "access_denied") R.string.mitetro_id_cancelled else R.string.mitetro_id_failed))
            return
        }
        // The callback must carry a code and the state of the pending authorization request
        if (pending == null || code.isNullOrBlank() || state.isNullOrBlank() || state != pending.state) {
            fail(getString(R.string.mitetro_id_failed))
            return
        }

        // The exchange and nonce check run off the main thread; runCatching turns any exception
        // from either into the failure dialog, switched back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            val result = runCatching {
                val idToken = exchange(code, pending)
                verifyNonce(idToken, pending.nonce)
                idToken
            }
            // signIn launches its own IO coroutine and switches to Main for the UI work.
            if (result.isSuccess) signIn(result.getOrThrow())
            if (result.isFailure) withContext(Dispatchers.Main) { fail(getString(R.string.mitetro_id_failed)) }
        }
    }

    private fun exchange(code: String, pending: MitetroIdOAuth.PendingAuthorization): String {
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("client_id", MitetroIdOAuth.clientId)
            .add("redirect_uri", MitetroIdOAuth.REDIRECT_URI)
            .add("code", code)
            .add("code_verifier", pending.codeVerifier)
            .build()
        client.newCall(Request.Builder().url("${MitetroIdOAuth.ISSUER}/token").post(body).build()).execute().use { response ->
            val bodyText = response.body.string()
            if (!response.isSuccessful) error("token exchange failed")
            // A missing or blank id_token counts as a failure, the same as a non-2xx status.
            return JSONObject(bodyText).optString("id_token").takeIf { it.isNotBlank() } ?: error("id_token missing")
        }
    }

    private fun verifyNonce(idToken: String, expectedNonce: String?) {
        // A JWT has header.payload.signature, so anything not split into exactly three parts is
        // rejected before decoding.
        val parts = idToken.split('.')
        require(parts.size == 3) { "malformed id_token" }
        val payload = JSONObject(base64UrlDecode(parts[1]).toString(Charsets.UTF_8))
        // When expectedNonce is null this never matches, because optString returns a String, never
        // null.
        require(payload.optString("nonce") == expectedNonce) { "nonce mismatch" }
    }

    private fun signIn(idToken: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = VoxApiService.mitetroIdLogin(idToken)
            withContext(Dispatchers.Main) {
                if (response.isSuccessful && response.body != null && saveSession(response.body)) {
                    PushManager.init(this@MitetroIdCallbackActivity)
                    startActivity(Intent(this@MitetroIdCallbackActivity, MainActivity::class.java))
                    finish()
                } else {
                    fail(getString(R.string.mitetro_id_failed))
                }
            }
        }
    }

    private fun saveSession(body: String): Boolean {
        return runCatching {
            val json = JSONObject(body)
            val id = json.optString("id").trim()
            val token = json.optString("token")
            val refreshToken = json.optString("refresh_token")
            // The server reports its own status in the error field, and a session is saved only
            // when that value is 200 and id, token and refresh token are all present.
            if (json.optInt("error") != 200 || id.isBlank() || token.isBlank() || refreshToken.isBlank()) return false
            PreferencesManager.saveUser(
                this,
                id,
                token,
                refreshToken,
                json.optString("name").trim(),
                json.optString("access_expires_at"),
                json.optString("refresh_expires_at"),
            )
            true
        }.getOrDefault(false)
    }

    private fun fail(message: String) {
        // Both the OK button and cancelling the dialog finish the activity, so the user never
        // stays on an empty screen.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.lang_error)
            .setMessage(message)
            .setPositiveButton(R.string.lang_ok) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun base64UrlDecode(value: String): ByteArray {
        val padded = value.replace('-', '+').replace('_', '/').let {
            // Restores the padding that base64url removes: a length of 6 gives pad 2 and appends
            // "==", and a length of 8 gives pad 4, which adds nothing.
            val pad = 4 - it.length % 4
            if (pad == 4) it else it + "=".repeat(pad)
        }
        return Base64.decode(padded, Base64.NO_WRAP)
    }
}
