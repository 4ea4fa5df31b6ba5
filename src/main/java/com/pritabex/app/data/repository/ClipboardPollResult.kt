package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardLatestResponse

/** Result of one clipboard poll. */
data class ClipboardPollResult(
    val event: ClipboardLatestResponse,
    val retryableKeyUnavailable: Boolean = false,
    val terminalInvalid: Boolean = false,
)
