/*
 * Asks VoxApiService to create a channel, then on the main thread reloads the channel list when
 * the response succeeds, or shows a short error toast otherwise.
 */
package com.mitetro.vox

import android.widget.Toast
import com.mitetro.vox.network.VoxApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Core request to create channel.
 */

suspend fun MainActivity.requestCreateChannel(userId: String, userToken: String, name: String) {
    val response = VoxApiService.createChannel(userId, userToken, name)
    // Showing a toast needs the main thread.
    withContext(Dispatchers.Main) {
        if(response.isSuccessful) {
            loadChannels()
        } else {
            Toast.makeText(this@requestCreateChannel, R.string.create_channel_error, Toast.LENGTH_SHORT).show()
        }
    }
}
