/*
 * Continues receipt of a contact clipboard offer: it checks the format, session and contact trust,
 * then moves a persisted apply journal entry through claim, download, decryption, a clipboard
 * write and the copied receipt. The entry's stored state decides where a run resumes: WriteStarted
 * stops with an unknown outcome, Acked finishes, Applied only resubmits the receipt, and a stored
 * claim token skips the claim. The entry sits in a shared reference so that this function and the
 * write task both see the latest journal revision. After the network calls and before the write,
 * the identity captured at the start is required again, and every failure comes back as a coded
 * result.
 */
package com.pritabex.app.data.repository

import android.content.ClipboardManager
import com.pritabex.app.data.model.ContactClipboardClaimRequest
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import app.clipboard.codec.ClipboardCodec
import app.clipboard.crypto.openContactOffer
import app.clipboard.crypto.readBoundedContent
import app.auth.ClipMismatchException
import app.trust.ApplyJournalStore
import app.trust.ApprovalCrypto
import app.trust.ClipboardHeader
import app.trust.ClipboardPolicy
import app.trust.ContactClipboardApplyJournalEntry
import app.trust.ContactClipboardJournalState
import app.trust.ContactClipboardOfferState
import app.trust.ReadinessFailure
import app.trust.SealedEnvelope
import app.trust.JournalWriteAction
import app.trust.ClipboardSnapshot
import app.auth.Account
import kotlinx.coroutines.coroutineScope
import app.trust.WriteSuccess
import app.trust.WriteUnconfirmed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal suspend fun runContactClipboardContinuation(
    response: ContactClipboardOfferResponse,
    host: ContactClipboardRepository,
    sender: Boolean,
    policy: ClipboardPolicy,
    secureStore: () -> Boolean,
    clipboardManager: ClipboardManager,
): ContactClipboardResult<ContactClipboardApplyOutcome> {
    // Only formats 1 and 2 are handled; any other value returns "upgrade_required" before the
    // session or journal is touched.
    if (response.format != 1 && response.format != 2) {
        // The Sentry tag is set only when the flag moves from false to true, so repeated
        // unsupported offers tag the scope once until a supported offer clears the flag again.
        if (host.inFlight.compareAndSet(false, true)) {
            io.sentry.Sentry.configureScope { it.setTag("contact_clipboard_offer_format", "unsupported") }
        }
        return host.failureOf("upgrade_required")
    }
    host.inFlight.set(false)
    // The identity captured here is passed to each later requireIdentity call and to the write
    // task, tying the whole run to one session.
    val token = host.tokenStore.currentIdentity() ?: return host.failureOf("session_unavailable")
    return try {
        val readiness = host.security.syncOwnKeySet()
        if (readiness is FailureResult) {
            return host.failureOf(readiness.code, readiness.retryable)
        }
        // ensureTrusted either fails with its own code and retry flag or yields the security
        // snapshot that supplies the key sets and participant scope.
        val snapshot = when (val trust = host.ensureTrusted(response.senderParticipantId, sender)) {
            is FailureResult -> return host.failureOf(trust.code, trust.retryable)
            is ServiceSuccess<*> -> trust.value as ContactClipboardSecuritySnapshot
        }
        host.tokenStore.requireIdentity(token)
        val localKeySet = snapshot.localKeySet ?: return host.failureOf("local_key_unavailable")
        val scope = snapshot.scope
        val remoteKeySet = snapshot.remoteKeySet ?: return host.failureOf("contact_keyset_missing")
        // The offer must be addressed to the local participant of the trusted scope and come from
        // its remote participant; otherwise it is rejected before the journal is read.
        if (response.recipientParticipantId != scope.localParticipantId || response.senderParticipantId != scope.remoteParticipantId) {
            return host.failureOf("offer_binding_invalid")
        }
        // The digest must decode to exactly 32 bytes; if decoding throws, the generic catch at the
        // end turns it into "invalid_offer".
        val envelopeDigest = ApprovalCrypto.decodeBase64Exact(32, response.envelopeDigest)
        val loaded = host.journal.load(host.keyOf(response))
        if (loaded.status == ContactClipboardOfferState.Unavailable) {
            return host.failureOf("journal_unavailable")
        }
        // The reference lets the write task replace the entry, so the revision used in later
        // journal calls stays current.
        val entry = Ref.ObjectRef<ContactClipboardApplyJournalEntry>()
        // With no stored entry, a new one is inserted with a fresh random apply attempt id, which
        // the server later echoes back in the claim.
        entry.element = loaded.entry ?: host.journal.insert(
            ContactClipboardApplyJournalEntry(
                response.relayDomain,
                response.recipientParticipantId,
                response.offerId,
                UUID.randomUUID().toString(),
                envelopeDigest,
                System.currentTimeMillis(),
            )
        ).requireEntry(null) ?: return host.failureOf("journal_unavailable")
        // An entry stored for the same key but with a different digest means the offer changed
        // since the earlier attempt.
        if (!entry.element.envelopeDigest.contentEquals(envelopeDigest)) {
            return host.failureOf("offer_changed")
        }
        val current = entry.element
        // A write was begun but its result was never recorded, so the clipboard state is unknown
        // and the write is not repeated.
        if (current.state == ContactClipboardJournalState.WriteStarted) {
            return host.failureOf("apply_outcome_unknown")
        }
        // The receipt was already acknowledged, so the journal entry is deleted and success is
        // reported with the stored applied format, or the offer's format when none was stored.
        if (current.state == ContactClipboardJournalState.Acked) {
            host.journal.delete(ApplyJournalStore.operationIdOf(current))
            // Already applied: nothing is left to confirm.
            return ContactClipboardResult.Success(
                ContactClipboardApplyOutcome(response, host.keyOf(response), entry.element.appliedFormat ?: response.format)
            )
        }
        // The clipboard already holds the content; only the copied receipt still has to be
        // submitted, so claim and download are skipped.
        if (current.state == ContactClipboardJournalState.Applied) {
            return host.submitCopied(token, host.requireCommitted(current), response, localKeySet, host.keyOf(response))
        }
        var offer: ContactClipboardOfferResponse
        // A claim token already stored in the journal lets the offer be downloaded without claiming it again.
        var claimToken: ByteArray? = current.claimToken
        if (claimToken != null) {
            offer = response
        } else {
            // Cancellation is rethrown so coroutine cancellation propagates; any other exception
            // from the call counts as a retryable network failure.
            val claim = try {
                host.api.claimContactClipboardOffer(
                    response.offerId,
                    ContactClipboardClaimRequest(entry.element.applyAttemptId, response.revision, response.envelopeDigest)
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return host.failureOf("network_unavailable", true)
            }
            host.tokenStore.requireIdentity(token)
            if (!claim.isSuccessful || claim.body() == null) {
                // The failure is retryable only when the HTTP status is one of the repository's
                // retryable codes.
                return host.failureOf(host.errorReason(claim), claim.code() in ContactClipboardRepository.RETRYABLE_STATUS_CODES)
            }
            val claimed = claim.body()!!
            val claimedOffer = claimed.offer
            // The claimed offer must describe the same offer, relay, digest and participants as
            // the one being continued.
            if (claimedOffer.offerId != response.offerId ||
                claimedOffer.relayDomain != response.relayDomain ||
                claimedOffer.envelopeDigest != response.envelopeDigest ||
                claimedOffer.senderParticipantId != response.senderParticipantId ||
                claimedOffer.recipientParticipantId != response.recipientParticipantId
            ) {
                return host.failureOf("offer_changed")
            }
            // Every cryptographic and size field must also be unchanged, because the envelope is
            // rebuilt from the claimed offer.
            val contentMatches = claimedOffer.senderKeySetHash == response.senderKeySetHash &&
                claimedOffer.recipientKeySetHash == response.recipientKeySetHash &&
                claimedOffer.createdAtUnixMs == response.createdAtUnixMs &&
                claimedOffer.expiresAtUnixMs == response.expiresAtUnixMs &&
                claimedOffer.format == response.format &&
                claimedOffer.bundleLength == response.bundleLength &&
                claimedOffer.ephemeralPublicKey == response.ephemeralPublicKey &&
                claimedOffer.contentNonce == response.contentNonce &&
                claimedOffer.contentDigest == response.contentDigest &&
                claimedOffer.wrapNonce == response.wrapNonce &&
                claimedOffer.wrappedKey == response.wrappedKey &&
                claimedOffer.senderSignature == response.senderSignature &&
                claimedOffer.ciphertextLength == response.ciphertextLength
            val claimDeadlineUnixMs = claimedOffer.claim?.claimDeadlineUnixMs
            // The claim must belong to this attempt, be in state "claimed" with no receipt, have a
            // higher revision and carry one deadline that is still ahead. For example, an offer at
            // revision 3 is accepted back only at revision 4 or more.
            if (claimed.applyAttemptId != entry.element.applyAttemptId ||
                claimedOffer.claim?.applyAttemptId != entry.element.applyAttemptId ||
                claimedOffer.state != "claimed" ||
                claimedOffer.receipt != null ||
                claimedOffer.revision <= response.revision ||
                !contentMatches ||
                claimDeadlineUnixMs == null ||
                claimDeadlineUnixMs != claimed.claimDeadlineUnixMs ||
                claimed.claimDeadlineUnixMs <= System.currentTimeMillis()
            ) {
                return host.failureOf("claim_binding_invalid")
            }
            offer = claimedOffer
            // The 32-byte claim token is saved in the journal before the download, so a retry
            // after a failed download reuses it instead of claiming again.
            claimToken = ApprovalCrypto.decodeBase64Exact(32, claimed.claimToken)
            entry.element = host.journal.updateBytes(ApplyJournalStore.operationIdOf(entry.element), entry.element.revision, claimToken)
                .requireEntry(null) ?: return host.failureOf("journal_unavailable")
        }
        // The claim token is sent unpadded in URL-safe base64 together with this attempt's id.
        val download = try {
            host.api.downloadContactClipboardContent(
                response.offerId,
                entry.element.applyAttemptId,
                Base64.getUrlEncoder().withoutPadding().encodeToString(requireNotNull(claimToken))
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return host.failureOf("network_unavailable", true)
        }
        host.tokenStore.requireIdentity(token)
        val body = download.body()
        if (!download.isSuccessful || body == null) {
            return host.failureOf(host.errorReason(download), download.code() in ContactClipboardRepository.RETRYABLE_STATUS_CODES)
        }
        val bytes = try {
            // The content is read through readBoundedContent, and a read error counts as a
            // retryable network failure.
            body.byteStream().use { readBoundedContent(it) }
        } catch (e: IOException) {
            return host.failureOf("network_unavailable", true)
        }
        // The envelope is rebuilt from the claimed offer when a claim was just made, otherwise
        // from the response.
        val decrypted = openContactOffer(sealedEnvelopeOf(offer, bytes), remoteKeySet, localKeySet)
        // The finally block wipes the decrypted bundle on every exit from parsing onward,
        // including the early returns.
        try {
            val payload = ClipboardCodec.parseBundle(decrypted.getCanonicalBundle())
            // The entry moves to Ready before the write; taking the larger of its stored time and
            // now keeps updatedAtUnixMs from going backwards if the clock moves back.
            entry.element = host.journal.applyTransition(
                ApplyJournalStore.operationIdOf(entry.element),
                entry.element.revision,
                ContactClipboardJournalState.Ready,
                Math.max(entry.element.updatedAtUnixMs, System.currentTimeMillis())
            ).requireEntry(ContactClipboardJournalState.Ready) ?: return host.failureOf("journal_unavailable")
            host.tokenStore.requireIdentity(token)
            // The clipboard write runs on the main dispatcher, starting at once when the caller is
            // already on it.
            val outcome = withContext(Dispatchers.Main.immediate) {
                contactClipboardWriteTask(entry, payload, host, token, secureStore, policy, clipboardManager)
            }
            when (outcome) {
                is WriteSuccess -> {
                    entry.element = outcome.entry
                    // A successful write is accepted only if the returned entry is in state
                    // Applied.
                    val applied = entry.element.takeIf { it.state == ContactClipboardJournalState.Applied }
                        ?: return host.failureOf("apply_not_committed")
                    entry.element = applied
                    // The receipt is submitted with the offer that was decrypted and with the
                    // policy used for the write.
                    host.submitCopied(token, applied, offer, localKeySet, host.keyOf(response), true, policy)
                }
                // The clipboard was written but Applied could not be recorded.
                is WriteUnconfirmed -> host.journalUnavailable(response, host.keyOf(response), outcome.format)
                is ReadinessFailure -> if (outcome.code == "clipboard_readback_mismatch") {
                    // A read-back mismatch is reported without the write task's retry flag, while
                    // every other readiness failure keeps its own code and flag.
                    host.failureOf("clipboard_readback_mismatch")
                } else {
                    host.failureOf(outcome.code, outcome.retryable)
                }
                else -> host.failureOf("apply_outcome_unknown")
            }
        } finally {
            // Wipe the decrypted clipboard content once it has been handled.
            decrypted.getCanonicalBundle().fill(0)
        }
    } catch (e: ClipMismatchException) {
        // A session mismatch raised anywhere in the run is reported as "session_changed".
        host.failureOf("session_changed")
    } catch (e: CancellationException) {
        // Cancellation is rethrown, not turned into a failure result.
        throw e
    } catch (e: Exception) {
        // Any other exception, such as a decoding, decryption or parse error, becomes
        // "invalid_offer".
        host.failureOf("invalid_offer")
    }
}

/** Rebuilds the sealed envelope of [offer] around its downloaded [ciphertext]. */
private fun sealedEnvelopeOf(offer: ContactClipboardOfferResponse, ciphertext: ByteArray): SealedEnvelope {
    // Binary fields are decoded as URL-safe base64, while both key set hashes must decode to
    // exactly 32 bytes.
    val decoder = Base64.getUrlDecoder()
    return SealedEnvelope(
        ClipboardHeader(
            offer.relayDomain,
            offer.offerId,
            offer.senderParticipantId,
            offer.recipientParticipantId,
            ApprovalCrypto.decodeBase64Exact(32, offer.senderKeySetHash),
            ApprovalCrypto.decodeBase64Exact(32, offer.recipientKeySetHash),
            offer.createdAtUnixMs,
            offer.expiresAtUnixMs,
            offer.format,
            offer.bundleLength,
        ),
        decoder.decode(offer.ephemeralPublicKey),
        decoder.decode(offer.contentNonce),
        ciphertext,
        decoder.decode(offer.wrapNonce),
        decoder.decode(offer.wrappedKey),
        decoder.decode(offer.senderSignature),
    )
}

/** Runs the journaled clipboard write of [payload] for the entry held in [entry] (JournalWriteAction with a ClipboardWriter). */
private suspend fun contactClipboardWriteTask(
    entry: Ref.ObjectRef<ContactClipboardApplyJournalEntry>,
    payload: ClipboardSnapshot,
    host: ContactClipboardRepository,
    token: Account,
    isForeground: () -> Boolean,
    policy: ClipboardPolicy,
    clipboardManager: ClipboardManager,
): Any = coroutineScope {
    // The action gets the journal, the current entry, this coroutine context and the captured
    // identity. Its untyped result is sorted by the caller into write success, unconfirmed write,
    // readiness failure or unknown outcome.
    JournalWriteAction(
        host.journal,
        entry.element,
        coroutineContext,
        host.tokenStore,
        token,
        policy,
        ClipboardWriter(clipboardManager, payload, isForeground, host),
    ).invoke(this)
}
