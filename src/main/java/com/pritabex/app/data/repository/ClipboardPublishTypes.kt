package com.pritabex.app.data.repository

import app.auth.Account
import com.pritabex.app.data.model.ClipboardRecentApply
import com.pritabex.app.data.model.ClipboardRecentEvent

enum class PublishStatus { Published, TransientFailure, TerminalDisabled }

/**
 * The result of one clipboard publish: [published] is the relay's event id once it stored the
 * item; otherwise [status] and [reason] say why not. [discarded] marks a stored publish that was
 * dropped instead of sent.
 */
data class KeyResult(
    val published: Long?,
    val status: PublishStatus,
    val clientEventId: String? = null,
    val recipientDeviceIds: Set<String> = emptySet(),
    val reason: String? = null,
    val keyStatus: AccountKeyStatus? = null,
    val discarded: Boolean = false,
)

/** Why the last publish of [clientEventId] under [account] was not confirmed. */
data class SendError(
    val account: Account,
    val clientEventId: String,
    val message: String,
    val status: AccountKeyStatus? = null,
    val retryable: Boolean = false,
)

/** The pending publish's failure as the send screen shows it. */
data class DeliveryStatusPollingLambda(val message: String, val status: AccountKeyStatus?, val retryable: Boolean)

/** Recent clipboard items (decrypted where possible) and their applies. */
data class ClipboardHistory(val events: List<ClipboardRecentEvent>, val applies: List<ClipboardRecentApply>)

data class DeliveryResult(val status: DeliveryStatus, val rows: List<ClipboardRecipientDelivery>)
