/*
 * Turns relay responses, thrown exceptions and stored error text into short snake_case codes, each
 * with a retry flag and a guidance message. parseRelayError and classifyTransferError build
 * ApiException values. Codes that are keys of UserMessagesByCode are routed through manualE2eError
 * so they share one message table. Stored error text is read as ending in a "[code]" or "[code;
 * HTTP nnn]" tag. containsNonRetryableCode and resolveRetryAction use that tag to choose between
 * deleting and retaining an attempt, and localizeErrorMessage uses it to pick a string resource.
 * The code sets at the bottom are built from each other, so their declaration order matters.
 */
package com.pritabex.app.data.repository

import android.content.Context
import app.auth.ErrorMessages
import com.google.gson.JsonParser
import com.pritabex.app.R
import app.trust.ApiError
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException

/**
 * Maps relay responses, thrown errors and stored error strings to transfer error codes,
 * retry decisions and user-facing messages.
 */
object ApiErrors {
    /** True when the failure is retryable: [isFailed] is set and no non-retryable code tag is in [text]. */
    fun containsNonRetryableCode(text: String?, isFailed: Boolean): Boolean =
        isFailed && NonRetryableCodes.none { code ->
            text?.contains("[$code]") == true || text?.contains("[$code;") == true
        }

    /**
     * Chooses whether a transfer attempt record is kept or removed. A relay outcome of ACCEPTED or
     * AMBIGUOUS always keeps it, whatever the status. hasUploadId is passed as the isFailed flag
     * of containsNonRetryableCode. For example, status "failed", hasUploadId true and error
     * "...[network_timeout; HTTP 408]" gives Delete, because network_timeout is not in
     * NonRetryableCodes. The same input with "[session_expired]" gives Retain, and so does any
     * failed attempt without an upload id.
     */
    fun resolveRetryAction(status: String, hasUploadId: Boolean, error: String?, relayOutcome: RelayOutcome): RetryAction {
        // Checked before status, so an attempt the relay may already hold is never deleted on the
        // strength of a local status.
        if (relayOutcome == RelayOutcome.ACCEPTED || relayOutcome == RelayOutcome.AMBIGUOUS) return RetryAction.Retain
        if (status == "queued") return RetryAction.Delete
        if (status == "failed" && !containsNonRetryableCode(error, hasUploadId)) return RetryAction.Delete
        return RetryAction.Retain
    }

    /**
     * Builds the exception for any code in UserMessagesByCode. A null code or one missing from
     * that map falls back to manual_e2e_security_check_failed, so getValue below cannot throw.
     */
    fun manualE2eError(code: String?, status: Int?): ApiException {
        val safeCode = code?.takeIf(UserMessagesByCode::containsKey) ?: "manual_e2e_security_check_failed"
        // Only manual_e2e_control_unavailable is marked retryable here. status is passed through
        // unchanged and may be null when the error did not come from an HTTP response.
        return ApiException(
            code = safeCode,
            retryable = safeCode == "manual_e2e_control_unavailable",
            userMessage = UserMessagesByCode.getValue(safeCode),
            status = status,
        )
    }

