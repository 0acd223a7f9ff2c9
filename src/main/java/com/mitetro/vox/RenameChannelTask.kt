/*
 * Sends the rename from a coroutine and reduces the reply to one success flag. That flag goes to
 * RenameChannelResultTask on the main thread, which reloads the channels or shows a toast.
 */
package com.mitetro.vox

import com.mitetro.vox.models.Channel
import com.mitetro.vox.network.VoxApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Renomme un canal via l'API puis transmet le résultat au fil UI.
 */
class RenameChannelTask(
    private val userId: String,
    private val token: String,
    private val channel: Channel,
    private val newName: String,
    private val activity: MainActivity,
    private val onComplete: (Boolean) -> Unit
) {

    suspend fun run() {
        val response = VoxApiService.renameChannel(
            userId,
            token,
            channel.id,
            newName
        )

        // True only when the HTTP call succeeded and the JSON error field equals 200. A null body
        // or unparsable JSON gives false.
        val renamed = response.isSuccessful &&
                response.body?.let {
                    runCatching { JSONObject(it).optInt("error") == 200 }.getOrDefault(false)
                } == true

        withContext(Dispatchers.Main) {
            RenameChannelResultTask(renamed, activity, onComplete).run()
        }
    }
}
