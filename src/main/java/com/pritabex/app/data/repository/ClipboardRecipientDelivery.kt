/*
 * Holds one recipient device's delivery state, with optional applied time and format.
 */
package com.pritabex.app.data.repository

data class ClipboardRecipientDelivery(
    val deviceId: String,
    val state: DeliveryStatus,
    val appliedAtUtc: String?,
    val appliedFormat: String?,
)
