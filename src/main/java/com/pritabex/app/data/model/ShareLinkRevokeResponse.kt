/*
 * Result of revoking a share link: its id and new status.
 */
package com.pritabex.app.data.model

data class ShareLinkRevokeResponse(val id: String, val status: String)
