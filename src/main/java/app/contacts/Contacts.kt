package app.contacts

/** Why a contacts call failed; the repository reports these and the contacts screen words them. */
sealed interface InviteFailure {
    object NetworkError : InviteFailure

    /** No session, a session or account that changed during the call, or a 401. */
    object Unauthorized : InviteFailure

    object Unavailable : InviteFailure

    object RateLimited : InviteFailure

    data class Unexpected(val message: String) : InviteFailure

    data class RemoteError(val reason: InviteErrorReason) : InviteFailure
}

enum class InviteErrorReason { INVALID, EXPIRED, USED, REVOKED, OWN, NOT_CONTACT, SERVER, KEY, FORBIDDEN, UNAVAILABLE, FAILED }

enum class ContactPresence { ONLINE, OFFLINE, HIDDEN }

enum class SharedFolderRole { OWNER, EDITOR, READER, UNKNOWN }

enum class InvitationDirection { INCOMING, OUTGOING }

data class Contact(
    val contactUserId: String,
    val displayName: String,
    val nickname: String?,
    val revision: Long,
    val presence: ContactPresence,
    val lastSeenBucket: String?,
) {
    val id: String get() = contactUserId

    /** The nickname where one is set, else the account's own name. */
    val title: String get() = nickname?.takeIf { it.isNotBlank() } ?: displayName
}

data class ContactInvitation(
    val id: String,
    val direction: InvitationDirection,
    val status: String,
    val counterpartUserId: String?,
    val counterpartDisplayName: String?,
    val createdAtUtc: String,
    val expiresAtUtc: String?,
)

data class SharedFolder(
    val folderId: String,
    val displayName: String,
    val role: SharedFolderRole,
    val membershipStatus: String,
    val isOwner: Boolean,
    val joinedAtUtc: String?,
)

data class ContactAllowedActions(
    val canCreateInvitation: Boolean,
    val canRemoveContact: Boolean,
    val canRenameContact: Boolean,
    val canShareFolder: Boolean,
)

data class ContactsSnapshot(
    val snapshotRevision: Long,
    val generatedAtUtc: String,
    val contacts: List<Contact>,
    val incomingInvitations: List<ContactInvitation>,
    val outgoingInvitations: List<ContactInvitation>,
    val sharedFolders: List<SharedFolder>,
    val allowedActions: ContactAllowedActions,
)


/** The failure an HTTP status stands for on the contacts endpoints. */
fun Int.toHttpError(): InviteFailure =
    when (this) {
        401 -> InviteFailure.Unauthorized
        429 -> InviteFailure.RateLimited
        502, 503, 504 -> InviteFailure.Unavailable
        else -> InviteFailure.Unexpected("HTTP $this")
    }
