package com.pritabex.app.data.repository

/** The contact clipboard send, under the name the first commit's merged lambdas use for it. */
typealias ClipboardSender = ContactClipboardRepository

/** How a clip send ended. */
sealed interface SendResult

/** A send the relay took: [receipt] is what the offer's post returned. */
data class SendSuccess(val receipt: Any?) : SendResult
