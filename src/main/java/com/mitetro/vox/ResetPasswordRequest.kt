package com.mitetro.vox

import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.mitetro.vox.network.VoxApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Completes a password reset against the Vox API resetPassword action, given the email, the reset token
// and the new password. On failure the server's message is shown, then the transport error, then a
// generic failure text.
internal suspend fun resetPasswordRequest(
    email: String, resetToken: String, newPassword: String,
    dialog: AlertDialog, activity: AuthActivity, passwordInput: TextInputEditText
) {
    // The request runs on the caller's dispatcher. Only the UI updates below switch to the main
    // thread.
    val response = VoxApiService.resetPassword(email, resetToken, newPassword)
    withContext(Dispatchers.Main) {
        // Re-enabled on every outcome so the user can submit again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        val body = response.body
        // A missing "error" field reads as 0 through optInt, and a body that is not JSON as null,
        // so both count as a failure.
        if (response.isSuccessful && body != null && runCatching { JSONObject(body).optInt("error") }.getOrNull() == 200) {
            dialog.dismiss()
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.information)
                .setMessage(R.string.password_changed_login)
                .setPositiveButton(R.string.lang_ok, null)
                .show()
            activity.showBlock(activity.blockLogin)
        } else {
            // A blank or unparsable message falls through to the transport error, then to the
            // generic text.
            passwordInput.error = body?.let { runCatching { JSONObject(it).optString("message") }.getOrNull() }
                ?.takeIf { it.isNotBlank() } ?: response.transportError
                ?: activity.getString(R.string.password_reset_failed)
        }
    }
}
