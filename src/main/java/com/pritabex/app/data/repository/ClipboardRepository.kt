/*
 * Sends and receives end-to-end encrypted clipboard items for the signed-in account through
 * PritaBexApi. Most network and decrypt steps are followed by a tokenStore.isIdentityCurrent
 * check, so a result for a session that stopped being current is dropped. Outgoing items go from
 * sendEncrypted to publishClipboard, which seals them with ClipboardCipher and saves them as the
 * pending publish in tokenStore before publishWithRetry sends them; retryScopeEntry later resends
 * that stored entry. Incoming items come through fetchLatest and fetchRecent, decrypted by
 * cryptoManager. Applied acks are queued in tokenStore and replayed at the start of each
 * fetchLatest, and lastError keeps the latest send failure for currentPending.
 */
package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.ClipMismatchException
import security.ClipboardCipher
import app.auth.EncryptedSessionStore
import app.auth.PendingAck
import app.auth.ScopeEntry
import com.pritabex.app.data.api.ErrorReportAction
import io.sentry.Sentry
import java.util.UUID
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.ClipboardAppliedRequest
import com.pritabex.app.data.model.ClipboardPublishRequest
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.ClipboardSkippedRequest
import connectivity.ConnectivityMonitor
import delivery.DeliveryStatuses
import java.io.IOException
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import publish.PublishGuard
import requests.PublishRequests
import retrofit2.Response
import app.trust.ClipboardSnapshot
import richtext.RichPayloadFormat
import app.data.support.ClipboardSupport
import sync.ClipboardSyncRules
import telemetry.AppTelemetry
import text.TextSanitizer

/**
 * tokenStore supplies the session identity checks, the stored pending publish, the queued acks,
 * its prefs and its lock; cryptoManager resolves the account key and decrypts fetched events.
 */
