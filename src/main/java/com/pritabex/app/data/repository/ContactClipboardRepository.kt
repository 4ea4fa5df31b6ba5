/*
 * Coordinates contact clipboard offers with the relay API: sending and declining offers, resolving
 * a contact's trust state, and confirming that an applied offer was copied. Confirmation takes a
 * journal entry that must already be Applied, signs a copied receipt once and stores it in the
 * journal, checks the session identity, posts the receipt, then moves the entry to Acked and
 * deletes it. Most failures on that path come back as Success outcomes carrying a reason code
 * rather than as exceptions, so callers can retry from the journal. Trust checks go through the
 * key repository, which repairs FirstUse and Changed states when repair is allowed.
 */
package com.pritabex.app.data.repository

import com.google.gson.GsonBuilder
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.model.ContactClipboardCopiedRequest
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.model.ContactClipboardRevisionRequest
import app.trust.ClipboardSnapshot
import app.auth.EncryptedSessionStore
import app.auth.Account
import app.auth.ClipMismatchException
import app.clipboard.crypto.signCopiedReceipt
import app.trust.ApplyJournalStore
import app.trust.ContactClipboardApplyJournalEntry
import app.trust.ContactClipboardJournalState
import app.trust.ApprovalCrypto
import app.trust.ContactClipboardOfferState
import app.trust.ClipboardPolicy
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Response

