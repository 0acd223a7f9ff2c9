/*
 * Asks VoxApiService to delete a channel, then on the main thread reloads the channel list when
 * the response succeeds, or shows a short error toast otherwise.
 */
package com.mitetro.vox

import android.widget.Toast
import com.mitetro.vox.network.VoxApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Core request to delete channel.
 */

suspend fun MainActivity.requestDeleteChannel(userId: String, userToken: String, channelId: String) {
    val response = VoxApiService.deleteChannel(userId, userToken, channelId)
    withContext(Dispatchers.Main) {
        if(response.isSuccessful) {
            loadChannels()
        } else {
            // Every unsuccessful status, whatever its code, gets this same toast.
            Toast.makeText(this@requestDeleteChannel, R.string.delete_channel_error, Toast.LENGTH_SHORT).show()
        }
    }
}
