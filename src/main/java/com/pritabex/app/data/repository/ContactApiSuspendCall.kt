/*
 * Runs one contact API call chosen by kind: accept folder membership, decline folder membership,
 * or set a nickname.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.api.dto.SetContactNicknameRequestDto

internal class ContactApiSuspendCall(
    private val kind: Int,
    private val repository: ContactsRepository,
    private val contactId: String,
    private val payload: String?,
) {
    suspend fun call(): Any? {
        with(repository.api) {
            // Kinds 0 and 1 throw IllegalArgumentException when payload is null. Any other kind
            // sets the nickname from the trimmed payload, and a null payload passes through as
            // null.
            return when (kind) {
                0 -> acceptFolderMembership(contactId, requireNotNull(payload))
                1 -> declineFolderMembership(contactId, requireNotNull(payload))
                else -> setContactNickname(
                    contactId,
                    SetContactNicknameRequestDto(payload?.trim()),
                )
            }
        }
    }
}