    /**
     * Derives a code from the response body first and from the HTTP status second. A reason in the
     * body wins over the status code, but the status still feeds the retryable flag below.
     */
    fun parseRelayError(status: Int, body: String?): ApiException {
        // A missing, malformed or non-object body makes parsing throw inside runCatching, so
        // reason becomes null and the status mapping is used.
        val reason = runCatching {
            val json = JsonParser.parseString(body ?: "").asJsonObject
            // Fields are tried in this order, and only primitive values that appear in
            // PermanentFailureCodes count. For example, {"code":"rate_limited"} is ignored, and a
            // 429 then still maps to rate_limited through the status table.
            sequenceOf("reasonCode", "reason", "code", "error", "status")
                .mapNotNull { name -> json.get(name)?.takeIf { it.isJsonPrimitive }?.asString }
                .firstOrNull { it in PermanentFailureCodes }
        }.getOrNull()
        // Unlisted 4xx and other statuses become request_rejected. For example, 503 becomes
        // relay_unavailable, and 400 becomes request_rejected.
        val code = reason ?: when (status) {
            401 -> "session_expired"
            403 -> "access_denied"
            404 -> "device_not_found"
            408 -> "network_timeout"
            409 -> "transfer_conflict"
            413 -> "upload_limit_exceeded"
            429 -> "rate_limited"
            in 500..599 -> "relay_unavailable"
            else -> "request_rejected"
        }
        // Any manual_e2e code from the body takes its message and retry flag from manualE2eError,
        // ignoring the status. For example, manual_e2e_key_changed returned with 503 is not
        // retryable.
        if (code in UserMessagesByCode) {
            return manualE2eError(code, status)
        }
        val message = when (code) {
            "session_expired" -> "Sign in again on this phone, then retry."
            "device_session_mismatch" -> "Sign in again on this phone, then retry."
            "sender_device_not_found" -> "Sign in again on this phone, then retry."
            "device_ownership_mismatch" -> "This phone or the selected device is not authorized for this account. Check sign-in and refresh Devices before sending again."
            "access_denied" -> "This phone or the selected device is not authorized for this account. Check sign-in and refresh Devices before sending again."
            "device_not_found" -> "The selected device is no longer available. Refresh Devices and select a valid target."
            "receiver_device_not_found" -> "The selected device is no longer available. Refresh Devices and select a valid target."
            "self_recipient" -> "Select one other device and send again."
            "ambiguous_recipient" -> "Select one other device and send again."
            "transfer_daily_limit_reached" -> "Today's transfer limit is reached. Upgrade to Pro or send again tomorrow."
            "max_upload_size_exceeded" -> "This file exceeds the upload limit. Select a smaller file or check the account's limit."
            "upload_limit_exceeded" -> "This file exceeds the upload limit. Select a smaller file or check the account's limit."
            "client_transfer_id_conflict" -> "This send ID was already used for different content. Remove this attempt and select the file again."
            "transfer_conflict" -> "The relay refused this send. Remove this attempt and send the file again."
            "network_timeout" -> "The relay timed out. Retry using this same send ID to avoid a duplicate transfer."
            "rate_limited" -> "The relay is busy. Wait a moment, then retry."
            "manual_transfer_in_progress" -> "Another transfer is still being finished on the relay. Wait a moment, then retry."
            "relay_unavailable" -> "The relay is temporarily unavailable. Retry when the connection is restored."
            else -> "The relay rejected this send. Refresh the target and check the account settings before retrying."
        }
        // retryable is true for 408, 429, any status of 500 or above, or an in-progress code. For
        // example, a 500 whose body names self_recipient keeps the code self_recipient but is
        // still marked retryable.
        return ApiException(
            code,
            status == 408 || status == 429 || status >= 500 || code in TransferInProgressCodes,
            message,
            status,
        )
    }

    /**
     * Only errors built from an HTTP response carry a status. Errors created in
     * classifyTransferError have a null status, so among those only the device_session_mismatch
     * code triggers here.
     */
    fun needsReauthentication(error: ApiException): Boolean =
        error.status == 401 || error.code == "device_session_mismatch"

    /**
     * Branches are tested top to bottom, so their order decides the code. Specific exception types
     * are tested before the phase checks, and the phase checks come before the network fallbacks.
     * For example, a FileNotFoundException during Staging becomes source_unavailable, while any
     * other IOException during Staging becomes staging_failed.
     */
    fun classifyTransferError(error: Throwable, phase: ImportStatus): ApiException =
        when {
            // Rethrown rather than wrapped, so coroutine cancellation keeps propagating instead of
            // being recorded as a transfer failure.
            error is CancellationException -> throw error
            // Errors already classified, such as those from parseRelayError, pass through
            // untouched.
            error is ApiException -> error
            // Tested ahead of the phase and IOException branches, so an interrupted send keeps
            // this retryable code in every phase.
            error is TransferIOException -> ApiException(
                "send_interrupted",
                retryable = true,
                userMessage = "Sending was interrupted. The local copy is retained; tap Retry to continue.",
            )
            // An unknown ApiError code falls back to manual_e2e_security_check_failed inside
            // manualE2eError.
            error is ApiError -> manualE2eError(error.code, null)
            error is GeneralSecurityException -> manualE2eError("manual_e2e_security_check_failed", null)
            // Matches on message text, so changing the wording of those thrown messages elsewhere
            // would move them to a later branch.
            error.message?.contains("signed-in account changed") == true ||
                error.message?.startsWith("Sign in again") == true ||
                error.message?.contains("another session") == true -> ApiException(
                "session_changed",
                retryable = false,
                userMessage = "The sign-in session changed. Sign in again before sending; another account's files will not be sent.",
            )
            // Any error not caught above during the ForegroundService phase lands here, including
            // SecurityException and IOException.
            phase == ImportStatus.ForegroundService -> ApiException(
                "foreground_start_failed",
                retryable = true,
                userMessage = "Android could not start the transfer service. Keep PritaBex open and retry.",
            )
            // SecurityException and FileNotFoundException are checked before the Source and
            // Staging phase branches so they keep their specific, non-retryable codes.
            error is SecurityException -> ApiException(
                "source_permission_lost",
                retryable = false,
                userMessage = "Android no longer grants access to the selected file. Select it again in the file picker.",
            )
            error is FileNotFoundException -> ApiException(
                "source_unavailable",
                retryable = false,
                userMessage = "The selected file is no longer available. Download it locally and select it again.",
            )
            // In the Source and Staging phases, every remaining error, network ones included, is
            // treated as a local file problem and is not retryable.
            phase == ImportStatus.Source -> ApiException(
                "source_unreadable",
                retryable = false,
                userMessage = "The selected file could not be opened. Download it locally and select it again.",
            )
            phase == ImportStatus.Staging -> ApiException(
                "staging_failed",
                retryable = false,
                userMessage = "Could not save a complete local copy. Check free storage and file access, then select the file again.",
            )
            // SocketTimeoutException is an IOException, so it must stay above the IOException
            // branch to keep its own code.
            error is SocketTimeoutException -> ApiException(
                "network_timeout",
                retryable = true,
                userMessage = "The relay did not respond in time. Retry; the existing send ID prevents a duplicate transfer.",
            )
            // Catches every remaining IOException, FileNotFoundException excepted since it was
            // handled earlier.
            error is UnknownHostException || error is IOException -> ApiException(
                "network_unavailable",
                retryable = true,
                userMessage = "Could not reach the relay. Check the connection and retry the retained local copy.",
            )
            else -> ApiException(
                "transfer_failed",
                retryable = true,
                userMessage = "The transfer could not complete. Retry the retained local copy.",
            )
        }