class ContactClipboardRepository(
    internal val api: PritaBexApi,
    internal val tokenStore: EncryptedSessionStore,
    internal val security: ContactClipboardKeyRepository,
    internal val journal: ApplyJournalStore,
) {
    internal val gson = GsonBuilder().disableHtmlEscaping().create()
    internal val inFlight = AtomicBoolean(false)

    /** Seals [snapshot] for the contact [contactId] and posts it as an offer; success holds a ContactClipboardSendReceipt. */
    suspend fun createContactClipboardOffer(
        session: Account,
        contactId: String,
        snapshot: ClipboardSnapshot,
    ): ContactClipboardSecurityOperation = CreateContactClipboardOfferSuspend(this, session, contactId, snapshot)()

    /** Declines an incoming offer at its listed revision; success holds the declined offer. */
    suspend fun declineOffer(offer: ContactClipboardOfferResponse): ContactClipboardSecurityOperation {
        // Any thrown exception becomes a retryable network_unavailable failure, but cancellation
        // is rethrown first so a cancelled coroutine is not reported as a network problem.
        val response = try {
            api.declineContactClipboardOffer(offer.offerId, ContactClipboardRevisionRequest(offer.revision))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return FailureResult("network_unavailable", true)
        }
        val body = response.body()
        return if (response.isSuccessful && body != null) {
            ServiceSuccess(body)
        } else {
            // A status code maps to a reason and a retry flag: 503 gives "temporarily_unavailable"
            // and is retryable, while 409 gives "state_conflict" and is not.
            FailureResult(errorReason(response), response.code() in RETRYABLE_STATUS_CODES)
        }
    }

    /**
     * Checks the contact's trust state and repairs it only when allowRepair is set. Without
     * repair, FirstUse and Changed fail with non-retryable "trust_required". Tofu and Verified
     * pass through as Success, and Unavailable always fails with "trust_unavailable".
     */
    internal suspend fun ensureTrusted(
        key: String,
        allowRepair: Boolean,
    ): ContactClipboardSecurityOperation {
        var outcome = security.loadContactKeySet(key)
        if (outcome is FailureResult) {
            return outcome
        }
        // A non-failure outcome from the key repository is assumed to carry a
        // ContactClipboardSecuritySnapshot; any other value makes this cast throw.
        val result = (outcome as ServiceSuccess<*>).value as ContactClipboardSecuritySnapshot
        when (result.trustState) {
            LocalTrustState.Tofu, LocalTrustState.Verified ->
                return ServiceSuccess(result)
            LocalTrustState.FirstUse -> {
                if (!allowRepair) {
                    return FailureResult("trust_required", retryable = false)
                }
                // The repaired result replaces outcome and is checked for failure after the when
                // block.
                outcome = security.refreshTrustedKeySet(result)
            }
            LocalTrustState.Changed -> {
                if (!allowRepair) {
                    return FailureResult("trust_required", retryable = false)
                }
                // manualCheck = true is passed whenever a Changed key set is repaired here.
                outcome = security.loadTrustedState(result, manualCheck = true)
            }

            LocalTrustState.Unavailable -> {
                return FailureResult("trust_unavailable", retryable = false)
            }
        }

        // Only the FirstUse and Changed branches reach this point, since every other branch
        // returns inside the when.
        if (outcome is FailureResult) {
            return outcome
        }
        val refreshed = (outcome as ServiceSuccess<*>).value as ContactClipboardSecuritySnapshot
        return ServiceSuccess(refreshed)
    }

    /**
     * Returns the entry unchanged only when it is Applied; any other state, such as WriteStarted,
     * throws IllegalStateException.
     */
    internal fun requireCommitted(
        entry: ContactClipboardApplyJournalEntry,
    ): ContactClipboardApplyJournalEntry {
        if (entry.state == ContactClipboardJournalState.Applied) {
            return entry
        }
        throw IllegalStateException("contact clipboard journal entry is not committed")
    }

    /**
     * Collects the ids of offers whose journal entry is Applied, whose loaded status is Ready and
     * whose stored digest matches the offer's envelope digest; the result is a set, so duplicate
     * ids collapse.
     */
    suspend fun collectApplied(
        offers: List<ContactClipboardOfferResponse>,
    ): Set<String> {
        return offers.mapNotNull { offer ->
            val loaded = journal.load(keyOf(offer))
            val entry = loaded.entry ?: return@mapNotNull null
            // A failed exact 32-byte decode drops that offer instead of failing the whole scan.
            val digest = runCatching {
                ApprovalCrypto.decodeBase64Exact(32, offer.envelopeDigest)
            }.getOrNull() ?: return@mapNotNull null
            offer.offerId.takeIf {
                loaded.status == ContactClipboardOfferState.Ready &&
                    entry.state == ContactClipboardJournalState.Applied &&
                    entry.envelopeDigest.contentEquals(digest)
            }
        }.toSet()
    }

    /**
     * Same filter as collectApplied except that the entry must be WriteStarted, which picks out
     * offers whose write began but was never committed.
     */
    suspend fun collectWritten(
        offers: List<ContactClipboardOfferResponse>,
    ): Set<String> {
        return offers.mapNotNull { offer ->
            val loaded = journal.load(keyOf(offer))
            val entry = loaded.entry ?: return@mapNotNull null
            // As in collectApplied, a digest that will not decode to exactly 32 bytes skips the
            // offer.
            val digest = runCatching {
                ApprovalCrypto.decodeBase64Exact(32, offer.envelopeDigest)
            }.getOrNull() ?: return@mapNotNull null
            offer.offerId.takeIf {
                loaded.status == ContactClipboardOfferState.Ready &&
                    entry.state == ContactClipboardJournalState.WriteStarted &&
                    entry.envelopeDigest.contentEquals(digest)
            }
        }.toSet()
    }

    /**
     * The local key set must exist before any contact lookup, and a failure in either step becomes
     * a Pending result. Unlike ensureTrusted, repair is always attempted here. States other than
     * FirstUse and Changed, Unavailable included, are returned as Success.
     */
    suspend fun resolveSecurity(
        key: String,
    ): ContactClipboardResult<ContactClipboardSecuritySnapshot> {
        // Syncing the own key set comes first; if it fails, the contact is never looked up.
        val prepared = security.syncOwnKeySet()
        if (prepared is FailureResult) {
            return ContactClipboardResult.Pending(
                reasonCode = prepared.code,
                retryable = prepared.retryable,
            )
        }
        val result = security.loadContactKeySet(key)
        val snapshot = when (result) {
            is FailureResult ->
                return ContactClipboardResult.Pending(
                    reasonCode = result.code,
                    retryable = result.retryable,
                )
            is ServiceSuccess<*> -> result.value as ContactClipboardSecuritySnapshot
        }
        // Unavailable falls into the else branch and is returned as Success, unlike in
        // ensureTrusted.
        return when (snapshot.trustState) {
            LocalTrustState.FirstUse ->
                toResult(security.refreshTrustedKeySet(snapshot))
            LocalTrustState.Changed ->
                toResult(security.loadTrustedState(snapshot, manualCheck = true))
            else -> ContactClipboardResult.Success(snapshot)
        }
    }

    /**
     * Wraps confirmCopied so that any unexpected exception becomes a Success outcome with reason
     * journal_unavailable. ClipMismatchException and cancellation are rethrown unchanged.
     */
    internal suspend fun submitCopied(
        session: Account,
        entry: ContactClipboardApplyJournalEntry,
        offer: ContactClipboardOfferResponse,
        keySet: ContactClipboardLocalKeySet,
        key: String = "",
        allowTrustRepair: Boolean = false,
        writePolicy: ClipboardPolicy? = null,
    ): ContactClipboardResult<ContactClipboardApplyOutcome> {
        return try {
            confirmCopied(
                session = session,
                entry = entry,
                offer = offer,
                keySet = keySet,
                key = key,
                allowTrustRepair = allowTrustRepair,
                writePolicy = writePolicy,
            )
        } catch (e: ClipMismatchException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The format recorded at apply time wins over the offer's format, matching what
            // confirmCopied reports.
            val format = entry.appliedFormat ?: offer.format
            ContactClipboardResult.Success(
                ContactClipboardApplyOutcome(
                    offer,
                    key,
                    format,
                    true,
                    "journal_unavailable",
                    allowTrustRepair,
                    true,
                ),
            )
        }
    }

    // Journal key: relay domain, recipient and offer id joined by '|'.
    internal fun keyOf(offer: ContactClipboardOfferResponse): String =
        "${offer.relayDomain}|${offer.recipientParticipantId}|${offer.offerId}"

    /**
     * Runs the copied-receipt steps in order: require an Applied entry, obtain the claim token,
     * sign or reuse the receipt, persist it, check identity, post it, check identity again, then
     * record Acked. Each step that fails returns a pending outcome whose retry flag equals
     * allowTrustRepair.
     */
    private suspend fun confirmCopied(
        session: Account,
        entry: ContactClipboardApplyJournalEntry,
        offer: ContactClipboardOfferResponse,
        keySet: ContactClipboardLocalKeySet,
        key: String,
        allowTrustRepair: Boolean,
        writePolicy: ClipboardPolicy?,
    ): ContactClipboardResult<ContactClipboardApplyOutcome> {
        // Only this early exit yields Pending; every later failure is wrapped as Success by
        // pending().
        if (entry.state != ContactClipboardJournalState.Applied) {
            return ContactClipboardResult.Pending(
                reasonCode = "apply_not_committed",
                retryable = false,
            )
        }
        var current = entry
        val format = entry.appliedFormat ?: offer.format
        // Without a stored claim token the receipt cannot be posted; this is the only reason for
        // which pending() clears its last flag.
        val claimToken = current.claimToken
            ?: return pending(
                offer = offer,
                key = key,
                format = format,
                retryable = allowTrustRepair,
                reasonCode = "claim_token_missing",
            )
        // Reusing the stored applied time keeps a retried post consistent with the receipt already
        // signed and stored in the journal.
        val now = current.receiptAppliedAtUnixMs ?: System.currentTimeMillis()
        // An existing signature is reused, so retries post the same receipt instead of signing a
        // new one.
        val receiptSignature = current.receiptSignature ?: run {
            try {
                signCopiedReceipt(
                    offer.relayDomain,
                    offer.offerId,
                    ApprovalCrypto.decodeBase64Exact(32, offer.envelopeDigest),
                    offer.senderParticipantId,
                    offer.recipientParticipantId,
                    ApprovalCrypto.decodeBase64Exact(32, offer.recipientKeySetHash),
                    current.applyAttemptId,
                    now,
                    format,
                    keySet,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return pending(
                    offer = offer,
                    key = key,
                    format = format,
                    retryable = allowTrustRepair,
                    reasonCode = "receipt_unavailable",
                )
            }
        }
        // A freshly signed receipt is stored in the journal before it is reported.
        if (current.receiptSignature == null) {
            try {
                // The replacement is keyed by the operation id and the entry's current revision,
                // and stores the signature, time, recipient key set hash, own signing key and
                // format together.
                val mutation = journal.replaceRecord(
                    ApplyJournalStore.operationIdOf(current),
                    current.revision,
                    receiptSignature,
                    now,
                    ApprovalCrypto.decodeBase64Exact(32, offer.recipientKeySetHash),
                    keySet.publicKeySet.signingPublicKey,
                    format,
                )
                // A null from requireEntry ends the attempt as journal_unavailable; otherwise the
                // updated entry replaces current for the later steps.
                current = mutation.requireEntry(ContactClipboardJournalState.Applied)
                    ?: return pending(
                        offer = offer,
                        key = key,
                        format = format,
                        retryable = allowTrustRepair,
                        reasonCode = "journal_unavailable",
                    )
            } catch (_: ClipMismatchException) {
                return pending(
                    offer = offer,
                    key = key,
                    format = format,
                    retryable = allowTrustRepair,
                    reasonCode = "session_changed",
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return pending(
                    offer = offer,
                    key = key,
                    format = format,
                    retryable = allowTrustRepair,
                    reasonCode = "journal_unavailable",
                )
            }
        }

        try {
            // The identity is checked after the journal write and before any network call, so a
            // receipt is never posted for a different session.
            tokenStore.requireIdentity(session)
        } catch (_: ClipMismatchException) {
            return pending(
                offer = offer,
                key = key,
                format = format,
                retryable = allowTrustRepair,
                reasonCode = "session_changed",
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return pending(
                offer = offer,
                key = key,
                format = format,
                retryable = allowTrustRepair,
                reasonCode = "journal_unavailable",
            )
        }
        // The write policy is used only when allowTrustRepair is true; otherwise both lock-state
        // updates are skipped.
        val sendingProgress = writePolicy?.takeIf { allowTrustRepair }
        if (sendingProgress != null) {
            // Advance the write state unless it has been cleared meanwhile.
            val state = sendingProgress.lockState
            while (true) {
                val previous = state.get() ?: break
                // compareAndSet fails if another thread changed the state after get; the loop then
                // reads again and retries, stopping once it succeeds or the state becomes null.
                if (state.compareAndSet(previous, previous.copy(confirming = true))) {
                    break
                }
            }
        }

        val response = try {
            api.markContactClipboardCopied(
                offer.offerId,
                ContactClipboardCopiedRequest(
                    current.applyAttemptId,
                    Base64.getUrlEncoder().withoutPadding().encodeToString(claimToken),
                    now,
                    Base64.getUrlEncoder().withoutPadding().encodeToString(receiptSignature),
                    format.takeIf { it != offer.format },
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return pending(
                offer = offer,
                key = key,
                format = format,
                retryable = allowTrustRepair,
                reasonCode = "network_unavailable",
            )
        }

        // Only ClipMismatchException is handled here; any other exception propagates to
        // submitCopied, which reports it as journal_unavailable.
        try {
            tokenStore.requireIdentity(session)
        } catch (_: ClipMismatchException) {
            return pending(
                offer = offer,
                key = key,
                format = format,
                retryable = allowTrustRepair,
                reasonCode = "session_changed",
            )
        }
        // A failed status or an empty body becomes a pending outcome with the reason from
        // errorReason, e.g. 404 gives "not_found".
        if (!response.isSuccessful || response.body() == null) {
            return pending(
                offer = offer,
                key = key,
                format = format,
                retryable = allowTrustRepair,
                reasonCode = errorReason(response),
            )
        }
        val ackedProgress = writePolicy?.takeIf { allowTrustRepair }
        if (ackedProgress != null) {
            // Marks the write as finished with the same retrying compare-and-set, only after the
            // server accepted the receipt.
            val state = ackedProgress.lockState
            while (true) {
                val previous = state.get() ?: break
                if (state.compareAndSet(previous, previous.copy(finished = true))) {
                    break
                }
            }
        }

        try {
            // The timestamp never moves backwards: with updatedAtUnixMs 1000 and a clock reading
            // 900, 1000 is stored.
            val acked = journal.applyTransition(
                ApplyJournalStore.operationIdOf(current),
                current.revision,
                ContactClipboardJournalState.Acked,
                maxOf(current.updatedAtUnixMs, System.currentTimeMillis()),
            )
            if (acked.requireEntry(ContactClipboardJournalState.Acked) == null) {
                return pending(
                    offer = offer,
                    key = key,
                    format = format,
                    retryable = allowTrustRepair,
                    reasonCode = "journal_unavailable",
                )
            }
            // The Acked transition is already stored, so a failed delete is ignored rather than
            // failing the confirmation.
            runCatching {
                journal.delete(ApplyJournalStore.operationIdOf(current))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return pending(
                offer = offer,
                key = key,
                format = format,
                retryable = allowTrustRepair,
                reasonCode = "journal_unavailable",
            )
        }

        // The body was checked to be non-null after the response arrived, so the !! here does not
        // throw.
        return ContactClipboardResult.Success(
            ContactClipboardApplyOutcome(
                response.body()!!,
                key,
                format,
                retryable = allowTrustRepair,
            ),
        )
    }

    /**
     * Maps known status codes to fixed reasons and any other code to "http_" plus the number, e.g.
     * 500 gives "http_500".
     */
    internal fun errorReason(response: Response<*>): String =
        when (response.code()) {
            401 -> "unauthorized"
            404 -> "not_found"
            409 -> "state_conflict"
            413 -> "payload_too_large"
            429 -> "rate_limited"
            503 -> "temporarily_unavailable"
            else -> "http_${response.code()}"
        }

    /**
     * Wraps a failure as Success so callers receive an outcome carrying the reason code; the last
     * flag is false only for claim_token_missing.
     */
    private fun pending(
        offer: ContactClipboardOfferResponse,
        key: String,
        format: Int,
        retryable: Boolean,
        reasonCode: String,
    ): ContactClipboardResult<ContactClipboardApplyOutcome> = ContactClipboardResult.Success(
        ContactClipboardApplyOutcome(
            offer,
            key,
            format,
            true,
            reasonCode,
            retryable,
            reasonCode != "claim_token_missing",
        ),
    )

    /**
     * Same shape as pending() with the reason fixed to journal_unavailable, the retry flag always
     * true and the last flag false.
     */
    internal fun journalUnavailable(
        offer: ContactClipboardOfferResponse,
        key: String,
        format: Int,
    ): ContactClipboardResult<ContactClipboardApplyOutcome> = ContactClipboardResult.Success(
        ContactClipboardApplyOutcome(
            offer,
            key,
            format,
            true,
            "journal_unavailable",
            true,
            false,
        ),
    )

    /**
     * Typed ContactClipboardResult<Nothing>, so the Pending value fits any expected result type.
     */
    internal fun failureOf(
        reasonCode: String,
        retryable: Boolean = false,
    ): ContactClipboardResult<Nothing> = ContactClipboardResult.Pending(
        reasonCode = reasonCode,
        retryable = retryable,
    )

    /**
     * The success value is cast to whatever T the caller expects; a mismatch only shows up where
     * the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> toResult(
        operation: ContactClipboardSecurityOperation,
    ): ContactClipboardResult<T> =
        when (operation) {
            is ServiceSuccess<*> -> ContactClipboardResult.Success(operation.value as T)
            is FailureResult -> ContactClipboardResult.Pending(
                reasonCode = operation.code,
                retryable = operation.retryable,
            )
        }

    companion object {
        /**
         * Timeouts, rate limits and server errors count as retryable in declineOffer; other codes,
         * such as 401 or 409, do not.
         */
        val RETRYABLE_STATUS_CODES = setOf(408, 429, 500, 502, 503, 504)
    }
}
