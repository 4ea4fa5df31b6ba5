package com.pritabex.app.data.model

/**
 * A device asks to join through an invite. A device that is already signed in sends its access
 * token as authJoinToken; a new device then waits for the owner to approve joinRequestId.
 */
data class ConsumeInviteRequest(
    val inviteId: String?,
    val inviteSecret: String?,
    val joinRequestId: String,
    val deviceName: String,
    val platform: String,
    val publicKey: String?,
    val authJoinToken: String?,
    val inviteToken: String?,
    val encryptionPublicKey: String?,
)