class ClipboardRepository(
    internal val api: PritaBexApi,
    @JvmField val tokenStore: EncryptedSessionStore,
    private val cryptoManager: ClipboardCryptoRepository
) {
    @Volatile
    var lastError: SendError? = null
        private set

    /**
     * sendEncrypted runs every publishClipboard call inside sendGate.runExclusive.
     */
    private val sendGate = ConnectivityMonitor(13)

    companion object {
        // Name of the string set in tokenStore.prefs that replayPendingAcks parses. Each entry
        // holds five or six '|'-separated fields.
        private const val PENDING_ACKS_KEY = "pending_clipboard_acks"

        // Rejections after which a rich text publish is retried as plain text.
        private val RICH_RETRY_CODES = setOf(400, 413, 415, 422)
    }

    /**
     * Limits transientFailure to one Sentry report until a publish attempt resets the flag to
     * false (retryScopeEntry and publishClipboard both do this before sending).
     */
    private val sentryReported = AtomicBoolean(false)

    /**
     * Records the failure in lastError and returns a TransientFailure KeyResult that carries the
     * client event id, recipients, reason and key status. publishClipboard ignores the returned
     * value and returns null after calling this.
     */
    fun transientFailure(
        session: Account,
        clientEventId: String,
        recipients: Set<String>,
        status: AccountKeyStatus
    ): KeyResult {
        lastError = SendError(session, clientEventId, status.message(), status)
        // compareAndSet lets only the first caller after a reset send the report, even when calls
        // run at the same time.
        if (sentryReported.compareAndSet(false, true)) {
            Sentry.withScope(ErrorReportAction("clipboard_publish_key_unavailable", 21))
        }
        return KeyResult(null, PublishStatus.TransientFailure, clientEventId, recipients, status.reason, status)
    }

    /**
     * Lenient variant: when withCurrentSession yields null, an empty history is returned instead.
     */
    suspend fun loadRecentEvents(count: Int = 10, session: Account? = null): ClipboardHistory {
        val history = tokenStore.withCurrentSession(ClipWriteLambda(0, session, this, count))
        return history ?: ClipboardHistory(emptyList(), emptyList())
    }

    /**
     * Strict variant: when withCurrentSession yields null, this throws ClipMismatchException
     * instead of returning empty.
     */
    suspend fun loadRecentStrict(count: Int, session: Account?): ClipboardHistory {
        val history = tokenStore.withCurrentSession(ClipWriteLambda(1, session, this, count))
        return history ?: throw ClipMismatchException()
    }

    /**
     * With throwOnFailure false, every failure, including exceptions, becomes an empty history.
     * With it true, an HTTP error throws ClipboardRecentHttpException with the status code, and a
     * missing or mismatched key throws too. A null body still returns empty in both modes, as does
     * a session that is no longer current.
     */
    internal suspend fun fetchRecent(session: Account, count: Int, throwOnFailure: Boolean): ClipboardHistory {
        return try {
            if (!tokenStore.isIdentityCurrent(session)) return ClipboardHistory(emptyList(), emptyList())
            // count is clamped to 1..10, so 25 asks for 10 and 0 asks for 1.
            val response = api.clipboardRecent(count.coerceIn(1, 10), true, accountAuth = session)
            // Checked again after the request because the session can change while it is in
            // flight.
            if (!tokenStore.isIdentityCurrent(session)) return ClipboardHistory(emptyList(), emptyList())
            if (!response.isSuccessful) {
                if (throwOnFailure) throw ClipboardRecentHttpException(response.code())
                return ClipboardHistory(emptyList(), emptyList())
            }
            val body = response.body() ?: return ClipboardHistory(emptyList(), emptyList())
            val key = cryptoManager.resolveKeyContext()
            if (key == null || !ClipboardSyncRules.sameIdentity(session, key.identity) || !tokenStore.isIdentityCurrent(session)) {
                if (throwOnFailure) {
                    // A session that is no longer current is reported as ClipMismatchException; a
                    // missing key or a key for another identity is reported as
                    // IllegalStateException.
                    if (!tokenStore.isIdentityCurrent(session)) throw ClipMismatchException()
                    throw IllegalStateException("Clipboard crypto unavailable or session generation mismatch")
                }
                return ClipboardHistory(emptyList(), emptyList())
            }

            val events = ArrayList<ClipboardRecentEvent>()
            // Only events whose saveToHistory is explicitly false are left out; null counts as
            // keep. Identity is checked after each decrypt, so a session change part way through
            // yields an empty history rather than a partial list.
            for (curEvent in body.events.filter { i -> i.saveToHistory != false }) {
                val decrypted = cryptoManager.decryptRecent(curEvent, key)
                if (!tokenStore.isIdentityCurrent(session)) return ClipboardHistory(emptyList(), emptyList())
                events.add(decrypted)
            }
            // body.applies is passed through without decryption.
            ClipboardHistory(events, body.applies)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (throwOnFailure) throw e
            ClipboardHistory(emptyList(), emptyList())
        }
    }

    /** Deletes history item [eventId] on the server; false once [session] is no longer current. */
    /** Deletes the history item [eventId] of [session] ([deleteClipboardEvent]). */
    suspend fun removeRecent(eventId: Long, session: Account): Boolean = deleteClipboardEvent(session, eventId, null)

    /**
     * Runs markSkipped through withCurrentSession; a null result from it counts as false.
     */
    suspend fun reportSkipped(eventId: Long, reason: String, session: Account): Boolean {
        return tokenStore.withCurrentSession { markSkipped(session, eventId, reason) } ?: false
    }

    /**
     * True only when the server accepted the report and the session was still current when the
     * reply arrived. Any exception other than cancellation gives false.
     */
    suspend fun markSkipped(session: Account, eventId: Long, reason: String): Boolean = try {
        if (!tokenStore.isIdentityCurrent(session)) {
            false
        } else {
            val response = api.clipboardSkipped(
                ClipboardSkippedRequest(
                    eventId = eventId,
                    deviceId = session.device,
                    reason = reason
                ),
                session
            )
            if (tokenStore.isIdentityCurrent(session)) response.isSuccessful else false
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }

    /**
     * Returns null for a session that is no longer current, a missing or mismatched key, HTTP 204
     * or an empty body. Any other non-success code throws IOException. Queued acks are replayed
     * first, so each poll also retries acks that failed earlier.
     */
    suspend fun fetchLatest(session: Account, since: Long?): ClipboardPollResult? {
        replayPendingAcks(session)
        if (!tokenStore.isIdentityCurrent(session)) return null
        val state = cryptoManager.resolveKeyContext()
        if (state == null || !ClipboardSyncRules.sameIdentity(session, state.identity) || !tokenStore.isIdentityCurrent(session)) return null

        val fetched = api.clipboardLatest(since, session)
        // 204 is a success code, so it is filtered out here before the isSuccessful check and
        // before body() is read.
        if (!tokenStore.isIdentityCurrent(session) || fetched.code() == 204) return null
        if (!fetched.isSuccessful) {
            throw IOException("Clipboard poll failed: HTTP ${fetched.code()}")
        }
        val body = fetched.body() ?: return null
        val calculatedAction = cryptoManager.decryptLatest(body, state)
        if (!tokenStore.isIdentityCurrent(session)) return null
        // The second flag is true when decryption found the key not held. The third is true for an
        // Invalid disposition, or for an unencrypted body whose text and payload are both blank
        // (&& binds tighter than ||).
        return ClipboardPollResult(
            calculatedAction.event,
            calculatedAction.disposition == ClipboardContentType.KeyNotHeld,
            calculatedAction.disposition == ClipboardContentType.Invalid ||
                !body.encrypted && body.text.isNullOrBlank() && body.payloadBase64.isNullOrBlank()
        )
    }

    /**
     * Sends once and returns that response unless it is a rich-text rejection eligible for a
     * plain-text retry. Eligible means: code in RICH_RETRY_CODES, text/plain, encrypted,
     * keyVersion > 0, both text and payload non-blank, and a clientEventId containing
     * "~tb-rich-v1". For example, a 413 on such a request makes the stored entry and the resend
     * drop payloadBase64. A null return means the session changed, or the retry was eligible but
     * could not go ahead.
     */
    suspend fun publishWithRetry(session: Account, request: ClipboardPublishRequest): Response<*>? {
        if (!tokenStore.isIdentityCurrent(session)) return null
        val firstTryResponse = api.clipboardPublish(request)

        if (!tokenStore.isIdentityCurrent(session)) return null
        if (firstTryResponse.code() !in RICH_RETRY_CODES || request.contentType != "text/plain" ||
            request.encrypted != true || (request.keyVersion ?: 0) <= 0 ||
            request.text.isNullOrBlank() || request.payloadBase64.isNullOrBlank() ||
            request.clientEventId?.contains("~tb-rich-v1") != true) {
            return firstTryResponse
        }

        val pending = tokenStore.pendingPublishFor(session)
        // Only the stored entry built from this very request (same id, text, payload and recipient
        // set) may be downgraded.
        if (pending != null && pending.clientEventId == request.clientEventId && pending.text == request.text &&
            pending.payloadBase64 == request.payloadBase64 &&
            pending.recipientDeviceIds == request.recipientDeviceIds?.toSet()) {
            // The first response is discarded here, so its error body is closed.
            firstTryResponse.errorBody()?.close()
            val clientEventId = pending.clientEventId
            val expectedRichPayloadBase64 = request.payloadBase64!!
            // Drop the rich payload from the stored pending publish before resending plain text only.
            var downgraded = false
            // The identity and the stored entry are re-read under tokenStore.lock because either
            // may have changed since the earlier check. This keeps the check and the write
            // together for other code that takes the same lock.
            synchronized(tokenStore.lock) {
                if (tokenStore.readIdentity() == session) {
                    val current = tokenStore.readPendingPublish()
                    if (current != null && current.clientEventId == clientEventId &&
                        current.contentType == "text/plain" &&
                        current.payloadBase64 == expectedRichPayloadBase64 && current.encrypted &&
                        current.keyVersion > 0 && current.relayBinding == session.relay) {
                        val editor = tokenStore.prefs.edit()
                        // commit() writes synchronously and reports success. The plain resend
                        // happens only if it succeeded, so the stored entry and the resent request
                        // both lack the rich payload.
                        downgraded = tokenStore.putPendingPublish(editor, current.copy(payloadBase64 = null)).commit()
                    }
                }
            }
            if (downgraded && tokenStore.isIdentityCurrent(session)) {
                return api.clipboardPublish(request.copy(payloadBase64 = null))
            }
        }
        // Callers read null as unconfirmed: publishClipboard returns null and retryScopeEntry
        // returns TransientFailure.
        return null
    }

    /**
     * Every recipient starts as Pending. Each successful poll rebuilds the rows in recipient
     * order, taking a device's reported row or Pending if it is absent; a failed poll keeps the
     * previous rows. The method returns Delivered as soon as every row is Delivered, and otherwise
     * aggregates the last rows once all attempts are used.
     */
    internal suspend fun awaitDeliveries(
        session: Account,
        eventId: Long,
        recipients: List<String>,
        attempts: Int,
        pollMs: Long
    ): DeliveryResult {
        var deliveries: List<ClipboardRecipientDelivery> =
            recipients.map { ClipboardRecipientDelivery(it, DeliveryStatus.Pending, null, null) }
        // The whole polling run is capped at 15 s. With 24 attempts at 1000 ms the delays alone
        // come to 23 s, so the cap ends the run early.
        val result = withTimeoutOrNull(15000L) {
            repeat(attempts) { attempt ->
                if (!tokenStore.isIdentityCurrent(session)) return@withTimeoutOrNull null
                val response = api.clipboardDeliveries(eventId, session)
                val reported = response.body()
                if (response.isSuccessful && reported != null) {
                    deliveries = recipients.map { deviceId ->
                        reported.firstOrNull { it.deviceId == deviceId }
                            ?: ClipboardRecipientDelivery(deviceId, DeliveryStatus.Pending, null, null)
                    }
                    if (deliveries.all { it.state == DeliveryStatus.Delivered }) {
                        return@withTimeoutOrNull DeliveryResult(status = DeliveryStatus.Delivered, rows = deliveries)
                    }
                }
                // No sleep follows the last attempt.
                if (attempt < attempts - 1) delay(pollMs)
            }
            DeliveryResult(status = DeliveryStatuses.aggregate(deliveries), rows = deliveries)
        }
        // result is null both on timeout and when the session stopped being current. In both cases
        // every row not yet Delivered is marked Unconfirmed.
        if (result != null) return result
        val rows = deliveries.map {
            if (it.state != DeliveryStatus.Delivered) it.copy(state = DeliveryStatus.Unconfirmed) else it
        }
        return DeliveryResult(status = DeliveryStatuses.aggregate(rows), rows = rows)
    }

    /**
     * Recipients are trimmed, blanks are dropped and duplicates are removed. An eventId of 0 or
     * less, or an empty list, gives Failed at once, with no rows if the list is empty. attempts is
     * clamped to 1..24 and pollMs to 0..1000, so (50, 5000) becomes (24, 1000). A null from
     * withCurrentSession marks every recipient Unconfirmed.
     */
    suspend fun awaitDeliveries(eventId: Long, recipients: Collection<String>, attempts: Int, pollMs: Long): DeliveryResult {
        val clean = recipients.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (eventId <= 0L || clean.isEmpty()) {
            return DeliveryResult(status = DeliveryStatus.Failed, rows = clean.map { ClipboardRecipientDelivery(it, DeliveryStatus.Failed, null, null) })
        }
        val maxTries = attempts.coerceIn(1, 24)
        val cappedPollMs = pollMs.coerceIn(0L, 1000L)
        return tokenStore.withCurrentSession { current ->
            BatchWriteLambda(this, eventId, clean, maxTries, cappedPollMs)(current)
        } ?: DeliveryResult(status = DeliveryStatus.Unconfirmed, rows = clean.map { ClipboardRecipientDelivery(it, DeliveryStatus.Unconfirmed, null, null) })
    }

    /**
     * Matches lastError when its id equals clientEventId directly or equals
     * ClipboardSupport.uuidFromHex of it, the same mapping publishClipboard uses for rich text.
     * The error's account must also still be current; otherwise the result is null.
     */
    fun currentPending(clientEventId: String): DeliveryStatusPollingLambda? {
        val publish = lastError?.let {
            if ((it.clientEventId == clientEventId || it.clientEventId == ClipboardSupport.uuidFromHex(clientEventId)) &&
                tokenStore.isIdentityCurrent(it.account)) it else null
        }
        return publish?.let { DeliveryStatusPollingLambda(it.message, it.status, it.retryable) }
    }

    /**
     * Does nothing for a null id, when no pending publish is stored, when the stored id matches
     * neither form, or when there is no current identity.
     */
    fun clearMatching(cId: String?) {
        if (cId == null) return
        val pending = tokenStore.readPendingPublish() ?: return
        if (pending.clientEventId != cId && pending.clientEventId != ClipboardSupport.uuidFromHex(cId)) return
        tokenStore.currentIdentity()?.let { account -> tokenStore.clearPendingPublishIfMatch(account, pending.clientEventId) }
    }

    /**
     * An entry that is already encrypted with keyVersion > 0 is returned unchanged. A plaintext
     * entry is encrypted only when the key belongs to this identity, has e2e enabled, a positive
     * version and account key bytes. Only two shapes can be wrapped: text/plain with text and no
     * payload, and image/png with a payload and no text. Every other case returns null, including
     * an encrypted entry with keyVersion of 0 or less.
     */
    fun rewrapPending(identity: Account, pending: ScopeEntry, key: ClipboardCryptoSession?): ScopeEntry? {
        val text = pending.text
        val payload = pending.payloadBase64
        val contentType = pending.contentType
        if (pending.accountId == identity.id && pending.deviceId == identity.device) {
            if (pending.encrypted) {
                if (pending.keyVersion > 0) return pending
            } else if (key != null) {
                val version = key.keyVersion
                if (key.identity == identity && key.e2eEnabled && version > 0) {
                    val keyBytes = key.accountKey
                    if (keyBytes != null) {
                        val plain: ByteArray? = if (contentType == "text/plain") {
                            if (payload == null && text != null) text.toByteArray(Charsets.UTF_8) else null
                        } else if (contentType == "image/png" && text == null && payload != null) {
                            Base64.getDecoder().decode(payload)
                        } else {
                            null
                        }
                        if (plain != null) {
                            val sealed = try {
                                ClipboardCipher.encrypt(
                                    plain, keyBytes, pending.accountId, pending.clientEventId,
                                    pending.contentType, pending.deviceId, "account-clipboard-sync-v1"
                                )
                            } finally {
                                // The plaintext buffer is zeroed even if encrypt throws. The
                                // sealed bytes are zeroed after encoding in the same way.
                                plain.fill(0)
                            }
                            val encoded = try {
                                Base64.getEncoder().encodeToString(sealed)
                            } finally {
                                sealed.fill(0)
                            }
                            // The ciphertext replaces text for text/plain and payloadBase64 for
                            // image/png, and the other field is set to null.
                            val rewrapped = pending.copy(
                                text = if (contentType == "text/plain") encoded else null,
                                payloadBase64 = if (contentType == "image/png") encoded else null,
                                encrypted = true,
                                keyVersion = version
                            )
                            // The entry is written only if the stored pending publish still equals
                            // the one read, so an entry replaced meanwhile is not overwritten.
                            // Otherwise the result is null.
                            return tokenStore.runIfIdentity(identity) {
                                if (tokenStore.pendingPublishFor(identity) == pending &&
                                    tokenStore.commitPendingPublish(identity, rewrapped)) rewrapped else null
                            } as ScopeEntry?
                        }
                    }
                }
            }
        }
        return null
    }

    suspend fun acknowledgeApplied(eventId: Long, device: String, kind: String?, session: Account): Boolean {
        // Kept until the server has it, so an ack that fails is sent again with the next poll.
        tokenStore.queueClipboardAck(session, PendingAck(session.id, session.device, eventId, device.trim(), session.relay, kind))
        // Returns true only when the immediate send succeeds inside withCurrentSession; the queued
        // copy stays for replay either way.
        return tokenStore.withCurrentSession { sendAck(eventId, device, kind, session) } ?: false
    }

    /**
     * Success needs a successful reply and a session still current after it. The result is then
     * whatever tokenStore.acknowledgeClipboard returns for the matching PendingAck. Exceptions
     * other than cancellation give false.
     */
    suspend fun sendAck(id: Long, device: String, kind: String?, session: Account): Boolean {
        return try {
            if (!tokenStore.isIdentityCurrent(session)) return false
            val reply = api.clipboardApplied(
                ClipboardAppliedRequest(id, deviceId = session.device, sourceDeviceId = device, kind = kind),
                session
            )
            if (!tokenStore.isIdentityCurrent(session)) {
                false
            } else if (reply.isSuccessful) {
                tokenStore.acknowledgeClipboard(
                    session,
                    PendingAck(session.id, session.device, id, device.trim(), session.relay, kind)
                )
            } else false
        } catch (e: CancellationException) { throw e } catch (e: Exception) { false }
    }

    /**
     * Fields are account id, device id, positive event id, source device id (trimmed, non-empty),
     * Base64 UTF-8 relay binding, and an optional kind. An entry such as
     * "acc|dev|42|src|<b64>|rich" becomes PendingAck(acc, dev, 42, src, decoded, "rich").
     * Malformed entries are skipped here but not removed. Only acks matching this session's id,
     * device and relay are resent, and the loop stops once the session is no longer current.
     */
    suspend fun replayPendingAcks(session: Account) {
        val logs = tokenStore.prefs
            .getStringSet(PENDING_ACKS_KEY, emptySet())
            .orEmpty()
            .mapNotNull { raw ->
                val parts = raw.split('|', limit = 6)
                // With limit 6, any further '|' stays inside the sixth field. For example "rich|x"
                // fails the kind check there and gives a null kind.
                if ((parts.size != 5 && parts.size != 6) || parts[0].isBlank() || parts[1].isBlank()) return@mapNotNull null
                val cfgId = parts[2].toLongOrNull() ?: return@mapNotNull null
                val devId = parts[3].trim()
                // Invalid Base64 makes decoding throw, and that entry is dropped.
                val fp = try { String(Base64.getDecoder().decode(parts[4]), Charsets.UTF_8) } catch (_: Throwable) { null } ?: return@mapNotNull null
                // The relay binding must be non-empty and unchanged by TextSanitizer.sanitize.
                if (cfgId <= 0 || devId.isEmpty() || TextSanitizer.sanitize(fp) != fp || fp.isEmpty()) return@mapNotNull null
                PendingAck(parts[0], parts[1], cfgId, devId, fp, parts.getOrNull(5)?.takeIf { it == "rich" || it == "plain" })
            }
        logs.forEach { a ->
            if (!tokenStore.isIdentityCurrent(session)) return
            if (a.accountId == session.id && a.deviceId == session.device && a.relayBinding == session.relay) {
                sendAck(a.eventId, a.sourceDeviceId, a.kind, session)
            }
        }
    }

    /**
     * Returns TransientFailure with no id when nothing is stored, the entry belongs to another
     * account or device, it has no recipients, or clientEventId is given and differs. Entries with
     * a different relay binding, or that are unencrypted or have keyVersion of 0 or less, are
     * deleted and reported with discarded = true. Otherwise the stored entry is resent unchanged.
     */
    suspend fun retryScopeEntry(clientEventId: String?, session: Account): KeyResult {
        var pending = tokenStore.pendingPublishFor(session)
            ?: return KeyResult(null, PublishStatus.TransientFailure)
        if (pending.accountId != session.id || pending.deviceId != session.device ||
            pending.recipientDeviceIds.isEmpty() ||
            clientEventId != null && clientEventId != pending.clientEventId) {
            return KeyResult(null, PublishStatus.TransientFailure)
        }
        if (!tokenStore.isIdentityCurrent(session)) return KeyResult(null, PublishStatus.TransientFailure)
        if (pending.relayBinding != session.relay) {
            tokenStore.clearPendingPublishIfMatch(session, pending.clientEventId)
            return KeyResult(
                null, PublishStatus.TransientFailure, pending.clientEventId,
                reason = "legacy_relay_binding_missing", discarded = true
            )
        }
        if (!pending.encrypted || pending.keyVersion <= 0) {
            tokenStore.clearPendingPublishIfMatch(session, pending.clientEventId)
            return KeyResult(
                null, PublishStatus.TransientFailure, pending.clientEventId,
                reason = "legacy_plaintext_blocked", discarded = true
            )
        }
        return try {
            if (!(pending.encrypted && pending.keyVersion > 0)) {
                val lookup = cryptoManager.resolveKeyState()
                val rewrapped = rewrapPending(session, pending, lookup.session)
                    ?: return transientFailure(
                        session, pending.clientEventId, pending.recipientDeviceIds,
                        lookup.holdReason ?: AccountKeyStatus.SessionUnavailable
                    )
                pending = rewrapped
            }
            if (!tokenStore.isIdentityCurrent(session)) return KeyResult(null, PublishStatus.TransientFailure)
            // Resetting here lets a key failure during this attempt be reported again.
            sentryReported.set(false)
            val request = PublishRequests.fromPending(pending)
            val response = publishWithRetry(session, request)
                ?: return KeyResult(null, PublishStatus.TransientFailure)
            if (!tokenStore.isIdentityCurrent(session)) return KeyResult(null, PublishStatus.TransientFailure)
            // The stored entry's id and recipients are attached to the mapped status.
            val result = ClipboardSyncRules.toPublishStatus(response)
                .copy(clientEventId = pending.clientEventId, recipientDeviceIds = pending.recipientDeviceIds)
            // A TerminalDisabled status deletes the stored entry, so it is not retried again.
            if (result.status == PublishStatus.TerminalDisabled) {
                tokenStore.clearPendingPublishIfMatch(session, pending.clientEventId)
            }
            result
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            KeyResult(null, PublishStatus.TransientFailure)
        }
    }

    /**
     * The event id is supplyId trimmed, or a random UUID when it is absent or blank. Rich
     * text/plain sends use ClipboardSupport.uuidFromHex of that id as targetId. lastError is
     * preset to a key-or-session message, so every early null return below leaves an error in
     * place. It is cleared only when a publish comes back published.
     */
    suspend fun publishClipboard(s: Account, mediaType: String, body: ByteArray, recipients: List<String>, supplyId: String?, rich: String?): Any? {
        val evId = supplyId?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        val targetId = if (mediaType == "text/plain" && !rich.isNullOrBlank()) ClipboardSupport.uuidFromHex(evId) else evId
        lastError = SendError(
            s,
            targetId,
            "The encryption key or sign-in session is not ready. Keep a trusted device online and retry; this item remains local. [key_or_session_unavailable]",
            AccountKeyStatus.SessionUnavailable
        )
        try {
            val stData = cryptoManager.resolveKeyState()
            // Without a key session, the failure is recorded and nothing is sent.
            val keyRef = stData.session ?: run {
                transientFailure(s, targetId, recipients.toSet(), stData.holdReason ?: AccountKeyStatus.SessionUnavailable)
                return null
            }
            val identity = keyRef.identity
            // The key's identity must be current and match s on epoch, device and id; any mismatch
            // returns null with the preset error.
            if (!tokenStore.isIdentityCurrent(identity) || identity.epoch != s.epoch) return null
            if (identity.device != s.device) return null
            if (identity.id != s.id) return null

            val initialExisting = tokenStore.pendingPublishFor(identity)
            if (initialExisting != null && initialExisting.accountId != identity.id) return null
            if (initialExisting != null && initialExisting.deviceId != identity.device) return null

            // An earlier unconfirmed publish must be settled before a new one is sent.
            var previousResult: KeyResult? = null
            // previousResult is set by the retry callback, so the failure message below can
            // describe why the earlier publish was not settled.
            val ready = PublishGuard.awaitPrevious(
                targetId,
                { tokenStore.pendingPublishFor(identity) },
                CachedWriteState(this, identity, 1) as () -> Boolean,
                // A previous publish whose retry the server takes is settled: its stored entry is dropped
                // so that the new publish can go out (the server dedupes a re-publish by its id).
                { pendingId: String -> retryScopeEntry(pendingId, identity).also { previousResult = it }
                    .also { if (it.published != null) tokenStore.clearPendingPublishIfMatch(identity, pendingId) } },
                { ms: Long -> awaitTimeout(ms, identity) }
            )
            if (!ready) {
                val detail = previousResult?.let { PublishGuard.failureMessage(it) }
                // Marked retryable (last argument true) because the earlier item is kept for
                // another attempt.
                lastError = SendError(
                    identity,
                    targetId,
                    "The previous clipboard send is not yet confirmed. Retry after reconnecting; it has not been discarded. [previous_publish_unconfirmed] "
                        + (detail ?: ""),
                    previousResult?.keyStatus,
                    true
                )
                return null
            }

            val request: ClipboardPublishRequest
            // A stored entry is reused only if it matches this send exactly: encrypted, same
            // account, device, id, media type and recipient set. On that path the request comes
            // from the stored ciphertext, and body and rich are not used.
            val pending = tokenStore.pendingPublishFor(identity)
            if (pending != null) {
                if (!pending.encrypted || pending.accountId != keyRef.accountId) return null
                if (pending.deviceId != identity.device || pending.clientEventId != targetId) return null
                if (pending.contentType != mediaType) return null
                if (pending.recipientDeviceIds != recipients.toSet()) return null
                val rewrapped = rewrapPending(identity, pending, keyRef) ?: run {
                    transientFailure(identity, targetId, recipients.toSet(), stData.holdReason ?: AccountKeyStatus.SessionUnavailable)
                    return null
                }
                request = ClipboardPublishRequest(
                    deviceId = rewrapped.deviceId,
                    contentType = rewrapped.contentType,
                    text = rewrapped.text,
                    payloadBase64 = rewrapped.payloadBase64,
                    encrypted = true,
                    clientEventId = rewrapped.clientEventId,
                    keyVersion = rewrapped.keyVersion,
                    recipientDeviceIds = rewrapped.recipientDeviceIds.toList()
                )
            } else {
                val candidateKey = keyRef.accountKey
                // A new send needs no hold reason, e2e enabled, a positive key version and a
                // 32-byte account key.
                if (stData.holdReason != null || !keyRef.e2eEnabled || keyRef.keyVersion <= 0 || candidateKey == null || candidateKey.size != 32) {
                    transientFailure(identity, targetId, recipients.toSet(), stData.holdReason ?: AccountKeyStatus.AccountKeyUnavailable)
                    return null
                }
                val sealingKey = keyRef.accountKey ?: run {
                    transientFailure(identity, targetId, recipients.toSet(), AccountKeyStatus.AccountKeyUnavailable)
                    return null
                }
                // Both ciphertexts are bound to the account, targetId, media type and device. The
                // body uses the "account-clipboard-sync-v1" context and the rich document uses
                // "account-clipboard-rich-v1".
                val sealed = ClipboardCipher.encrypt(
                    body, sealingKey, keyRef.accountId, targetId, mediaType, identity.device, "account-clipboard-sync-v1"
                )
                val richSealed = if (mediaType == "text/plain" && rich != null && !rich.isBlank()) {
                    ClipboardCipher.encrypt(
                        rich.toByteArray(Charsets.UTF_8), sealingKey, keyRef.accountId, targetId, mediaType,
                        identity.device, "account-clipboard-rich-v1"
                    )
                } else {
                    null
                }
                // For text/plain, the body ciphertext goes in text and any rich ciphertext in
                // payloadBase64. For image/png, the ciphertext goes in payloadBase64.
                val text = if (mediaType == "text/plain") Base64.getEncoder().encodeToString(sealed) else null
                val payload = if (mediaType == "image/png") {
                    Base64.getEncoder().encodeToString(sealed)
                } else {
                    richSealed?.let { Base64.getEncoder().encodeToString(it) }
                }
                request = ClipboardPublishRequest(
                    deviceId = identity.device,
                    contentType = mediaType,
                    text = text,
                    payloadBase64 = payload,
                    encrypted = true,
                    clientEventId = targetId,
                    keyVersion = keyRef.keyVersion,
                    recipientDeviceIds = recipients
                )
                // The entry is stored before the network call, so an unconfirmed send can be
                // resent later by retryScopeEntry. If the write fails, nothing is sent.
                val stored = tokenStore.commitPendingPublish(
                    identity,
                    ScopeEntry(
                        keyRef.accountId, identity.device, targetId, mediaType, request.text,
                        request.payloadBase64, true, keyRef.keyVersion, recipients.toSet(), identity.relay
                    )
                )
                if (!stored) return null
            }

            if (!tokenStore.isIdentityCurrent(identity)) return null
            if (request.encrypted != true || (request.keyVersion ?: 0) <= 0) {
                transientFailure(identity, targetId, recipients.toSet(), stData.holdReason ?: AccountKeyStatus.SessionUnavailable)
                return null
            }
            sentryReported.set(false)
            val response = publishWithRetry(identity, request) ?: return null
            if (!tokenStore.isIdentityCurrent(identity)) return null
            val result = ClipboardSyncRules.toPublishStatus(response)
            if (result.status == PublishStatus.TerminalDisabled) {
                tokenStore.clearPendingPublishIfMatch(identity, targetId)
            }
            lastError = if (result.published != null) {
                null
            } else {
                SendError(identity, targetId, PublishGuard.failureMessage(result), result.keyStatus)
            }
            return result.published
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lastError = SendError(
                s,
                targetId,
                "Clipboard sending could not be confirmed. Check the connection and encryption-key availability, then retry. [publish_unconfirmed]"
            )
            AppTelemetry.sync.record("sync_stalled", attributes = mapOf("cause" to "clipboard_publish_unconfirmed"))
            return null
        }
    }

    /**
     * Recipients are trimmed, blanks are dropped, and the list is deduplicated and sorted, so ["
     * b", "a", "a", ""] becomes ["a", "b"]. Nothing is sent, and null is returned, for an empty
     * payload, no recipients, no current identity, or a recipient list that includes this device.
     */
    suspend fun sendEncrypted(
        contentType: String,
        payload: ByteArray,
        recipients: Collection<String>,
        clientEventId: String?,
        richPayload: String?
    ): Any? {
        val clean = recipients.map { it.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
        if (payload.isNotEmpty() && clean.isNotEmpty()) {
            val session = tokenStore.currentIdentity()
            if (session != null && !clean.contains(session.device)) {
                return sendGate.runExclusive {
                    publishClipboard(session, contentType, payload, clean, clientEventId, richPayload)
                }
            }
        }
        return null
    }

    /**
     * Sleeps in steps of at most 250 ms, checking the session before each step; 600 ms runs as
     * 250, 250 and 100. Returns false for a non-positive timeout, a session change, or a null from
     * withCurrentSession; otherwise it returns whether the session is still current at the end.
     */
    suspend fun awaitTimeout(timeoutMs: Long, s: Account): Boolean {
        if (timeoutMs <= 0L) return false
        return tokenStore.withCurrentSession {
            val step = 250L
            var wait = timeoutMs
            while (wait > 0) {
                if (!tokenStore.isIdentityCurrent(s)) return@withCurrentSession false
                val w = wait.coerceAtMost(step)
                delay(w)
                wait -= w
            }
            tokenStore.isIdentityCurrent(s)
        } ?: false
    }

    /**
     * The UTF-8 sourceLabel is sent as the text/plain body. When rich text is present,
     * RichPayloadFormat.HEADER plus the bundle bytes, Base64-encoded, go as the rich document,
     * which makes publishClipboard use the uuidFromHex id and seal a rich payload.
     */
    suspend fun publishRichBundle(pData: ClipboardSnapshot, r: Collection<String>, id: String?): Any? {
        val textMsg = pData.sourceLabel.toByteArray(Charsets.UTF_8)
        val docStruct: String? = if (pData.hasRichText()) {
            if (!pData.hasRichText()) throw IllegalArgumentException("A validated rich bundle is required.")
            val bundleBytes = pData.copyBundleBytes()
            val framed = RichPayloadFormat.HEADER + bundleBytes
            try {
                Base64.getEncoder().encodeToString(framed)
            } finally {
                // Both the bundle bytes and the framed array (a new array built by +) are zeroed,
                // even if encoding throws.
                bundleBytes.fill(0)
                framed.fill(0)
            }
        } else {
            null
        }
        return sendEncrypted("text/plain", textMsg, r, id, docStruct)
    }
}
