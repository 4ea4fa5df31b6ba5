/*
 * Holds one contact's data, with timestamps kept as strings and an optional presence. Every field
 * is nullable and defaults to null.
 */
package com.pritabex.app.data.api.dto

data class ContactDto(
    val contactUserId: String? = null,
    val displayName: String? = null,
    val nickname: String? = null,
    val status: String? = null,
    val createdAtUtc: String? = null,
    val acceptedAtUtc: String? = null,
    val revision: Long? = null,
    val presence: ContactPresenceDto? = null
)
