package com.mitetro.vox.models

import com.google.gson.annotations.SerializedName

data class Member(
    @SerializedName("user_id") val id: String,
    val name: String,
    val role: String,
    @SerializedName("membership_status") val membershipStatus: String = "active",
    val muted: Boolean = false,
    val status: String = "offline",
    /** Did the member block this user? */
    @SerializedName("is_blocked") val isBlocked: Boolean = false,
    /** Did this user block the member? */
    @SerializedName("blocked_by_me") val blockedByMe: Boolean = false,
    /** Date the member joined the channel, empty if unknown. */
    @SerializedName("joined_at") val joinedAt: String = "",
) {
    /**
     * Matching ignores case, so "Banned" or "BANNED" count; any other membership status, including
     * the default "active", reads as not banned.
     */
    val isChannelBanned: Boolean get() = membershipStatus.equals("banned", ignoreCase = true)
}
