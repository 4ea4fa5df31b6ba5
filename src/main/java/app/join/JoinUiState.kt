/*
 * Holds the UI state for joining through an invite link, as an immutable data class whose copies
 * replace one another.
 */
package app.join

data class JoinUiState(
    val inviteLink: String,
    val deviceName: String,
    val openedFromLink: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    val pendingMembershipFolderId: String? = null,
    val pendingMembershipUserId: String? = null,
    val inviteKind: InviteKind? = null,
    val isResolvingInviteKind: Boolean = false,
    val waitingForDeviceApproval: Boolean = false,
    val pairingFingerprint: String? = null,
    val approvalStatus: String? = null,
) {
    /**
     * Needs only the device name. Every other field gets the same value as its default, so this
     * equals calling the primary constructor with deviceName and an empty inviteLink.
     */
    constructor(deviceName: String) : this(
        inviteLink = "",
        deviceName = deviceName,
        openedFromLink = false,
        isLoading = false,
        error = null,
        pendingMembershipFolderId = null,
        pendingMembershipUserId = null,
        inviteKind = null,
        isResolvingInviteKind = false,
        waitingForDeviceApproval = false,
        pairingFingerprint = null,
        approvalStatus = null,
    )
}

/** What an invite joins: another device of the own account, a shared folder or a contact. */
enum class InviteKind { AccountDevice, FolderShare, ContactInvite }
