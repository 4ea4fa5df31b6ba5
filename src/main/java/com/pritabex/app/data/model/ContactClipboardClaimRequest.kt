/*
 * Claims an offer for one apply attempt, tied to its revision and envelope digest.
 */
package com.pritabex.app.data.model

data class ContactClipboardClaimRequest(val applyAttemptId: String, val revision: Long, val envelopeDigest: String)
