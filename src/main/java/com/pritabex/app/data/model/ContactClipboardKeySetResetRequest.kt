package com.pritabex.app.data.model

/**
 * Carries no key fields; accountKeyApprovalConfirmed also defaults to true here.
 */
data class ContactClipboardKeySetResetRequest(
    val relayDomain: String,
    val resetId: String,
    val expectedDirectoryRevision: Long,
    val expectedGrantEpoch: Long,
    val accountKeyApprovalConfirmed: Boolean = true,
)
