/*
 * Carries a single value: the largest upload size allowed, in bytes.
 */
package com.pritabex.app.data.model

data class ShareLinkUploadLimitsResponse(
    val maxUploadBytes: Long
)
