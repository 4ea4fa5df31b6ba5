package com.pritabex.app.data.model

/**
 * Carries no key fields; explicitOwnerIntent also defaults to true here.
 */
data class ContactClipboardKeySetResetRequest(
    val relayDomain: String,
    val resetId: String,
    val expectedDirectoryRevision: Long,
    val expectedGrantEpoch: Long,
    val explicitOwnerIntent: Boolean = true,
)
