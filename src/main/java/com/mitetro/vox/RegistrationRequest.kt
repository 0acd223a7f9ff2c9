/*
 * Submits a registration tagged with the device's language, then switches to the main thread to
 * hand the response to handleRegistrationResponse. If any exception is thrown along the way, it
 * shows the network error instead.
 */
package com.mitetro.vox

import com.mitetro.vox.network.VoxApiService
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun registerAccount(email: String, password: String, displayName: String, activity: AuthActivity) {
    try {
        val response = VoxApiService.register(email, password, displayName, Locale.getDefault().toLanguageTag())
        withContext(Dispatchers.Main) {
            handleRegistrationResponse(activity, response, email, password)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showRegistrationNetworkError(activity)
        }
    }
}
