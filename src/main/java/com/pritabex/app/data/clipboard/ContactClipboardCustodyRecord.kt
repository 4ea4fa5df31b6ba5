/*
 * Holds a contact's clipboard key custody: an active key set, retained older sets, a pending set
 * and an optional repair intent.
 */
package com.pritabex.app.data.clipboard

data class ContactClipboardCustodyRecord(
    val version: Int = 3,
    val active: ContactClipboardLocalKeySet? = null,
    val retained: List<ContactClipboardLocalKeySet> = emptyList(),
    val pending: ContactClipboardLocalKeySet? = null,
    val repair: ContactKeyRepairIntent? = null,
)
