package com.mitetro.vox

import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.mitetro.vox.network.VoxApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// One Vox API verification attempt. Success is error 200 in the reply; anything else keeps the user on
// the code entry and shows the server's message, the transport error, or a generic error text.
internal suspend fun verifyEmailRequest(
    email: String, code: String, dialog: AlertDialog, activity: AuthActivity,
    password: String, inputLayout: TextInputLayout
) {
    val response = VoxApiService.verifyEmail(email, code)
    withContext(Dispatchers.Main) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        val body = response.body
        // Parsed only for a successful response with a body that is JSON. Otherwise reply is null.
        val reply = if (response.isSuccessful && body != null) runCatching { JSONObject(body) }.getOrNull() else null
        // A null reply never equals 200, and a missing error field reads as 0. When reply exists,
        // its message is shown as is, with lang_error only if the key is absent. The later
        // fallbacks apply only to failed or bodiless responses.
        if (reply?.optInt("error") == 200) {
            dialog.dismiss()
            // Account verified: prompt for the username to complete registration.
            activity.promptUsername(email, password)
        } else {
            // Keep the dialog open so the code can be retried, and show why it failed.
            inputLayout.error = reply?.optString("message", activity.getString(R.string.lang_error))
                ?: body?.let { runCatching { JSONObject(it).optString("message") }.getOrNull() }
                    ?.takeIf { it.isNotBlank() } ?: response.transportError
                ?: activity.getString(R.string.lang_error)
        }
    }
}
