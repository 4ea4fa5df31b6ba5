package com.pritabex.app.data.repository

/** A classified transfer failure: its code, whether a retry may help, the text shown and the HTTP status if any. */
class ApiException(
    val code: String,
    val retryable: Boolean,
    val userMessage: String,
    val status: Int? = null,
) : Exception(userMessage)

/** What the relay knows of a send attempt. */
enum class RelayOutcome { NOT_ATTEMPTED, DEFINITIVELY_REJECTED, AMBIGUOUS, ACCEPTED }

/** Whether a failed outbox record is kept for a retry or deleted. */
enum class RetryAction { Retain, Delete }

/** The phase a file send was in when it failed. */
enum class ImportStatus { Source, Staging, ForegroundService, Upload }
