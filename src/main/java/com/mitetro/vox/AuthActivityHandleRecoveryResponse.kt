/*
 * Handles a password-recovery reply by stopping the loading state before showing the reset prompt
 * or an error.
 */
package com.mitetro.vox

import com.mitetro.vox.network.VoxApiService
import org.json.JSONObject

fun AuthActivity.handleRecoveryResponse(response: VoxApiService.ApiResponse, email: String) {
    setLoading(false)
    if (response.isSuccessful && response.body != null) {
        // The server reports success as error code 200
        val errorCode = JSONObject(response.body).optInt("error")
        if (errorCode == 200) {
            promptPasswordReset(email)
        } else {
            // Any other code, including a missing or non-numeric field that optInt reads as 0, is
            // treated as user not found.
            showError(getString(R.string.lang_usernotfound))
        }
    } else {
        showError(getString(R.string.lang_error))
    }
}
