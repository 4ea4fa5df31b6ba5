/*
 * Keeps this device's contact clipboard key set in step with the server directory, and checks
 * contacts' published key sets against stored trust. The own-key paths read the server copy and
 * compare its hash with the key set held in custody. From that they accept it, publish a first
 * generation, or rotate, reset and republish through reconcileOwnKeySet. The contact paths fetch a
 * contact's key set, check its relay and participant, and pass it through the trust store, whose
 * state is mapped to failure codes or a snapshot. Network calls are followed by a check that the
 * session is still the same identity; fetchKeySetSnapshot and the requireIdentity calls report
 * problems by throwing instead of returning a failure.
 */
package com.pritabex.app.data.repository

import app.auth.EncryptedSessionStore
import app.auth.Account
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResetRequest
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.ContactClipboardOfferPageResponse
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.model.MeQuotaResponse
import protocol.ManualTransferProtocol
import kotlinx.coroutines.ensureActive
import mapping.toPublicKeySet
import retrofit2.Response
import app.transfer.ContactKeyCallback
import app.trust.ApprovalCrypto
import app.trust.ContactKeyCustodyLoadResult
import app.trust.ContactTrustScope
import app.trust.ClipboardStatus
import app.trust.ContactClipboardKeyStore
import app.trust.ContactClipboardUpdater
import app.trust.ContactTrustRepository
import app.trust.CustodyState
import app.trust.TrustCheck
import app.trust.TrustLevel
import app.trust.LoadState
import app.trust.TrustState
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext

/**
 * Holds no key material itself: keys live in custody, contact trust in trustStore, and the server
 * copy is read again on each call. The only state kept here is the failure-report bookkeeping and
 * the cached participant below.
 */
