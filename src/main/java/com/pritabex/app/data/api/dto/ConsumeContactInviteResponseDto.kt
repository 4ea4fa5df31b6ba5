/*
 * Holds the result of consuming an invite: a required status, plus an optional invite id and
 * replay flag.
 */
package com.pritabex.app.data.api.dto

data class ConsumeContactInviteResponseDto(
    val status: String,
    val inviteId: String? = null,
    val replay: Boolean? = null
)
