package com.mitetro.vox

import com.mitetro.vox.network.VoxApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Charge les canaux via l'API puis met à jour l'UI sur le fil principal.
 */
class LoadChannelsTask(
    private val userId: String,
    private val token: String,
    private val activity: MainActivity
) {

    suspend fun run() {
        // Exceptions thrown by the request or by the success handler both end in the failure task,
        // on the main thread.
        try {
            val response = VoxApiService.getChannels(userId, token)

            withContext(Dispatchers.Main) {
                LoadChannelsSuccessTask(activity, response).run()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                LoadChannelsFailureTask(activity).run()
            }
        }
    }
}
