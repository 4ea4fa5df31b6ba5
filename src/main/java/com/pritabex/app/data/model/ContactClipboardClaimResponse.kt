/*
 * Pairs a clipboard offer with a claim token, an apply-attempt ID and a millisecond Unix deadline.
 */
package com.pritabex.app.data.model

data class ContactClipboardClaimResponse(
    val offer: ContactClipboardOfferResponse,
    val claimToken: String,
    val applyAttemptId: String,
    val claimDeadlineUnixMs: Long
)
