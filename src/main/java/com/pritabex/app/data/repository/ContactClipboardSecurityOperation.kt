package com.pritabex.app.data.repository

/** The outcome of a contact-clipboard key or trust operation: [ServiceSuccess] or [FailureResult]. */
sealed interface ContactClipboardSecurityOperation

data class ServiceSuccess<T>(val value: T) : ContactClipboardSecurityOperation
