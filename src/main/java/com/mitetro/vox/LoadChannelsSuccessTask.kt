/*
 * Runs on the UI thread once the channel request has returned. It stops the refresh spinner, then
 * either shows an error toast or replaces the activity's channel list. On success it also sends
 * the id-to-name map to preferences, the service and the adapter.
 */
package com.mitetro.vox

import android.widget.Toast
import com.google.gson.Gson
import com.mitetro.vox.models.ChannelsResponse
import com.mitetro.vox.network.VoxApiService
import com.mitetro.vox.utils.PreferencesManager

/**
 * Traite la réponse du chargement des canaux sur le fil UI.
 */
class LoadChannelsSuccessTask(
    private val activity: MainActivity,
    private val apiResponse: VoxApiService.ApiResponse
) {

    fun run() {
        activity.swipeRefreshLayout.isRefreshing = false

        if (!apiResponse.isSuccessful) {
            Toast.makeText(activity, R.string.load_channels_error, Toast.LENGTH_SHORT).show()
            return
        }

        val channelsResponse = Gson().fromJson(apiResponse.body, ChannelsResponse::class.java)

        // An error field of 200 means success. Any other value, for example 403, is formatted into
        // the api_error toast.
        if (channelsResponse.error == 200) {
            synchronized(activity.channels) {
                activity.channels.clear()
                activity.channels.addAll(channelsResponse.channels)
            }
            // The map is built after the lock is released. If two channels share an id, associate
            // keeps the last name.
            val knownChannels = activity.channels.associate { it.id to it.name }
            PreferencesManager.saveKnownChannels(activity, knownChannels)
            activity.voxService?.setKnownChannels(knownChannels)
            activity.adapter.notifyDataSetChanged()
        } else {
            Toast.makeText(
                activity,
                activity.getString(R.string.api_error, channelsResponse.error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
