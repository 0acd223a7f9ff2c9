/*
 * Asks the server to resend a verification message tagged with the device's language. On Main it
 * then stops loading and either shows an error or opens the verification prompt with the email and
 * password.
 */
package com.mitetro.vox

import com.mitetro.vox.network.VoxApiService
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun AuthActivity.requestResendVerification(email: String, password: String) {
    val response = VoxApiService.resendVerification(email, Locale.getDefault().toLanguageTag())
    withContext(Dispatchers.Main) {
        setLoading(false)
        if (!response.isSuccessful) {
            // Prefer the server's message, then the transport error, then a generic network error
            val errorMsg = response.body?.let {
                runCatching { JSONObject(it).optString("message") }.getOrNull()
            }?.takeIf { msg -> msg.isNotBlank() } ?: response.transportError ?: getString(R.string.network_error)
            showError(errorMsg)
            // Returning here keeps a failed request from reaching the verification prompt.
            return@withContext
        }
        promptVerification(email, password)
    }
}
