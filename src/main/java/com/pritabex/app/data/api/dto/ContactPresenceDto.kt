/*
 * Carries a contact's presence state and last-seen bucket, both nullable strings defaulting to
 * null.
 */
package com.pritabex.app.data.api.dto

data class ContactPresenceDto(
    val state: String? = null,
    val lastSeenBucket: String? = null
)
