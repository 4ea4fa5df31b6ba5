/*
 * Holds a failure code and whether the operation may be retried.
 */
package com.pritabex.app.data.repository

/**
 * Omitting retryable leaves it false.
 */
data class FailureResult(val code: String, val retryable: Boolean = false) : ContactClipboardSecurityOperation
