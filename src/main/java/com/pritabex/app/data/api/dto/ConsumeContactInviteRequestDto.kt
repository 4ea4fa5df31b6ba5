/*
 * Holds the data sent when a device joins through a contact invite. The invite id, secret and code
 * are optional, but the joining device's id, name and public key must be given.
 */
package com.pritabex.app.data.api.dto

data class ConsumeContactInviteRequestDto(
    val inviteId: String? = null,
    val inviteSecret: String? = null,
    val code: String? = null,
    val joiningDeviceId: String,
    val joiningDeviceName: String,
    val joiningPlatform: String = "android",
    val joiningPublicKey: String,
    val joiningUserId: String? = null,
    val expectScope: String = "contact"
)
