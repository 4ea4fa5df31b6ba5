/*
 * Carries optional link and invite values and a required user public key.
 */
package com.pritabex.app.data.api.dto

data class ConsumeContactInviteRequest(val link: String?, val invite: String?, val userPublicKey: String)
