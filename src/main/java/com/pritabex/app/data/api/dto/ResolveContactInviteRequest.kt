package com.pritabex.app.data.api.dto

/** Names an invite either by its link or by its short code. */
data class ResolveContactInviteRequest(val link: String?, val invite: String?)
