package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardLatestResponse

/**
 * Pairs a latest-clipboard response with the ClipboardContentType disposition assigned to it.
 */
data class ClipboardLatestDecryptResult(
    val event: ClipboardLatestResponse,
    val disposition: ClipboardContentType,
)
