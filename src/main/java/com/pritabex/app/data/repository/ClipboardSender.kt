package com.pritabex.app.data.repository

/** How a clip send ended. */
sealed interface SendResult

/** A send that did not happen: [code] names why, [retryable] whether trying again may help. */
data class SendFailure(val code: String, val retryable: Boolean) : SendResult
