/*
 * Leaves a channel through VoxApiService and, on the main thread, reloads channels only when a
 * successful response's JSON error field equals 200; other outcomes show a leave, API or network
 * error toast.
 */
package com.mitetro.vox

import android.widget.Toast
import com.mitetro.vox.network.VoxApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Core request to leave channel.
 */

suspend fun MainActivity.requestLeaveChannel(userId: String, userToken: String, channelId: String) {
    try {
        val response = VoxApiService.leaveChannel(userId, userToken, channelId)
        withContext(Dispatchers.Main) {
            if (response.isSuccessful && response.body != null) {
                val jsonObject = JSONObject(response.body)
                // A missing error key gives 0, not 200, so it shows the leave error toast.
                val error = jsonObject.optInt("error")

                if (error == 200) {
                    loadChannels()
                } else {
                    Toast.makeText(this@requestLeaveChannel, R.string.leave_channel_error, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this@requestLeaveChannel, R.string.api_error, Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@requestLeaveChannel, R.string.network_error, Toast.LENGTH_SHORT).show()
        }
    }
}
