/*
 * Gson model of a contact that combines presence status and block flags in both directions. name
 * picks the text to display.
 */
package com.mitetro.vox.models

import com.google.gson.annotations.SerializedName

data class Contact(
    @SerializedName("user_id")
    val userId: String,
    @SerializedName("display_name")
    val displayName: String? = null,
    val description: String? = null,
    val status: String = "offline",
    @SerializedName("shared_channels_count")
    val sharedChannelsCount: Int = 0,
    @SerializedName("is_blocked")
    val isBlocked: Boolean = false,
    @SerializedName("blocked_by_me")
    val blockedByMe: Boolean = false,
) {
    /**
     * Falls back to userId when displayName is null, empty or whitespace only; for example, "  "
     * shows the user id.
     */
    val name: String
        get() = displayName?.takeIf { it.isNotBlank() } ?: userId
}
