/*
 * Binds a fixed list of channels into RecyclerView rows inflated from item_channel, filling each
 * row's name, badge, type icon, member count, speaking indicator, status line and mute button.
 * Radio state, mute state and the current user are read through callbacks on every bind rather
 * than stored, so a row shows their current values only when it is rebound. Taps, long presses and
 * mute taps pass the row's channel to lambdas supplied by the caller. The view holder looks up the
 * row's child views once, and binding then only sets their contents.
 */
package com.mitetro.vox

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mitetro.vox.models.Channel

/**
 * The list is read by index and by size and is never changed here, so a caller that changes its
 * contents must notify the adapter for rows to update.
 */
class ChannelAdapter(
    private val channels: List<Channel>,
    private val currentUserId: () -> String?,
    private val isRadioEnabled: () -> Boolean,
    private val onChannelClick: (Channel) -> Unit,
    private val onChannelLongClick: (Channel) -> Unit,
    private val isChannelMuted: (Channel) -> Boolean,
    private val onChannelMuteClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    /**
     * Each child view is looked up once when a row is inflated, and the holder is reused for other
     * positions, so every bind must overwrite whatever an earlier channel left in these views.
     */
    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.channelNameText)
        val channelBadge: TextView = view.findViewById(R.id.channelBadge)
        val statusText: TextView = view.findViewById(R.id.channelStatusText)
        val membersCountText: TextView = view.findViewById(R.id.channelMembersCountText)
        val speakingIndicator: ImageView = view.findViewById(R.id.speakingIndicator)
        val muteButton: ImageView = view.findViewById(R.id.channelMuteButton)
        val typeIcon: ImageView = view.findViewById(R.id.channelTypeIcon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        val radioEnabled = isRadioEnabled()
        val muted = isChannelMuted(channel)
        // A channel counts as speaking whenever it has any non-null speakerId, whoever that
        // speaker is.
        val isSpeaking = channel.speakerId != null

        holder.nameText.text = channel.name

        // The owner badge appears only when this comparison is true and the channel is not
        // blocked.
        val isOwner = channel.ownerId == currentUserId()
        
        // Handle badges: Blocked status OR Owner status
        if (channel.isChannelBlocked) {
            // The background and text colour are set in both visible branches because a recycled
            // row may still carry the other badge's styling.
            holder.channelBadge.visibility = View.VISIBLE
            holder.channelBadge.setText(R.string.status_blocked)
            holder.channelBadge.setBackgroundResource(R.drawable.bg_channel_blocked_badge)
            holder.channelBadge.setTextColor(holder.itemView.context.getColor(android.R.color.white))
        } else if (isOwner) {
            holder.channelBadge.visibility = View.VISIBLE
            holder.channelBadge.setText(R.string.member_role_owner)
            holder.channelBadge.setBackgroundResource(R.drawable.bg_channel_owner_badge)
            holder.channelBadge.setTextColor(holder.itemView.context.getColor(R.color.radio_lcd_text))
        } else {
            holder.channelBadge.visibility = View.GONE
        }

        // Only the exact value "private" picks the private icon and hides the member count, and
        // any other type is treated as a group channel.
        if (channel.type == "private") {
            holder.typeIcon.setImageResource(R.mipmap.private_channel_foreground)
            holder.membersCountText.visibility = View.GONE
        } else {
            holder.typeIcon.setImageResource(R.mipmap.group_channel_foreground)
            holder.membersCountText.visibility = View.VISIBLE
            holder.membersCountText.text = holder.itemView.context.getString(R.string.members_count_prefix, channel.membersCount)
        }

        // The indicator needs both a speaker and radio on, so a speaking channel shows no
        // indicator while the radio is off.
        holder.speakingIndicator.visibility = if (isSpeaking && radioEnabled) View.VISIBLE else View.GONE

        // Branch order sets the priority: radio off, then speaking, then muted, then listening.
        // For example, a muted channel with an active speaker shows the transmitting label, not
        // the muted one.
        when {
            !radioEnabled -> {
                holder.statusText.setText(R.string.channel_status_off)
                holder.statusText.setTextColor(holder.itemView.context.getColor(R.color.auth_text_secondary))
            }
            isSpeaking -> {
                holder.statusText.setText(R.string.status_transmitting_label)
                holder.statusText.setTextColor(holder.itemView.context.getColor(R.color.ptt_receiving))
            }
            muted -> {
                holder.statusText.setText(R.string.channel_status_muted)
                holder.statusText.setTextColor(holder.itemView.context.getColor(R.color.ptt_pressed))
            }
            else -> {
                holder.statusText.setText(R.string.channel_status_listening)
                holder.statusText.setTextColor(holder.itemView.context.getColor(R.color.ptt_receiving))
            }
        }

        // A disabled button does not handle taps, so onChannelMuteClick is not reached while the
        // radio is off. Alpha gives three levels: 0.2 when the radio is off, 1.0 when muted, 0.55
        // when unmuted.
        holder.muteButton.isEnabled = radioEnabled
        holder.muteButton.isSelected = muted
        holder.muteButton.alpha = when {
            !radioEnabled -> 0.2f
            muted -> 1.0f
            else -> 0.55f
        }
        // Listeners are replaced on every bind so each one captures the channel now at this
        // position, not one from an earlier use of the holder.
        holder.muteButton.setOnClickListener {
            onChannelMuteClick(channel)
        }

        holder.itemView.setOnClickListener {
            onChannelClick(channel)
        }

        holder.itemView.setOnLongClickListener {
            onChannelLongClick(channel)
            // Returning true consumes the long press, so the normal click listener does not also
            // fire.
            true
        }
    }

    override fun getItemCount() = channels.size
}
