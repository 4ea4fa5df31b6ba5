/*
 * Server reply saying whether an envelope acknowledgement was accepted.
 */
package com.pritabex.app.data.model

data class AccountKeyEnvelopeAckResponse(val acknowledged: Boolean)
