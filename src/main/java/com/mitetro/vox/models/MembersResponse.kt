/*
 * Holds a parsed member-list reply: an error code, the members, and visibility flags read from
 * snake_case JSON keys.
 */
package com.mitetro.vox.models

import com.google.gson.annotations.SerializedName

data class MembersResponse(
    val error: Int,
    val members: List<Member> = emptyList(),
    @SerializedName("members_visible") val membersVisible: Boolean = true,
    @SerializedName("allow_member_list") val allowMemberList: Int = 1,
)
