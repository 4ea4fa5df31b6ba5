/*
 * Claim on an offer: the apply attempt holding it and its deadline in Unix milliseconds.
 */
package com.pritabex.app.data.model

data class ContactClipboardOfferClaim(val applyAttemptId: String, val claimDeadlineUnixMs: Long)
