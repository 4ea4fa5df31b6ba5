/*
 * Body that finishes an upload; its only field, contentHash, is optional and defaults to null.
 */
package com.pritabex.app.data.model

data class ShareLinkUploadCompleteRequest(
    val contentHash: String? = null
)
