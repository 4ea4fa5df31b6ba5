/*
 * Payload for creating a contact invite; both device fields must be given, while scope falls back
 * to "contact" when omitted.
 */
package com.pritabex.app.data.api.dto

data class CreateContactInviteRequestDto(
    val createdByDeviceId: String,
    val createdByDeviceName: String,
    val scope: String = "contact"
)
