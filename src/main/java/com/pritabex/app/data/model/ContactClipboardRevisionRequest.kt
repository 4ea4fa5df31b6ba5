/*
 * Data class holding a single Long field, expectedRevision.
 */
package com.pritabex.app.data.model

data class ContactClipboardRevisionRequest(
    val expectedRevision: Long,
)
