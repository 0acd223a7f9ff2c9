/*
 * Sends the chosen username to the Vox API, then on the main thread either signs in through the
 * activity with the reply body or shows an error on the input.
 */
package com.mitetro.vox

import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.mitetro.vox.network.VoxApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Finishes registration with the chosen username and signs in with the returned session on success.
internal suspend fun completeRegistrationRequest(
    email: String, password: String, username: String,
    dialog: AlertDialog, activity: AuthActivity, inputLayout: TextInputLayout
) {
    val response = VoxApiService.completeRegistration(email, password, username)
    withContext(Dispatchers.Main) {
        // Re-enabled on every outcome so the user can submit again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        val body = response.body
        if (response.isSuccessful && body != null && activity.authenticate(body)) {
            dialog.dismiss()
        } else {
            // Uses the server's message only when the body is JSON with a non-blank "message",
            // otherwise the generic failure text.
            inputLayout.error = body?.let { runCatching { JSONObject(it).optString("message") }.getOrNull() }
                ?.takeIf { it.isNotBlank() }
                ?: activity.getString(R.string.username_failed)
        }
    }
}
