/*
 * Asks VoxApiService to join a channel by code, then on the main thread reloads the channel list
 * on success, or shows a short error toast otherwise.
 */
package com.mitetro.vox

import android.widget.Toast
import com.mitetro.vox.network.VoxApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Core request to join channel using a code.
 */

suspend fun MainActivity.requestJoinChannelByCode(userId: String, userToken: String, code: String) {
    val response = VoxApiService.joinChannel(userId, userToken, code)
    withContext(Dispatchers.Main) {
        if(response.isSuccessful) {
            loadChannels()
        } else {
            // No status detail reaches the user; every failure shows one join error.
            Toast.makeText(this@requestJoinChannelByCode, R.string.join_channel_error, Toast.LENGTH_SHORT).show()
        }
    }
}