    /**
     * Produces display text from a stored error string. A recognised trailing code tag selects a
     * localized resource, and several codes share one resource; for example,
     * sender_device_not_found maps to the session-expired text.
     */
    fun localizeErrorMessage(context: Context, stored: String): String {
        // Returns null when the text has no tag at the very end, which leads to the else branch
        // and the plain-text path.
        val code = ErrorCodeRegex.find(stored)?.groupValues?.get(1)
        val resource = when (code) {
            "session_changed" -> R.string.transfer_err_session_changed
            "send_interrupted" -> R.string.transfer_err_send_interrupted
            "source_permission_lost" -> R.string.transfer_err_source_permission_lost
            "source_unavailable" -> R.string.transfer_err_source_unavailable
            "source_unreadable" -> R.string.transfer_err_source_unreadable
            "staging_failed" -> R.string.transfer_err_staging_failed
            "foreground_start_failed" -> R.string.transfer_err_foreground_start_failed
            "session_expired" -> R.string.transfer_err_session_expired
            "device_session_mismatch" -> R.string.transfer_err_session_expired
            "receiver_device_not_found" -> R.string.transfer_err_device_not_found
            "sender_device_not_found" -> R.string.transfer_err_session_expired
            "device_not_found" -> R.string.transfer_err_device_not_found
            "device_ownership_mismatch" -> R.string.transfer_err_access_denied
            "access_denied" -> R.string.transfer_err_access_denied
            "client_transfer_id_conflict" -> R.string.transfer_err_transfer_conflict
            "max_upload_size_exceeded" -> R.string.transfer_err_upload_limit_exceeded
            "upload_limit_exceeded" -> R.string.transfer_err_upload_limit_exceeded
            "self_recipient" -> R.string.transfer_err_self_recipient
            "ambiguous_recipient" -> R.string.transfer_err_self_recipient
            "request_rejected" -> R.string.transfer_err_request_rejected
            "transfer_conflict" -> R.string.transfer_err_transfer_conflict
            "transfer_daily_limit_reached" -> R.string.transfer_err_transfer_daily_limit_reached
            "batch_not_supported" -> R.string.transfer_err_batch_not_supported
            "batch_create_failed" -> R.string.transfer_err_batch_create_failed
            "batch_expired" -> R.string.transfer_err_batch_expired
            "manual_e2e_sign_in_required" -> R.string.transfer_err_manual_e2e_sign_in_required
            "manual_e2e_session_changed" -> R.string.transfer_err_manual_e2e_session_changed
            "manual_e2e_account_key_approval_required" -> R.string.transfer_err_manual_e2e_account_key_approval_required
            "manual_e2e_local_key_unavailable" -> R.string.transfer_err_manual_e2e_local_key_unavailable
            "manual_e2e_device_approval_required" -> R.string.transfer_err_manual_e2e_device_approval_required
            "manual_e2e_contact_security_review_required" -> R.string.transfer_err_manual_e2e_contact_security_review_required
            "manual_e2e_recipient_upgrade_required" -> R.string.transfer_err_manual_e2e_recipient_upgrade_required
            "manual_e2e_relay_upgrade_required" -> R.string.transfer_err_manual_e2e_relay_upgrade_required
            "manual_e2e_upgrade_or_key_approval_required" -> R.string.transfer_err_manual_e2e_upgrade_or_key_approval_required
            "manual_e2e_control_unavailable" -> R.string.transfer_err_manual_e2e_control_unavailable
            "manual_e2e_security_check_failed" -> R.string.transfer_err_manual_e2e_security_check_failed
            "manual_e2e_retry_state_unavailable" -> R.string.transfer_err_manual_e2e_retry_state_unavailable
            "manual_e2e_session_rejected" -> R.string.transfer_err_manual_e2e_session_rejected
            "manual_e2e_control_refused" -> R.string.transfer_err_manual_e2e_control_refused
            "manual_e2e_authorization_required" -> R.string.transfer_err_manual_e2e_authorization_required
            "manual_e2e_wrong_recipient" -> R.string.transfer_err_manual_e2e_wrong_recipient
            "manual_e2e_key_changed" -> R.string.transfer_err_manual_e2e_key_changed
            "manual_e2e_retry_binding_changed" -> R.string.transfer_err_manual_e2e_retry_binding_changed
            "manual_e2e_retry_payload_unavailable" -> R.string.transfer_err_manual_e2e_retry_payload_unavailable
            "network_timeout" -> R.string.transfer_err_network_timeout
            "network_unavailable" -> R.string.transfer_err_network_unavailable
            "rate_limited" -> R.string.transfer_err_rate_limited
            "relay_unavailable" -> R.string.transfer_err_relay_unavailable
            "transfer_failed" -> R.string.transfer_err_transfer_failed
            else -> null
        }
        if (resource != null) {
            // Keep the name of what failed to send in front of the localized guidance.
            val fileName = SendFailurePrefixRegex.find(stored)?.groupValues?.get(1)
            val guidance = context.getString(resource)
            if (fileName == null) return guidance
            // For stored text "Could not send report.v2.pdf. The relay timed out.
            // [network_timeout]", fileName is "report.v2.pdf". The result is the
            // files_send_failed_with_guidance format filled with that name and the localized
            // timeout guidance.
            return context.getString(R.string.files_send_failed_with_guidance, fileName, guidance)
        }
        // Unmapped or missing codes, such as manual_transfer_in_progress, fall back to the stored
        // text with the tag removed. A null result from ErrorMessages.cleanMessage becomes an
        // empty string.
        val plainError = ErrorCodeRegex.replace(stored, "")
            .let(ErrorMessages::cleanMessage)
        return plainError ?: ""
    }

