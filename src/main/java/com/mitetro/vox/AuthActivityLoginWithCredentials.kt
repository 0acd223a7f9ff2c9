/*
 * Sends a login request and routes its outcome to the activity's UI. The request runs in the
 * caller's coroutine context. Each result then switches to Dispatchers.Main, clears loading and
 * either authenticates with the raw body, asks for a username, or shows an error.
 */
package com.mitetro.vox

import com.mitetro.vox.network.VoxApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun AuthActivity.loginWithCredentials(email: String, pass: String) {
    try {
        val response = VoxApiService.login(email, pass)
        withContext(Dispatchers.Main) {
            setLoading(false)
            if (response.isSuccessful && response.body != null) {
                val json = JSONObject(response.body)
                // The server reports success as error code 200
                val errorCode = json.optInt("error")
                if (errorCode == 200) {
                    authenticate(response.body)
                } else if (json.optString("error") == "registration_incomplete") {
                    promptUsername(email, pass)
                } else {
                    showError(getString(R.string.lang_errorlogin))
                }
            } else {
                val errorText = response.body?.let {
                    runCatching { JSONObject(it).optString("error") }.getOrNull()
                }
                when (errorText) {
                    "invalid_credentials" -> showError(getString(R.string.invalid_login_or_password))
                    else -> showError(getString(R.string.invalid_login_or_password))
                }
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            setLoading(false)
            showError(getString(R.string.network_error))
        }
    }
}
