/*
 * Holds a request id and an expiry timestamp string, which may be null.
 */
package com.pritabex.app.data.model

data class BrowseRequestCreated(
    val requestId: String,
    val expiresAtUtc: String?
)
