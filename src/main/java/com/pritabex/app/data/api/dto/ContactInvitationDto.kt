/*
 * Carries one contact invitation from the API; each field is nullable and defaults to null.
 */
package com.pritabex.app.data.api.dto

data class ContactInvitationDto(
    val id: String? = null,
    val direction: String? = null,
    val status: String? = null,
    val counterpartUserId: String? = null,
    val counterpartDisplayName: String? = null,
    val createdAtUtc: String? = null,
    val expiresAtUtc: String? = null
)
