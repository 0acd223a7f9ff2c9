/*
 * Turns a registration response into a UI outcome after clearing the loading state. A successful
 * response with a body is judged by its numeric error field. Any other response is read for a
 * string error that selects verification or login, and falls back to an error message.
 */
package com.mitetro.vox

import com.mitetro.vox.network.VoxApiService
import org.json.JSONObject

fun handleRegistrationResponse(activity: AuthActivity, response: VoxApiService.ApiResponse, email: String, password: String) {
    activity.setLoading(false)
    val body = response.body
    if (response.isSuccessful && body != null) {
        // optInt yields 0 when the field is missing, which lands in the generic error branch.
        val errCode = JSONObject(body).optInt("error")
        when (errCode) {
            200 -> activity.promptVerification(email, password)
            101 -> activity.showError(activity.getString(R.string.regemailexist))
            else -> activity.showError(activity.getString(R.string.lang_error))
        }
        return
    }
    // A body that is not JSON gives null here, so both special cases are skipped.
    val apiError = body?.let { runCatching { JSONObject(it).optString("error") }.getOrNull() }
    if (apiError == "email_verification_required") {
        activity.resendVerificationAndPrompt(email, password)
        return
    }
    if (apiError == "already_registered") {
        activity.showError(activity.getString(R.string.account_already_registered))
        activity.showBlock(activity.blockLogin)
        return
    }
    // Prefer the server's message, then the transport error, then the HTTP status code
    val message = body?.let { runCatching { JSONObject(it).optString("message") }.getOrNull() }?.takeIf { it.isNotBlank() }
        ?: response.transportError?.let { activity.getString(R.string.network_error_detail, it) }
        ?: activity.getString(R.string.http_error_detail, response.code)
    activity.showError(message)
}
