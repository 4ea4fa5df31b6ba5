/*
 * Carries the apply-attempt ID, claim token, apply time and receipt signature; appliedFormat
 * defaults to null.
 */
package com.pritabex.app.data.model

data class ContactClipboardCopiedRequest(
    val applyAttemptId: String,
    val claimToken: String,
    val appliedAtUnixMs: Long,
    val receiptSignature: String,
    val appliedFormat: Int? = null
)
