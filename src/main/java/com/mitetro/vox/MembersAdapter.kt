/*
 * Binds each Member of the list to an item_member row. The holder looks up its three text views
 * once. Each bind fills the name, a localized role and a colored status, and sends row clicks to
 * the callback.
 */
package com.mitetro.vox

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mitetro.vox.models.Member

/**
 * Adapter pour la liste des membres d'un canal
 */
class MembersAdapter(
    private val members: List<Member>,
    private val onMemberClick: (Member) -> Unit
) : RecyclerView.Adapter<MembersAdapter.MemberViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_member, parent, false)
        return MemberViewHolder(view)
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        // RecyclerView passes positions from 0 until getItemCount. The role is lowercased before
        // matching, so any value other than owner or admin shows as member.
        val member = members[position]

        // Nom du membre
        holder.nameText.text = member.name

        // Rôle (Owner/Admin/Member)
        holder.roleText.text = when (member.role.lowercase()) {
            "owner" -> holder.itemView.context.getString(R.string.member_role_owner)
            "admin" -> holder.itemView.context.getString(R.string.member_role_admin)
            else -> holder.itemView.context.getString(R.string.member_role_member)
        }

        // Statut et couleur correspondante
        holder.statusText.text = when {
            // The branch order sets priority: banned beats blocked, and both beat presence.
            // Presence matches ignore case, so "Speaking" counts.
            member.isChannelBanned -> holder.itemView.context.getString(R.string.member_channel_banned)
            member.isBlocked -> holder.itemView.context.getString(R.string.contact_blocked_badge)
            member.status.equals("online", ignoreCase = true) -> holder.itemView.context.getString(R.string.member_status_online)
            member.status.equals("speaking", ignoreCase = true) -> holder.itemView.context.getString(R.string.member_status_speaking)
            else -> holder.itemView.context.getString(R.string.member_status_offline)
        }

        // Couleur du statut (banni ou bloqué, en ligne/parle, hors ligne)
        val statusColor = when {
            // These branches follow the label branches. Banned and blocked share one color, and
            // online and speaking share another. Any unknown status falls back to the secondary
            // color.
            member.isChannelBanned -> R.color.ptt_pressed
            member.isBlocked -> R.color.ptt_pressed
            member.status.equals("online", ignoreCase = true) ||
                    member.status.equals("speaking", ignoreCase = true) -> R.color.ptt_receiving
            else -> R.color.auth_text_secondary
        }
        // getColor turns the resource id into an actual color value before it is applied.
        holder.statusText.setTextColor(holder.itemView.context.getColor(statusColor))

        // Clic sur le membre
        holder.itemView.setOnClickListener {
            // Each bind resets the listener, so a recycled row reports its current member.
            onMemberClick(member)
        }
    }

    override fun getItemCount(): Int = members.size

    class MemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.memberNameText)
        val roleText: TextView = view.findViewById(R.id.memberRoleText)
        val statusText: TextView = view.findViewById(R.id.memberStatusText)
    }
}
