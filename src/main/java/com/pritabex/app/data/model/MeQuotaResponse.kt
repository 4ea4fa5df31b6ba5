/*
 * Quota lookup reply; user, participant and plan may each be null.
 */
package com.pritabex.app.data.model

data class MeQuotaResponse(val userId: String?, val participantId: String? = null, val plan: String? = null)
