/*
 * Holds a required status string and an optional scope value.
 */
package com.pritabex.app.data.api.dto

data class ResolveContactInviteResponseDto(val status: String, val scope: String?)
