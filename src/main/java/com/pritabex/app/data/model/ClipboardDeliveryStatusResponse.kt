/*
 * Per-target delivery status of a clipboard event, which by default is unapplied with a null time
 * and format.
 */
package com.pritabex.app.data.model

data class ClipboardDeliveryStatusResponse(
    val eventId: Long,
    val targetDeviceId: String,
    val applied: Boolean = false,
    val appliedAtUtc: String? = null,
    val appliedFormat: String? = null,
)
