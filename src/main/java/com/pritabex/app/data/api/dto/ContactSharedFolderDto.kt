/*
 * Describes one shared folder linked to a contact; every field is nullable and defaults to null.
 */
package com.pritabex.app.data.api.dto

data class ContactSharedFolderDto(
    val folderId: String? = null,
    val displayName: String? = null,
    val role: String? = null,
    val membershipStatus: String? = null,
    val isOwner: Boolean? = null,
    val joinedAtUtc: String? = null
)
