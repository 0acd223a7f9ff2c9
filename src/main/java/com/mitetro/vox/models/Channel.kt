/*
 * Gson model of one channel whose snake_case JSON keys map to camelCase properties. Contact
 * sharing and member-list permissions come as Int flags, not Booleans, and speakerId is the only
 * mutable field.
 */
package com.mitetro.vox.models

import com.google.gson.annotations.SerializedName

data class Channel(
    @SerializedName("channel_id")
    val id: String,
    val name: String,
    val description: String? = null,
    val type: String = "group",
    @SerializedName("owner_id")
    val ownerId: String = "",
    @SerializedName("allow_contact_sharing")
    val allowContactSharing: Int = 1,
    @SerializedName("allow_member_list")
    val allowMemberList: Int = 1,
    @SerializedName("members_count")
    val membersCount: Int = 0,
    @SerializedName("online_count")
    val onlineCount: Int = 0,
    @SerializedName("membership_status")
    val membershipStatus: String = "active",
    @SerializedName("speaker_id")
    var speakerId: String? = null,
) {
    /**
     * Matching ignores case, so "Banned" also blocks, while every other status, including
     * "active", gives false.
     */
    val isChannelBlocked: Boolean
        get() = membershipStatus.equals("banned", ignoreCase = true)
}
