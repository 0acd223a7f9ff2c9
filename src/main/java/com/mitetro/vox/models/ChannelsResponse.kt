/*
 * Gson wrapper for a channel list together with its error code.
 */
package com.mitetro.vox.models

data class ChannelsResponse(
    val error: Int,
    val channels: List<Channel>,
)
