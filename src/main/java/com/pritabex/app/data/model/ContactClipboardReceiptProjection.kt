/*
 * Receipt of an applied offer: attempt id, apply time in Unix ms, signature, optional format.
 */
package com.pritabex.app.data.model

data class ContactClipboardReceiptProjection(
    val applyAttemptId: String,
    val appliedAtUnixMs: Long,
    val signature: String,
    val appliedFormat: Int? = null,
)
