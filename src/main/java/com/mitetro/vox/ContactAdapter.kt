/*
 * Renders a fixed list of contacts into item_contact rows, each showing a name and one status
 * line. The status line joins an availability label with a pluralised count of shared channels,
 * and its colour depends on the blocked and offline states. Taps and long presses pass the contact
 * to callbacks, and the long-press callback does nothing unless one is supplied.
 */
package com.mitetro.vox

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mitetro.vox.models.Contact

class ContactAdapter(
    private val contacts: List<Contact>,
    private val onContactClick: (Contact) -> Unit,
    private val onContactLongClick: (Contact) -> Unit = { }
) : RecyclerView.Adapter<ContactAdapter.ContactViewHolder>() {

    class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.contactNameText)
        val statusText: TextView = view.findViewById(R.id.contactStatusText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_contact, parent, false)
        return ContactViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact = contacts[position]
        holder.nameText.text = contact.name

        val context = holder.itemView.context
        // Being blocked takes priority over status. Otherwise status is matched without regard to
        // case, and any value other than speaking or online, including an empty one, gets the
        // offline label.
        val statusLabel = if (contact.isBlocked) {
            context.getString(R.string.contact_blocked_badge)
        } else {
            when {
                contact.status.equals("speaking", ignoreCase = true) -> context.getString(R.string.member_status_speaking)
                contact.status.equals("online", ignoreCase = true) -> context.getString(R.string.member_status_online)
                else -> context.getString(R.string.member_status_offline)
            }
        }
        // The count is passed twice: first to choose the plural form, then as the format argument,
        // so a count of 1 and a count of 3 can use different wording.
        val sharedChannelsText = context.resources.getQuantityString(
            R.plurals.contact_shared_channels,
            contact.sharedChannelsCount,
            contact.sharedChannelsCount
        )
        holder.statusText.text = "$statusLabel · $sharedChannelsText"
        holder.statusText.visibility = View.VISIBLE
        // Blocked takes the colour first. Otherwise only a status equal to "offline", ignoring
        // case, gets the secondary colour, and every other status gets ptt_receiving.
        holder.statusText.setTextColor(holder.itemView.context.getColor(
            when {
                contact.isBlocked -> R.color.ptt_pressed
                contact.status.equals("offline", ignoreCase = true) -> R.color.auth_text_secondary
                else -> R.color.ptt_receiving
            }
        ))

        holder.itemView.setOnClickListener {
            onContactClick(contact)
        }

        holder.itemView.setOnLongClickListener {
            onContactLongClick(contact)
            // Returning true consumes the long press so the click callback does not also fire.
            true
        }
    }

    override fun getItemCount() = contacts.size
}
