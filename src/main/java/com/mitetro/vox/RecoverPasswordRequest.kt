/*
 * Sends a password-recovery request tagged with the device's language, then reports the response
 * or failure to the activity on the main thread.
 */
package com.mitetro.vox

import com.mitetro.vox.network.VoxApiService
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun recoverPasswordRequest(email: String, activity: AuthActivity) {
    try {
        val response = VoxApiService.recoverPassword(email, Locale.getDefault().toLanguageTag())
        withContext(Dispatchers.Main) {
            activity.handleRecoveryResponse(response, email)
        }
    } catch (e: Exception) {
        // Any exception, whatever its cause, ends in this one failure callback.
        withContext(Dispatchers.Main) {
            activity.handleRecoveryFailure()
        }
    }
}
