/*
 * Carries an invite id together with its secret for the resolve request.
 */
package com.pritabex.app.data.model

data class ResolveInviteRequest(val inviteId: String, val inviteSecret: String)