    /**
     * Matches a tag anchored at the end of the text, made of lowercase letters, digits and
     * underscores, with an optional "; HTTP nnn" part. For example, "Upload failed [rate_limited;
     * HTTP 429]" yields rate_limited, and replacing the match leaves "Upload failed".
     */
    val ErrorCodeRegex = Regex("""\s*\[([a-z0-9_]+)(?:; HTTP \d{3})?]\s*$""")
    /**
     * The lazy group stops at the first ". " that is followed by a capital letter. So
     * "report.v2.pdf" survives because its dots are not followed by a space.
     */
    val SendFailurePrefixRegex = Regex("""^Could not send (.+?)\. (?=[A-Z])""")
    /**
     * Groups the two codes about this phone's own access to the account's encryption keys.
     */
    val LocalKeySetupCodes = setOf(
        "manual_e2e_account_key_approval_required",
        "manual_e2e_local_key_unavailable",
    )
    /**
     * manual_e2e codes in this set are subtracted from NonRetryableCodes, so a failed attempt
     * tagged with one of them can still be deleted by resolveRetryAction.
     */
    val ManualE2eRecoverableCodes = setOf(
        "manual_e2e_account_key_approval_required",
        "manual_e2e_device_approval_required",
        "manual_e2e_contact_security_review_required",
        "manual_e2e_recipient_upgrade_required",
        "manual_e2e_relay_upgrade_required",
        "manual_e2e_upgrade_or_key_approval_required",
        "manual_e2e_control_unavailable",
        "manual_e2e_local_key_unavailable",
        "manual_e2e_session_rejected",
    )
    /**
     * Its key set defines which codes manualE2eError accepts, and it also feeds NonRetryableCodes
     * and PermanentFailureCodes. Adding a key therefore changes relay parsing and retry decisions
     * too.
     */
    val UserMessagesByCode = mapOf(
        "manual_e2e_account_key_approval_required" to
            "This phone needs approval to use the account's encryption keys. In Files, tap Set up contact files and follow the confirmation steps with your other device, then retry.",
        "manual_e2e_device_approval_required" to "A device is not confirmed for encrypted transfers. Check confirmation requests on the participating devices, then retry.",
        "manual_e2e_contact_security_review_required" to "In Files, tap Send file, then Check security for this contact. Review the security code before retrying.",
        "manual_e2e_recipient_upgrade_required" to "The recipient is not ready for encrypted file transfers. Update and set up PritaBex on the receiving device, then retry.",
        "manual_e2e_relay_upgrade_required" to "Encrypted file transfers require compatible PritaBex versions. Check for updates before retrying.",
        "manual_e2e_upgrade_or_key_approval_required" to "Encrypted file transfer setup is unavailable. Check PritaBex updates and encryption-key confirmation on the participating devices before retrying.",
        "manual_e2e_control_unavailable" to "Encrypted file transfer setup is temporarily unavailable. Wait a moment, then retry.",
        "manual_e2e_local_key_unavailable" to "This phone's encryption keys are unavailable. In Files, tap Set up contact files to check file-security setup before retrying.",
        "manual_e2e_sign_in_required" to "Sign in again on this phone before sending files.",
        "manual_e2e_session_changed" to "The sign-in session changed. This retained send cannot be sent by another account.",
        "manual_e2e_session_rejected" to "The relay could not authorize this session. Check sign-in before retrying.",
        "manual_e2e_authorization_required" to "Encrypted file transfer is not authorized. Check the selected recipient and device permissions.",
        "manual_e2e_control_refused" to "Encrypted file transfer setup was refused. Check the selected recipient and encryption-key status.",
        "manual_e2e_wrong_recipient" to "The encrypted transfer does not match the selected recipient. Check the recipient before sending again.",
        "manual_e2e_key_changed" to "Encryption keys changed. Review encryption-key status and the recipient's security before sending again.",
        "manual_e2e_retry_binding_changed" to "The retained send no longer matches its original encryption settings. Check encryption-key status; this attempt cannot be replayed with different keys.",
        "manual_e2e_retry_state_unavailable" to "The original encrypted send state is unavailable. Keep this attempt and check local storage before sending again.",
        "manual_e2e_retry_payload_unavailable" to "The retained encrypted file is unavailable or changed. Keep this attempt and check local storage before sending again.",
        "manual_e2e_security_check_failed" to "The encrypted transfer failed a security check. Check encryption-key status and the selected recipient before sending again.",
    )
    /**
     * Declared below UserMessagesByCode and ManualE2eRecoverableCodes because object properties
     * initialize top to bottom; reordering would read them before they are set. For example,
     * manual_e2e_key_changed is included, but manual_e2e_session_rejected is not. Codes absent
     * here, such as network_timeout or transfer_failed, count as retryable.
     */
    val NonRetryableCodes: Set<String> =
        setOf(
            "source_permission_lost",
            "source_unavailable",
            "source_unreadable",
            "staging_failed",
            "session_changed",
            "session_expired",
            "device_session_mismatch",
            "sender_device_not_found",
            "device_ownership_mismatch",
            "receiver_device_not_found",
            "device_not_found",
            "access_denied",
            "client_transfer_id_conflict",
            "transfer_conflict",
            "max_upload_size_exceeded",
            "upload_limit_exceeded",
            "self_recipient",
            "ambiguous_recipient",
            "request_rejected",
            "transfer_daily_limit_reached",
        ) + (UserMessagesByCode.keys - ManualE2eRecoverableCodes)
    /**
     * Acts as the filter for codes read from a response body. Only these, plus every manual_e2e
     * key, can override the status-based code.
     */
    val PermanentFailureCodes = setOf(
        "device_session_mismatch",
        "device_ownership_mismatch",
        "sender_device_not_found",
        "receiver_device_not_found",
        "client_transfer_id_conflict",
        "max_upload_size_exceeded",
        "upload_limit_exceeded",
        "self_recipient",
        "ambiguous_recipient",
        "transfer_daily_limit_reached",
        "manual_transfer_in_progress",
    ) + UserMessagesByCode.keys
    /**
     * Membership forces retryable to true in parseRelayError regardless of the HTTP status.
     */
    val TransferInProgressCodes = setOf("manual_transfer_in_progress")
}
