/*
 * Gson wrapper for the contact list together with its error code.
 */
package com.mitetro.vox.models

data class ContactsResponse(
    val error: Int,
    val contacts: List<Contact> = emptyList(),
)