class ContactClipboardKeyRepository(
    internal val api: PritaBexApi,
    internal val tokenStore: EncryptedSessionStore,
    internal val custody: ContactClipboardKeyStore,
    private val trustStore: ContactTrustRepository,
) {
    /**
     * Failure reasons already reported for each trust scope. recordFailure tags only a reason that
     * is new to its scope, and a successful load or resolution removes the scope so the next
     * failure is reported again. Guarded by synchronizing on the map itself.
     */
    private val pendingReasons = linkedMapOf<ContactTrustScope, LinkedHashSet<String>>()
    /**
     * Last participant id resolved, paired with the session it was resolved for.
     * resolveParticipant reuses it only when no reply supplied a participant id and the session
     * still equals the cached one.
     */
    private val cachedParticipant = AtomicReference<Pair<Account, String>?>(null)
    /**
     * Makes the identity_proof_unavailable tag fire at most once for the lifetime of this
     * repository.
     */
    private val reportedOnce = AtomicBoolean(false)
    /**
     * Monitor for lastSessionByFlag only; pendingReasons is guarded by its own monitor.
     */
    private val lock = Any()
    /**
     * For each offer direction (true for incoming), the session whose failure was last tagged. It
     * is cleared when a full walk for that session succeeds, so a later failure of the same
     * session is tagged again.
     */
    private val lastSessionByFlag = mutableMapOf<Boolean, Account>()

    /**
     * Brings the own key set to a usable state for the current session and returns the local key
     * set on success. It peeks the server copy and resolves the participant, preferring the id in
     * the peek reply. Prepared repairs and matching rekey requests are handed to
     * reconcileOwnKeySet. The local set is accepted only when its public hash equals the server's,
     * and it is published as the first generation when the server answers 404.
     */
    suspend fun syncOwnKeySet(): ContactClipboardSecurityOperation {
        val session = tokenStore.currentIdentity()
            ?: return FailureResult("session_unavailable")
        // Cancellation is rethrown so it is not reported as a network failure; any other exception
        // becomes a retryable network_unavailable.
        val peek = try {
            api.getContactClipboardOwnKeySet(peek = true)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return FailureResult("network_unavailable", retryable = true)
        }
        // Identity is checked after each await, so a reply that arrived while another account was
        // signed in is never compared with this account's keys.
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        // The peek body's participantId is used only when the reply was successful; otherwise
        // resolution falls back to the cache or the quota lookup.
        val resolution =
            resolveParticipant(peek.takeIf { it.isSuccessful }?.body()?.participantId, session)
        val participant = (resolution as? ResolvedParticipant)?.participant
            ?: return resolution.asFailure()
        // A server URL that fails canonicalisation leaves relay null, which skips both shortcut
        // checks below. The same call is repeated further down, where a failure ends in
        // invalid_relay.
        val relay = runCatching {
            ApprovalCrypto.canonicalOrigin(tokenStore.serverUrl.orEmpty())
        }.getOrNull()
        if (relay != null) {
            // An interrupted repair takes priority over everything else, before the server state
            // is examined.
            val previous = custody.loadPreviousKeySet(relay, participant).status
            if (previous == CustodyState.RepairPrepared) {
                return reconcileOwnKeySet(session, null)
            }
        }
        // The server already has a current key set while custody holds none for this participant;
        // this is answered with account_key_approval_required before any local load.
        if (relay != null && peek.isSuccessful && peek.body()?.state == "current") {
            val previous = custody.loadPreviousKeySet(relay, participant).status
            if (previous == CustodyState.Missing) {
                return FailureResult("account_key_approval_required")
            }
        }
        // Custody is read from the previous slot first, and from the committed slot only when the
        // previous one is Missing. For example, previous Missing and committed Ready gives the
        // committed set.
        val localKeySetResult: ContactClipboardSecurityOperation = runCatching {
            ApprovalCrypto.canonicalOrigin(
                tokenStore.serverUrl.orEmpty(),
            )
        }.map { encodedRelay ->
            var state = custody.loadPreviousKeySet(encodedRelay, participant)
            if (state.status == CustodyState.Missing) {
                state = custody.loadCommittedKeySet(encodedRelay, participant)
            }
            if (state.status == CustodyState.Ready && state.keySet != null) {
                ServiceSuccess(state.keySet!!)
            } else {
                // LegacyAlias and RepairPrepared need a repair rather than a new key, so they get
                // their own code.
                FailureResult(
                    if (state.status in setOf(
                            CustodyState.LegacyAlias,
                            CustodyState.RepairPrepared,
                        )
                    ) {
                        "local_key_repair_required"
                    } else {
                        "local_key_unavailable"
                    },
                )
            }
        }.getOrElse {
            FailureResult("invalid_relay")
        }
        // A failure from the block above is returned unchanged; only a ServiceSuccess holding a
        // local key set continues.
        val local =
            (localKeySetResult as? ServiceSuccess<*>)?.value as? ContactClipboardLocalKeySet
                ?: return localKeySetResult
        // A successful reply with a null body skips this branch and reaches the status mapping
        // below; for example, 200 with no body gives http_200.
        if (peek.isSuccessful && peek.body() != null) {
            // A body that cannot be turned into a public key set is reported as invalid_keyset,
            // not as a mismatch.
            val remote = runCatching { peek.body()!!.toPublicKeySet() }.getOrNull()
                ?: return FailureResult("invalid_keyset")
            // The server requests a rekey of the very key set held locally, so rotation is handed
            // to reconcileOwnKeySet. A rekey_required with a different hash ends as state_conflict
            // below.
            if (peek.body()!!.state == "rekey_required" &&
                remote.hash().contentEquals(local.publicKeySet.hash())
            ) {
                return reconcileOwnKeySet(session, null)
            }
            return if (peek.body()!!.state == "current") {
                if (remote.hash().contentEquals(local.publicKeySet.hash())) {
                    ServiceSuccess(local)
                } else {
                    // Tagging is wrapped in runCatching so a monitoring error cannot change the
                    // result.
                    runCatching {
                        io.sentry.Sentry.configureScope { it.setTag("contact_clipboard_security", "local_keyset_mismatch") }
                    }
                    FailureResult("local_keyset_mismatch")
                }
            } else {
                FailureResult("state_conflict")
            }
        }
        // Only 404 means nothing is published. For example, 409 maps to state_conflict and 503 to
        // a retryable temporarily_unavailable.
        if (peek.code() != 404) return peek.toFailure()
        // Nothing published yet: publish the local key set as the first generation.
        val public = local.publicKeySet
        // Keys are sent as URL-safe Base64 without padding. Revision 0 and grant epoch 1 are the
        // same values reconcileOwnKeySet expects after a 404.
        val request = ContactClipboardKeySetPutRequest(
            relayDomain = public.relayDomain,
            participantId = public.participantId,
            keySetId = public.keySetId,
            receivePublicKey = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(public.receivePublicKey),
            signingPublicKey = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(public.signingPublicKey),
            selfSignature = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(public.selfSignature),
            expectedDirectoryRevision = 0,
            expectedGrantEpoch = 1,
            initialOfferAbsenceConfirmed = true,
        )
        val response = try {
            api.putContactClipboardOwnKeySet(request)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return FailureResult("network_unavailable", retryable = true)
        }
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        // The server's echo must hash to the same public set that was sent; anything else is a
        // mismatch even though the PUT succeeded.
        return if (response.isSuccessful && response.body() != null) {
            runCatching { response.body()!!.toPublicKeySet() }
                .map { if (it.hash().contentEquals(public.hash())) ServiceSuccess(local) else FailureResult("local_keyset_mismatch") }
                .getOrElse { FailureResult("invalid_keyset") }
        } else {
            response.toFailure()
        }
    }

    /**
     * Returns the local key set for a given session and participant after checking it against the
     * server. When createIfMissing is true and the server has none, it publishes the set. Unlike
     * syncOwnKeySet it never repairs or rotates: each state it cannot accept ends as an
     * approval-required, mismatch, session, relay or network failure.
     */
    suspend fun ensureOwnKeySet(
        session: Account,
        participantId: String,
        createIfMissing: Boolean,
    ): ContactClipboardSecurityOperation {
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        val relay = runCatching { ApprovalCrypto.canonicalOrigin(tokenStore.serverUrl.orEmpty()) }
            .getOrElse { return FailureResult("invalid_relay") }
        // This read is made without peek, unlike the other reads of the own key set.
        val existing = try {
            api.getContactClipboardOwnKeySet()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return FailureResult("network_unavailable", retryable = true)
        }
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        if (existing.isSuccessful) {
            // Any published state other than current, rekey_required included, needs approval
            // before it can be used here.
            if (existing.body()?.state != "current") {
                return FailureResult("manual_e2e_account_key_approval_required")
            }
            val remote = runCatching { existing.body()?.toPublicKeySet() }.getOrNull()
                ?: return FailureResult("invalid_keyset")
            // When the server already has a key set, only the previous custody slot is consulted;
            // the committed slot is used only on the publish path below.
            if (remote.relayDomain == relay && remote.participantId == participantId) {
                val stored = custody.loadPreviousKeySet(relay, participantId)
                val keySet = stored.keySet
                if (stored.status == CustodyState.Ready && keySet != null) {
                    // If validatePrivateKeyBinding throws, the set counts as unbound, which is
                    // reported the same way as a hash mismatch.
                    val bound = runCatching { keySet.validatePrivateKeyBinding() }.isSuccess
                    return if (bound && keySet.publicKeySet.hash().contentEquals(remote.hash())) {
                        ServiceSuccess(keySet)
                    } else {
                        FailureResult("local_keyset_mismatch")
                    }
                }
                return FailureResult("manual_e2e_account_key_approval_required")
            }
            // A server key set for another relay or participant is reported as a mismatch without
            // reading custody.
            return FailureResult("local_keyset_mismatch")
        }
        if (existing.code() != 404) return existing.toFailure()
        // Without createIfMissing, a missing server key set is not published from here.
        if (!createIfMissing) return FailureResult("manual_e2e_account_key_approval_required")
        var stored = custody.loadPreviousKeySet(relay, participantId)
        if (stored.status == CustodyState.Missing) {
            stored = custody.loadCommittedKeySet(relay, participantId)
        }
        val keySet = stored.keySet
        if (stored.status != CustodyState.Ready || keySet == null) {
            return FailureResult("manual_e2e_account_key_approval_required")
        }
        // Checked again before publishing, so the PUT is only sent while the given session is
        // still current.
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        val bound = runCatching { keySet.validatePrivateKeyBinding() }.isSuccess
        // Before publishing, the stored set must show that it holds the matching private keys and
        // must belong to the relay and participant the caller asked for.
        if (!bound ||
            keySet.publicKeySet.relayDomain != relay ||
            keySet.publicKeySet.participantId != participantId
        ) {
            return FailureResult("local_keyset_mismatch")
        }
        val public = keySet.publicKeySet
        val request = ContactClipboardKeySetPutRequest(
            relayDomain = public.relayDomain,
            participantId = public.participantId,
            keySetId = public.keySetId,
            receivePublicKey = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(public.receivePublicKey),
            signingPublicKey = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(public.signingPublicKey),
            selfSignature = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(public.selfSignature),
            expectedDirectoryRevision = 0,
            expectedGrantEpoch = 1,
            initialOfferAbsenceConfirmed = true,
        )
        val response = try {
            api.putContactClipboardOwnKeySet(request)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return FailureResult("network_unavailable", retryable = true)
        }
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        // A parse failure leaves published null, which fails the check below.
        val published = runCatching { response.body()?.toPublicKeySet() }.getOrNull()
        // All six conditions must hold; for example, a 200 reply whose state is not current is
        // still reported as local_keyset_mismatch.
        return if (
            response.isSuccessful &&
            response.body()?.state == "current" &&
            published != null &&
            published.participantId == participantId &&
            published.relayDomain == relay &&
            published.hash().contentEquals(public.hash())
        ) {
            ServiceSuccess(keySet)
        } else {
            FailureResult("local_keyset_mismatch")
        }
    }

    /**
     * Collects every offer page for one direction into a single response with no next cursor. Each
     * page is fetched through runWithSession, and failures are tagged at most once per session and
     * direction via notifyIfChanged. The first failing page ends the walk, so no partial list is
     * returned.
     */
    suspend fun loadAllOffers(incoming: Boolean, pageSize: Int): ContactClipboardSecurityOperation {
        val session = tokenStore.currentIdentity()
            ?: return FailureResult("session_unavailable")
        val offers = ArrayList<ContactClipboardOfferResponse>()
        // Every cursor handed out so far. For example, cursors a, b, then a again ends with
        // invalid_response instead of looping forever.
        val seenCursors = LinkedHashSet<String>()
        var cursor: String? = null
        // Walks every page; a blank or repeated cursor ends the walk as invalid.
        while (true) {
            // Cancellation is checked on each page both before and after the request, so a
            // cancelled walk stops between pages.
            coroutineContext.ensureActive()
            if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
            // runWithSession reads the current identity on its own; the checks around it tie each
            // page to the session captured at the start.
            val result = runWithSession { api.getContactClipboardOffers(incoming, pageSize, cursor) }
            coroutineContext.ensureActive()
            if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
            val page = when (result) {
                is ServiceSuccess<*> -> result.value as ContactClipboardOfferPageResponse
                is FailureResult -> {
                    notifyIfChanged(incoming, session, result)
                    return result
                }
            }
            // A page with null items is treated as malformed, while an empty list is accepted and
            // the walk goes on.
            val items = page.items ?: run {
                val failure = FailureResult("invalid_response")
                notifyIfChanged(incoming, session, failure)
                return failure
            }
            offers.addAll(items)
            val nextCursor = page.nextCursor
            // Last page reached. The failure marker for this direction is removed only if it still
            // names this session, so a marker left by another session stays.
            if (nextCursor == null) {
                synchronized(lock) {
                    if (lastSessionByFlag[incoming] == session) {
                        lastSessionByFlag.remove(incoming)
                    }
                }
                return ServiceSuccess(ContactClipboardOfferPageResponse(offers, null))
            }
            // isBlank catches empty or whitespace cursors, and seenCursors.add returns false for
            // one already used, so a single check covers both.
            if (nextCursor.isBlank() || !seenCursors.add(nextCursor)) {
                val failure = FailureResult("invalid_response")
                notifyIfChanged(incoming, session, failure)
                return failure
            }
            cursor = nextCursor
        }
    }

    /**
     * Fetches a contact's published key set and reconciles it with locally stored trust, returning
     * a ContactClipboardSecuritySnapshot. With no trust record, it offers the remote set as a
     * first-use candidate. With a record, it lets the trust store apply the remote set and maps
     * the resulting record through buildKeySetState.
     */
    suspend fun loadContactKeySet(participantId: String): ContactClipboardSecurityOperation {
        val session = tokenStore.currentIdentity()
            ?: return FailureResult("session_unavailable")
        val relay = runCatching { ApprovalCrypto.canonicalOrigin(tokenStore.serverUrl.orEmpty()) }
            .getOrElse { return FailureResult("invalid_relay") }
        // Passing null lets a cached participant for this session be reused; otherwise the quota
        // endpoint is asked.
        val resolution = resolveParticipant(null, session)
        val normalizedLocal = (resolution as? ResolvedParticipant)?.participant
            ?: return resolution.asFailure()
        val contact = ParticipantIds.normalize(participantId)
            ?: return FailureResult("invalid_participant")
        // A key set for the user's own participant is refused before any request.
        if (normalizedLocal == contact) return FailureResult("self_contact")
        val scope = runCatching { ContactTrustScope(relay, normalizedLocal, contact) }
            .getOrElse { return FailureResult("invalid_scope") }
        // Only the previous slot is read here, with no fallback to the committed slot as in the
        // own-key paths.
        val local = custody.loadPreviousKeySet(relay, normalizedLocal)
        if (local.status != CustodyState.Ready || local.keySet == null) {
            return FailureResult(
                when (local.status) {
                    CustodyState.Missing -> "local_key_missing"
                    CustodyState.LegacyAlias,
                    CustodyState.RepairPrepared,
                    -> "local_key_repair_required"
                    else -> "local_key_unavailable"
                },
            )
        }
        val response = try {
            api.getContactClipboardContactKeySet(contact)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return FailureResult("network_unavailable", retryable = true)
        }
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        // 404 is checked before isSuccessful, so a contact without a key set gets its own code
        // instead of not_found.
        if (response.code() == 404) return FailureResult("contact_keyset_missing")
        if (!response.isSuccessful) return response.toFailure()
        val remote = runCatching { response.body()?.toPublicKeySet() }.getOrNull()
            ?: return FailureResult("invalid_keyset")
        // The directory must return the set for the relay and contact that were asked for; a set
        // for another scope is tagged and rejected.
        if (remote.relayDomain != relay || remote.participantId != contact) {
            runCatching {
                io.sentry.Sentry.configureScope { it.setTag("contact_clipboard_security", "contact_keyset_scope_mismatch") }
            }
            return FailureResult("invalid_keyset")
        }
        val trust = trustStore.loadTrust(scope)
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        when (trust.status) {
            // No trust yet: the remote set is both shown and offered as the candidate, at revision
            // 0, for a later refreshTrustedKeySet or loadTrustedState.
            LoadState.Missing -> return ServiceSuccess(
                ContactClipboardSecuritySnapshot(
                    trustState = LocalTrustState.FirstUse,
                    scope = scope,
                    localKeySet = local.keySet,
                    remoteKeySet = remote,
                    candidateKeySet = remote,
                    trustRevision = 0,
                ),
            )
            // Trust storage unreadable: no candidate is offered, so refreshTrustedKeySet and
            // loadTrustedState both return keyset_missing for this snapshot.
            LoadState.Unavailable -> return ServiceSuccess(
                ContactClipboardSecuritySnapshot(
                    trustState = LocalTrustState.Unavailable,
                    scope = scope,
                    localKeySet = local.keySet,
                    remoteKeySet = remote,
                    candidateKeySet = null,
                    trustRevision = 0,
                ),
            )
            LoadState.Ready -> Unit
        }
        // A Ready load without a record is a failure, not first use.
        val trustedRecord = trust.record
            ?: return FailureResult("trust_record_missing")
        // The expected revision comes from the record just read; recordOrNull turns a Conflict or
        // Stale result from the store into state_conflict.
        val updated = trustStore.updateTrust(
            scope,
            trustedRecord.revision,
            ContactClipboardUpdater(trustedRecord.revision, remote),
        )
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        recordOrNull(scope, updated.state)?.let { return it }
        val record = updated.record
            ?: return recordFailure(scope, "trust_unavailable")
        // A record for another scope is rejected. A Current record must hold exactly the remote
        // set, while any other status, such as Changed, may hold a different current set.
        if (record.scope != scope ||
            (
                record.status == ClipboardStatus.Current &&
                    !record.currentKeySet.hash().contentEquals(remote.hash())
            )
        ) {
            return recordFailure(scope, "trust_unavailable")
        }
        // A clean result clears the reasons already reported for this scope, so a later failure is
        // tagged again.
        synchronized(pendingReasons) { pendingReasons.remove(scope) }
        return ServiceSuccess(
            buildKeySetState(
                scope,
                local.keySet,
                record.currentKeySet,
                record.candidateKeySet,
                record.revision,
                record.status,
                record.level,
            ),
        )
    }

    /**
     * Registers the snapshot's candidate set as trusted for its scope. It succeeds only if the
     * store's record then shows that set as Current. The snapshot's trustRevision is not used
     * here.
     */
    suspend fun refreshTrustedKeySet(
        snapshot: ContactClipboardSecuritySnapshot,
    ): ContactClipboardSecurityOperation {
        val remote = snapshot.candidateKeySet
            ?: return FailureResult("keyset_missing")
        val scope = snapshot.scope
        val updated = trustStore.registerTrust(scope, remote)
        return completeResolution(this, snapshot, updated, remote)
    }

    /**
     * Applies the snapshot's candidate through a ContactKeyCallback at the snapshot's
     * trustRevision, passing manualCheck along. It succeeds only if the record ends Current with
     * that set. A snapshot taken in the FirstUse case carries revision 0.
     */
    suspend fun loadTrustedState(
        snapshot: ContactClipboardSecuritySnapshot,
        manualCheck: Boolean,
    ): ContactClipboardSecurityOperation {
        val remote = snapshot.candidateKeySet
            ?: return FailureResult("keyset_missing")
        val scope = snapshot.scope
        val expectedRevision = snapshot.trustRevision
        val updated = trustStore.updateTrust(
            scope,
            expectedRevision,
            ContactKeyCallback(remote, expectedRevision, manualCheck),
        )
        return completeResolution(this, snapshot, updated, remote)
    }

    /**
     * Explicit consent gate. With confirmation, the repair runs for the session withCurrentSession
     * supplies, and a null result from it means there was no session.
     */
    suspend fun confirmRepair(confirmed: Boolean): ContactClipboardSecurityOperation {
        if (!confirmed) return FailureResult("repair_confirmation_required")
        return tokenStore.withCurrentSession<ContactClipboardSecurityOperation> { session ->
            reconcileOwnKeySet(session, null)
        } ?: FailureResult("session_unavailable")
    }

    /**
     * Captures the server's own-key generation (revision, epoch, hash and state) for a session
     * when a repair can be resumed against it, or returns null when there is nothing to resume.
     * Unlike the other methods it throws on each unexpected reply, through requireIdentity, error,
     * check and checkNotNull.
     */
    suspend fun fetchKeySetSnapshot(session: Account): KeySetSnapshot? {
        tokenStore.requireIdentity(session)
        val response = api.getContactClipboardOwnKeySet(peek = true, session = session)
        tokenStore.requireIdentity(session)
        if (response.code() == 404) {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                // At most 1024 bytes are examined, and request(byteLimit + 1) asks for one more so
                // a longer body shows up as too large. For example, a 2000-byte body leaves over
                // 1024 bytes buffered and ends in the error below, while a 300-byte body is passed
                // to isKeySetMissingBody.
                val byteLimit = 1024L
                // Only a small body that reads as "not found" counts as an absent key set.
                val notFound = errorBody.use {
                    val source = it.source()
                    source.request(byteLimit + 1)
                    source.buffer.size <= byteLimit && ManualTransferProtocol.isKeySetMissingBody(source.buffer.readUtf8())
                }
                // A recognised not-found body means there is nothing to resume.
                if (notFound) return null
            }
            // A 404 without a recognised body, or without any body, is treated as unverifiable
            // rather than absent.
            error("File security could not be verified. Existing keys were preserved.")
        }
        if (!response.isSuccessful) error("File security could not be verified. Existing keys were preserved.")
        val body = checkNotNull(response.body())
        // Only current and rekey_required can be resumed; any other state throws.
        if (body.state !in setOf("current", "rekey_required")) error("File security needs review.")
        val relay = ApprovalCrypto.canonicalOrigin(tokenStore.serverUrl.orEmpty())
        val remoteKeySet = body.toPublicKeySet()
        // check throws when the server's set belongs to another relay.
        check(remoteKeySet.relayDomain == relay)
        // For current, a snapshot is returned only when custody holds a RepairPrepared set whose
        // public hash equals the server's; any other local state means nothing to resume.
        if (body.state == "current") {
            val prepared = custody.loadPreviousKeySet(relay, remoteKeySet.participantId)
            if (prepared.status != CustodyState.RepairPrepared) return null
            val preparedKeySet = prepared.keySet
            if (preparedKeySet == null ||
                !preparedKeySet.publicKeySet.hash().contentEquals(remoteKeySet.hash())
            ) {
                return null
            }
        } else {
            // For rekey_required, the revoked key is discarded under the store-wide lock, and only
            // after that is a stored set with the server's hash looked up. If the guard key is
            // already listed in discardedKeys, the result is Unavailable and the discard is not
            // repeated.
            val binding = custody.relayClient?.identityForRelay(relay)
            val local = synchronized(ContactClipboardKeyStore.lock) {
                // The guard key is the custody directory joined with the key set id for this relay
                // and participant.
                val guardKey = custody.storageDir +
                    ContactClipboardKeyStore.keySetIdFor(relay, remoteKeySet.participantId)
                if (guardKey !in ContactClipboardKeyStore.discardedKeys &&
                    custody.discardRevokedKey(relay, remoteKeySet.participantId, binding)
                ) {
                    custody.createCustodyStore(relay, remoteKeySet.participantId)
                        .findKeySetByHash(remoteKeySet.hash())
                } else {
                    ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
                }
            }
            if (local.status != CustodyState.Ready || local.keySet == null) return null
        }
        // The snapshot carries the session, so resumeRepair can compare a fresh fetch against it.
        return KeySetSnapshot(
            session = session,
            participantId = remoteKeySet.participantId,
            directoryRevision = body.directoryRevision,
            grantEpoch = body.grantEpoch,
            keySetHash = body.keySetHash,
            state = body.state,
        )
    }

    /**
     * Fetches the snapshot again and compares it with equals against the given one, so any change
     * in between gives state_conflict. A fetch that throws propagates. reconcileOwnKeySet then
     * checks the same generation once more against its own peek.
     */
    suspend fun resumeRepair(snapshot: KeySetSnapshot): ContactClipboardSecurityOperation {
        tokenStore.requireIdentity(snapshot.session)
        if (fetchKeySetSnapshot(snapshot.session) != snapshot) {
            return FailureResult("state_conflict")
        }
        return reconcileOwnKeySet(snapshot.session, snapshot)
    }

    /**
     * Drives the own key set through rotation, reset and publish until custody holds an active set
     * matching the server. Local custody decides where it starts: Ready is returned as is when the
     * server copy is current and equal. Ready under rekey_required and LegacyAlias are rotated
     * into a prepared set with a repair intent. RepairPrepared resumes from its stored intent.
     * ParticipantIds.repairActionFor then picks the next step, and acquireKeySet runs on
     * ActivatePrepared or after a publish whose echo matches.
     */
    suspend fun reconcileOwnKeySet(
        session: Account,
        boundGeneration: KeySetSnapshot?,
    ): ContactClipboardSecurityOperation {
        val relay = runCatching {
            ApprovalCrypto.canonicalOrigin(tokenStore.serverUrl.orEmpty())
        }.getOrElse { return FailureResult("invalid_relay") }
        // A bound generation fixes the participant; otherwise it is resolved for the session,
        // possibly from the cache.
        val participant =
            boundGeneration?.participantId
                ?: run {
                    val resolution = resolveParticipant(null, session)
                    (resolution as? ResolvedParticipant)?.participant
                        ?: return resolution.asFailure()
                }
        // Any other custody state, for example Missing or Unavailable, cannot be reconciled.
        var localState = custody.loadPreviousKeySet(relay, participant)
        if (
            localState.status !in setOf(
                CustodyState.Ready,
                CustodyState.LegacyAlias,
                CustodyState.RepairPrepared,
            )
        ) {
            return FailureResult("local_key_unavailable")
        }
        val peek = try {
            api.getContactClipboardOwnKeySet(peek = true, session = session)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return FailureResult("network_unavailable", retryable = true)
        }
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        // When resuming, the server must still show exactly the captured generation. A single
        // changed field, for example directoryRevision moving from 4 to 5, ends in state_conflict
        // before anything is rotated or sent.
        if (boundGeneration != null) {
            val body = peek.takeIf { it.isSuccessful }?.body()
            if (body == null ||
                body.state != boundGeneration.state ||
                body.directoryRevision != boundGeneration.directoryRevision ||
                body.grantEpoch != boundGeneration.grantEpoch ||
                body.keySetHash != boundGeneration.keySetHash
            ) {
                return FailureResult("state_conflict")
            }
        }
        // For a Ready set, a 404 or unparsable body ends here via toFailure (for example
        // not_found), and a different hash is a mismatch. A current state is already done, and
        // only rekey_required goes on to rotation.
        if (localState.status == CustodyState.Ready) {
            val remote = peek.body()
                ?: return peek.toFailure()
            val parsed = runCatching { remote.toPublicKeySet() }.getOrNull()
                ?: return peek.toFailure()
            if (!parsed.hash().contentEquals(localState.keySet!!.publicKeySet.hash())) {
                return FailureResult("local_keyset_mismatch")
            }
            if (peek.body()?.state == "current") {
                return ServiceSuccess(localState.keySet!!)
            } else if (peek.body()?.state != "rekey_required") {
                return FailureResult("state_conflict")
            }
        }
        // A 404 rotates against revision 0 and grant epoch 1; otherwise the server's revision and
        // epoch are passed to rotateKeys, and a missing body fails via toFailure.
        if (localState.status in setOf(CustodyState.LegacyAlias, CustodyState.Ready)) {
            val remoteRevision =
                if (peek.code() == 404) {
                    0L
                } else {
                    peek.body()?.directoryRevision ?: return peek.toFailure()
                }
            val grantEpoch =
                if (peek.code() == 404) {
                    1L
                } else {
                    peek.body()?.grantEpoch ?: return peek.toFailure()
                }
            // rotateKeys returns the new custody state, and both its keySet and its repair intent
            // are required below. The last argument says whether the server asked for a rekey.
            localState = custody.rotateKeys(
                relay,
                participant,
                remoteRevision,
                grantEpoch,
                peek.body()?.state == "rekey_required",
            )
        }
        val keySet = localState.keySet
            ?: return FailureResult("local_key_unavailable")
        val intent = localState.repair
            ?: return FailureResult("local_key_unavailable")
        val public = keySet.publicKeySet
        // After a 404, remote stays null, so repairActionFor sees no state, revision or epoch.
        var remote: ContactClipboardKeySetResponse? = if (peek.code() == 404) {
            null
        } else {
            peek.body() ?: return peek.toFailure()
        }
        // True only when the server's current set already hashes to the prepared one; a parse
        // failure counts as false.
        val remoteMatchesPrepared = remote
            ?.takeIf { it.state == "current" }
            ?.let {
                runCatching { it.toPublicKeySet().hash().contentEquals(public.hash()) }.getOrDefault(
                    false,
                )
            } == true
        var action = ParticipantIds.repairActionFor(
            remote?.state,
            remote?.directoryRevision,
            remote?.grantEpoch,
            remoteMatchesPrepared,
            intent,
        )
        // Activation promotes the prepared set in custody without any further request.
        if (action == RepairAction.ActivatePrepared) {
            val acquired = custody.acquireKeySet(relay, participant)
            return if (acquired.status == CustodyState.Ready && acquired.keySet != null) {
                ServiceSuccess(acquired.keySet)
            } else {
                FailureResult("local_key_unavailable")
            }
        }
        // The reset sends the intent's reset id and expected revision and epoch. The reply
        // replaces remote and the action is chosen again with remoteMatchesPrepared false. Because
        // of the checks that follow, a reset can only lead to a publish or to state_conflict.
        if (action == RepairAction.ResetCurrent) {
            tokenStore.requireIdentity(session)
            val reset = try {
                api.resetContactClipboardOwnKeySet(
                    ContactClipboardKeySetResetRequest(
                        relayDomain = relay,
                        resetId = intent.resetId,
                        expectedDirectoryRevision = intent.expectedDirectoryRevision,
                        expectedGrantEpoch = intent.expectedGrantEpoch,
                        accountKeyApprovalConfirmed = true,
                    ),
                    session,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                return FailureResult("network_unavailable", retryable = true)
            }
            if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
            // A reset reply without a body fails via toFailure, even with a 2xx status.
            remote = reset.body() ?: return reset.toFailure()
            action = ParticipantIds.repairActionFor(
                remote!!.state,
                remote!!.directoryRevision,
                remote!!.grantEpoch,
                false,
                intent,
            )
        }
        if (action == RepairAction.Conflict) {
            return FailureResult("state_conflict")
        }
        // Any action other than the two publish actions, including a second ResetCurrent, ends as
        // state_conflict.
        if (action !in setOf(RepairAction.FirstPublish, RepairAction.PublishRekey)) {
            return FailureResult("state_conflict")
        }
        // The publish expects the revision and epoch of the latest server reply, or 0 and 1 when
        // there is none.
        val revision = remote?.directoryRevision ?: 0L
        val grantEpoch = remote?.grantEpoch ?: 1L
        tokenStore.requireIdentity(session)
        val response = try {
            api.putContactClipboardOwnKeySet(
                ContactClipboardKeySetPutRequest(
                    relayDomain = public.relayDomain,
                    participantId = public.participantId,
                    keySetId = public.keySetId,
                    receivePublicKey = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(public.receivePublicKey),
                    signingPublicKey = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(public.signingPublicKey),
                    selfSignature = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(public.selfSignature),
                    expectedDirectoryRevision = revision,
                    expectedGrantEpoch = grantEpoch,
                    initialOfferAbsenceConfirmed = true,
                ),
                session,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return FailureResult("network_unavailable", retryable = true)
        }
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        // The body is parsed before the status is checked. So an error reply with a body that is
        // not a key set gives invalid_keyset, and one that parses gives local_keyset_mismatch.
        return if (response.body() != null) {
            val published = runCatching { response.body()!!.toPublicKeySet() }.getOrNull()
                ?: return FailureResult("invalid_keyset")
            if (response.isSuccessful && published.hash().contentEquals(public.hash())) {
                // Custody promotes the prepared set only after the server's echo matches it.
                val acquired = custody.acquireKeySet(relay, participant)
                if (acquired.status == CustodyState.Ready && acquired.keySet != null) {
                    ServiceSuccess(acquired.keySet)
                } else {
                    FailureResult("local_key_unavailable")
                }
            } else {
                FailureResult("local_keyset_mismatch")
            }
        } else {
            response.toFailure()
        }
    }

    /**
     * Works out the participant id for a session and returns it as a ResolvedParticipant, or as
     * another ConfigProvider instance that callers turn into a failure via asFailure. A
     * participant id from a server reply wins. Without one, the cache is tried, then the quota
     * endpoint; its participantId is used only when its user matches, otherwise the user's own id.
     */
    private suspend fun resolveParticipant(
        responseParticipant: String?,
        session: Account,
    ): ConfigProvider {
        if (responseParticipant == null) {
            cachedParticipant
                .get()
                ?.takeIf { it.first == session }
                ?.let { return ResolvedParticipant(it.second) }
        }
        // A user id that does not normalize leaves nothing to compare against, so
        // PassthroughConfigProvider is returned before any request.
        val self = ParticipantIds.normalize(tokenStore.userId)
            ?: return PassthroughConfigProvider.instance
        // The quota endpoint is asked only when no reply supplied a participant id; errors other
        // than cancellation leave metadata null.
        val metadata: MeQuotaResponse? = if (responseParticipant == null) {
            try {
                val quota = api.getMeQuota(session)
                if (quota.isSuccessful) quota.body() else null
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
        val isCurrent = tokenStore.isIdentityCurrent(session)
        // No reply participant and no quota data while the session is current gives
        // FallbackConfigProvider, and its monitoring tag is set at most once.
        if (isCurrent && responseParticipant == null && metadata == null) {
            if (reportedOnce.compareAndSet(false, true)) {
                runCatching {
                    io.sentry.Sentry.configureScope { it.setTag("contact_clipboard_security", "identity_proof_unavailable") }
                }
            }
            return FallbackConfigProvider.instance
        }
        val result = when {
            ParticipantIds.normalize(self) == null -> PassthroughConfigProvider.instance
            // A session that changed in the meantime gives DefaultConfigProvider, which is not
            // cached.
            !isCurrent -> DefaultConfigProvider.instance
            responseParticipant == null && metadata == null -> FallbackConfigProvider.instance
            else -> {
                val selfId = ParticipantIds.normalize(self)
                val participant =
                    when {
                        selfId == null -> null
                        responseParticipant != null -> ParticipantIds.normalize(responseParticipant)
                        else -> {
                            // The quota's participant id only counts when it belongs to this user.
                            val reported = metadata
                                ?.takeIf { ParticipantIds.normalize(it.userId) == selfId }
                                ?.participantId
                                ?.takeIf { it.isNotBlank() }
                            // For example, a quota with a matching userId and participantId p1
                            // gives normalize(p1), while a blank participantId or a quota for
                            // another user falls back to the user's own id.
                            if (reported != null) ParticipantIds.normalize(reported) else selfId
                        }
                    }
                participant?.let(::ResolvedParticipant) ?: PassthroughConfigProvider.instance
            }
        }
        // Only a resolved participant is cached, keyed by the session it was resolved for.
        if (result is ResolvedParticipant) {
            cachedParticipant.set(session to result.participant)
        }
        return result
    }

    /**
     * Runs one API call under the identity current at entry and maps the reply to a success
     * carrying the body, or to a failure. A successful reply without a body, for example 204,
     * becomes http_204 through toFailure.
     */
    private suspend fun <T : Any> runWithSession(
        block: suspend () -> Response<T>,
    ): ContactClipboardSecurityOperation {
        val session = tokenStore.currentIdentity()
            ?: return FailureResult("session_unavailable")
        val response = try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return FailureResult("network_unavailable", retryable = true)
        }
        if (!tokenStore.isIdentityCurrent(session)) return FailureResult("session_changed")
        return response.body()
            ?.takeIf { response.isSuccessful }
            ?.let { ServiceSuccess(it) }
            ?: response.toFailure()
    }

    /**
     * Maps the trust store's result to a failure, or to null meaning continue. Seven states
     * continue; Conflict and Stale become state_conflict and Unavailable becomes
     * trust_unavailable, each recorded through recordFailure.
     */
    private fun recordOrNull(scope: ContactTrustScope, status: TrustState): FailureResult? =
        when (status) {
            TrustState.Ready,
            TrustState.Missing,
            TrustState.Forbidden,
            TrustState.Created,
            TrustState.Unchanged,
            TrustState.Updated,
            TrustState.Blocked,
            -> null
            TrustState.Conflict,
            TrustState.Stale,
            -> recordFailure(scope, "state_conflict")

            TrustState.Unavailable -> recordFailure(scope, "trust_unavailable")
        }

    /**
     * Records the reason under its scope and tags it only when it is new there, then returns the
     * failure. For example, two trust_unavailable failures for one scope tag once, while a
     * state_conflict for that scope still tags.
     */
    private fun recordFailure(scope: ContactTrustScope, reason: String): FailureResult {
        val inserted = synchronized(pendingReasons) {
            pendingReasons.getOrPut(scope) { linkedSetOf() }.add(reason)
        }
        if (inserted) {
            runCatching {
                io.sentry.Sentry.configureScope { it.setTag("contact_clipboard_security_failure", reason) }
            }
        }
        return FailureResult(reason)
    }

    /**
     * Maps an HTTP status to a failure code: known statuses get names and the rest become http_
     * plus the number. Retryability depends on the status, not the name. For example, 502 gives a
     * retryable http_502, 409 gives a non-retryable state_conflict, and 408 gives a retryable
     * http_408.
     */
    private fun <T> Response<T>.toFailure(): FailureResult {
        val code = when (code()) {
            401 -> "unauthorized"
            404 -> "not_found"
            409 -> "state_conflict"
            413 -> "payload_too_large"
            429 -> "rate_limited"
            503 -> "temporarily_unavailable"
            else -> "http_${code()}"
        }
        return FailureResult(
            code,
            retryable = code() in setOf(408, 429, 500, 502, 503, 504),
        )
    }

    /**
     * Tags an offers failure at most once per direction and session; session_changed and
     * session_unavailable are never tagged.
     */
    private fun notifyIfChanged(flag: Boolean, session: Account, failure: FailureResult) {
        if (failure.code == "session_changed" || failure.code == "session_unavailable") {
            return
        }
        // For example, two failing walks for session S on the incoming side tag once. A failure
        // for another session, or for S after it completed a walk, tags again.
        val changed = synchronized(lock) {
            if (lastSessionByFlag[flag] != session) {
                lastSessionByFlag[flag] = session
                true
            } else {
                false
            }
        }
        if (changed) {
            runCatching {
                io.sentry.Sentry.configureScope { it.setTag("contact_clipboard_offers_incoming", flag.toString()) }
            }
        }
    }

    companion object {
        /**
         * Turns a trust record's status and level into the LocalTrustState shown to callers.
         * Current becomes Verified at TrustLevel.Verified and Tofu at any other level, Changed
         * stays Changed, and the remaining statuses collapse into Unavailable.
         */
        fun buildKeySetState(
            scope: ContactTrustScope,
            localKeySet: ContactClipboardLocalKeySet?,
            remoteKeySet: ContactClipboardPublicKeySet?,
            candidateKeySet: ContactClipboardPublicKeySet?,
            trustRevision: Long,
            status: ClipboardStatus,
            level: TrustLevel,
        ): ContactClipboardSecuritySnapshot {
            val trustState = when (status) {
                ClipboardStatus.Current -> {
                    if (level == TrustLevel.Verified) LocalTrustState.Verified else LocalTrustState.Tofu
                }
                ClipboardStatus.Changed -> LocalTrustState.Changed

                ClipboardStatus.Unavailable,
                ClipboardStatus.RekeyRequired,
                ClipboardStatus.Missing,
                -> LocalTrustState.Unavailable
            }
            return ContactClipboardSecuritySnapshot(
                trustState = trustState,
                scope = scope,
                localKeySet = localKeySet,
                remoteKeySet = remoteKeySet,
                candidateKeySet = candidateKeySet,
                trustRevision = trustRevision,
            )
        }

        /**
         * Shared ending of refreshTrustedKeySet and loadTrustedState; it takes the repository to
         * reach recordOrNull, recordFailure and pendingReasons. Success needs a record for the
         * same scope, status Current, and a current set that hashes to the accepted one. Unlike
         * loadContactKeySet, a Changed record is a state_conflict here.
         */
        private fun completeResolution(
            repository: ContactClipboardKeyRepository,
            snapshot: ContactClipboardSecuritySnapshot,
            updated: TrustCheck,
            accepted: ContactClipboardPublicKeySet,
        ): ContactClipboardSecurityOperation {
            val scope = snapshot.scope
            repository.recordOrNull(scope, updated.state)?.let { return it }
            val record = updated.record
                ?: return repository.recordFailure(scope, "trust_unavailable")
            if (record.scope != scope ||
                record.status != ClipboardStatus.Current ||
                !record.currentKeySet.hash().contentEquals(accepted.hash())
            ) {
                return repository.recordFailure(scope, "state_conflict")
            }
            // Cleared under the same monitor recordFailure uses, so a later failure for this scope
            // is tagged again.
            synchronized(repository.pendingReasons) {
                repository.pendingReasons.remove(scope)
            }
            // The snapshot keeps the caller's local key set and takes everything else from the
            // updated record.
            return ServiceSuccess(
                buildKeySetState(
                    scope,
                    snapshot.localKeySet,
                    record.currentKeySet,
                    record.candidateKeySet,
                    record.revision,
                    record.status,
                    record.level,
                ),
            )
        }
    }
}
