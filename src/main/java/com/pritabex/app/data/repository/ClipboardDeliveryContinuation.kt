/*
 * Wraps a ClipboardRepository so that resume re-enters its delivery wait with null and zero
 * arguments.
 */
package com.pritabex.app.data.repository

class ClipboardDeliveryContinuation(
    private val owner: ClipboardRepository,
) {
    suspend fun resume(): ValueOrFailure<List<ClipboardRecipientDelivery>> =
        owner.awaitDeliveries(null, 0L, null, 0, 0L)
}
