/*
 * Holds a contacts snapshot: contacts, incoming and outgoing invitations, shared folders, allowed
 * actions and revision, all nullable.
 */
package com.pritabex.app.data.api.dto

data class MeContactsSnapshotDto(
    val snapshotRevision: Long?,
    val generatedAtUtc: String?,
    val contacts: List<ContactDto>?,
    val incomingInvitations: List<ContactInvitationDto>?,
    val outgoingInvitations: List<ContactInvitationDto>?,
    val sharedFolders: List<ContactSharedFolderDto>?,
    val allowedActions: ContactAllowedActionsDto?,
)
