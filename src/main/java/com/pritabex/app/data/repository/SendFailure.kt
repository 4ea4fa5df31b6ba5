package com.pritabex.app.data.repository

/**
 * A manual clipboard send that did not go out: [reason] names why (`"session_changed"` when the
 * session switched before sending), and [retryable] whether sending again may help.
 */
data class SendFailure(val reason: String, val retryable: Boolean) : SendResult
