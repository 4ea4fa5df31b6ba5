package app.ui.files

import app.auth.Account
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.repository.ApiErrors
import com.pritabex.app.data.repository.LocalTrustState

/** The trust state of a contact's file identity, as the security review shows it. */
typealias IdentityTrustState = LocalTrustState

/** The "[code]" tag at the end of a stored transfer error; its first group is the code. */
internal val ApiErrors.errorCodePattern: Regex get() = ApiErrors.ErrorCodeRegex

/** Error codes that Set up contact files can clear. */
internal val ApiErrors.setupRequiredCodes: Set<String> get() = ApiErrors.LocalKeySetupCodes

/** Runs [action] only while [identity] is the signed-in one; no identity is never the signed-in one. */
internal fun <T> EncryptedSessionStore.runIfIdentity(identity: Account?, action: () -> T): T =
    runIfIdentity(identity ?: throw ClipMismatchException(), action)

/** Runs [action] with [identity] only while it is the signed-in one. */
internal fun <T> EncryptedSessionStore.runIfIdentity(identity: Account, action: (Account) -> T): T =
    runIfIdentity(identity) { action(identity) }
