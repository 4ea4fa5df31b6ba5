/*
 * Wraps pending join requests; the list defaults to empty when not supplied.
 */
package com.pritabex.app.data.model

data class PendingJoinRequestsResponse(val requests: List<PendingJoinRequest> = emptyList())
