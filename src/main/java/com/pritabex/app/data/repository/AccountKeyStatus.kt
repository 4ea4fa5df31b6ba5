package com.pritabex.app.data.repository

/** Why the account clipboard key is not ready for this session; [reason] is the code shown in brackets. */
enum class AccountKeyStatus(val reason: String) {
    SessionUnavailable("key_or_session_unavailable"),
    AccountKeyUnavailable("account_key_unavailable"),
    ClipboardEncryptionDisabled("clipboard_encryption_disabled"),
    FleetWaitingForEnablement("fleet_waiting_for_enablement"),
    PolicyUnknown("encryption_policy_unknown"),
    RelayDoesNotNegotiate("relay_does_not_negotiate"),
    ;

    fun message(): String =
        when (this) {
            SessionUnavailable -> "The encryption key or sign-in session is not ready. Keep a trusted device online and retry; this item remains local."
            AccountKeyUnavailable -> "This device does not hold the account's encryption key yet. Keep a trusted device online and retry."
            ClipboardEncryptionDisabled -> "Clipboard encryption is turned off for this account, so nothing was sent."
            FleetWaitingForEnablement -> "Some devices of this account do not support encrypted clipboard yet. Update them, then retry."
            PolicyUnknown -> "The relay's encryption settings could not be read. Check the connection and retry."
            RelayDoesNotNegotiate -> "This relay does not support encrypted clipboard sync."
        } + " [$reason]"
}

/** How a stored clipboard payload could be opened. */
enum class ClipboardContentType { Opened, KeyNotHeld, Invalid }

/** The outcome of opening one payload; [plaintext] is set only when it opened, and the caller zeroes it. */
class ClipboardCipherResult(val status: ClipboardContentType, val plaintext: ByteArray?)

/** A looked-up account key (or a failed lookup, with no key) for one identity, version and device key, until [expiresAtNanos]. */
data class AccountKeyReadiness(
    val identity: app.auth.Account,
    val keyVersion: Int,
    val fingerprint: String,
    val expiresAtNanos: Long,
    val keyBase64: String?,
)

/** The clipboard E2E policy last fetched for [identity], kept for a short while. */
data class ClipboardPolicyCacheEntry(
    val identity: app.auth.Account,
    val policy: com.pritabex.app.data.model.ClipboardE2ePolicyResponse,
    val fetchedAtMillis: Long,
)
