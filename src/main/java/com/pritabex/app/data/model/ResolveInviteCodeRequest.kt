/*
 * Carries a single invite code string for the resolve request.
 */
package com.pritabex.app.data.model

data class ResolveInviteCodeRequest(val code: String)
