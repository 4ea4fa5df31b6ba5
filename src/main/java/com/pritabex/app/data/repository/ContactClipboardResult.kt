package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ContactClipboardOfferResponse

/** A contact-clipboard step that gave its value, or is pending for [reasonCode]. */
sealed interface ContactClipboardResult<out T> {
    data class Success<T>(val value: T) : ContactClipboardResult<T>

    data class Pending(val reasonCode: String, val retryable: Boolean) : ContactClipboardResult<Nothing>
}

/**
 * The end of confirming an applied offer: the offer (as the relay echoed it once acknowledged), its
 * journal key and format; when the receipt is still [unconfirmed], why, whether a retry may help,
 * and whether the confirmation can be sent again.
 */
data class ContactClipboardApplyOutcome(
    val offer: ContactClipboardOfferResponse,
    val key: String,
    val format: Int,
    val unconfirmed: Boolean = false,
    val reasonCode: String? = null,
    val retryable: Boolean = false,
    val canConfirmAgain: Boolean = false,
)
