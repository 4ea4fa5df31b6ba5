/*
 * Reads each account's contacts from the local cache and refreshes that cache from the contacts
 * API, retrying some failed requests and skipping fetched data that is older than the cache. It
 * also creates, resolves and consumes contact invites. Before each network call the session or
 * account is captured, and it is compared again afterwards, so a result that arrives after a
 * sign-out or account switch becomes InviteFailure.Unauthorized. safeApiCall turns Retrofit
 * responses and thrown exceptions into ApiSuccess or ImportCallback, and mapInviteError turns
 * ImportCallback into InviteFailure. refreshContacts replaces the cached snapshot and reads it
 * back through loadSnapshot, and requestCounter orders refreshes that run at the same time.
 */
package com.pritabex.app.data.repository

import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.auth.parseLink
import app.auth.validInviteCode
import app.contacts.Contact
import app.contacts.ContactAllowedActions
import app.contacts.ContactInvitation
import app.contacts.ContactPresence
import app.contacts.ContactsSnapshot
import app.contacts.InvitationDirection
import app.contacts.InviteErrorReason
import app.contacts.InviteFailure
import app.contacts.SharedFolder
import app.contacts.SharedFolderRole
import app.join.AppHelpers.Companion.filterContacts
import app.contacts.toHttpError
import com.pritabex.app.data.api.ContactsApi
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.api.dto.ConsumeContactInviteRequest
import com.pritabex.app.data.api.dto.ConsumeContactInviteResponseDto
import com.pritabex.app.data.api.dto.ContactInvitationDto
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto
import com.pritabex.app.data.api.dto.MeContactsSnapshotDto
import com.pritabex.app.data.api.dto.ResolveContactInviteRequest
import com.pritabex.app.data.api.dto.ResolveContactInviteResponseDto
import com.pritabex.app.data.db.CachedContact
import com.pritabex.app.data.db.CachedContactFolder
import com.pritabex.app.data.db.CachedContactInvitation
import com.pritabex.app.data.db.ContactSnapshotMeta
import com.pritabex.app.data.db.ContactsDao
import io.sentry.Sentry
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.Response

class ContactsRepository(
    internal val api: ContactsApi,
    private val dao: ContactsDao,
    tokenStore: EncryptedSessionStore,
    deviceKeyStore: DeviceKeyStore,
) {
    /**
     * These lambdas read the stores on every call, not once at construction, so each comparison
     * before and after a request sees the current session or account.
     */
    private val accountIdProvider: () -> String? = { tokenStore.userId }
    private val inviteSessionProvider = { tokenStore.currentIdentity() }
    private val invitePublicKeyProvider: () -> String = { deviceKeyStore.getStoredPublicKey() }
    /**
     * Each refreshContacts call increments this once; a refresh whose number is no longer the
     * latest when its fetch ends returns RepositoryLoading instead of writing the cache.
     */
    private val requestCounter = AtomicLong(0L)

    /**
     * Holds the set passed to filterContacts; it starts empty and is exposed read-only through
     * contactFilter.
     */
    private val contactFilterState = MutableStateFlow(setOf<String>())
    val contactFilter: StateFlow<Set<String>> =
        contactFilterState.asStateFlow()

    fun currentAccountId(): String? = accountIdProvider.invoke()

    /**
     * Reads only the cache, never the network: with no account, or no stored meta for the account,
     * an empty list is filtered.
     */
    suspend fun observeContacts(): List<Contact> {
        val accountId = currentAccountId()
        val snapshot = if (accountId == null) null else loadSnapshot(accountId)
        return filterContacts(snapshot?.contacts ?: emptyList(), contactFilterState.value)
    }

    suspend fun loadSnapshot(accountId: String): ContactsSnapshot? {
        // The meta row decides whether a snapshot exists: without it null is returned and the
        // other tables are not read.
        val meta = dao.getMeta(accountId) ?: return null
        // Invitations are split by their stored direction string, so a row whose direction is
        // neither "incoming" nor "outgoing" appears in neither list.
        return ContactsSnapshot(
            snapshotRevision = meta.snapshotRevision,
            generatedAtUtc = meta.generatedAtUtc,
            contacts = dao.getContacts(accountId).map { it.toContact() },
            incomingInvitations = dao.getInvitations(accountId).filter { it.direction == "incoming" }.map { it.toInvitation() },
            outgoingInvitations = dao.getInvitations(accountId).filter { it.direction == "outgoing" }.map { it.toInvitation() },
            sharedFolders = dao.getFolders(accountId).map { it.toFolder() },
            allowedActions = ContactAllowedActions(
                canCreateInvitation = meta.canCreateInvitation,
                canRemoveContact = meta.canRemoveContact,
                canRenameContact = meta.canRenameContact,
                canShareFolder = meta.canShareFolder,
            ),
        )
    }

    suspend fun createInvite(): ContactInviteResult {
        val session = inviteSessionProvider.invoke()
            ?: return ContactInviteFailure(InviteFailure.Unauthorized)
        // The request body is an empty map; a success is also rejected as a SERVER error when the
        // returned scope is not "contact", ignoring case.
        return when (val result = safeApiCall { api.createContactInvite(body = mapOf()) }) {
            is ApiSuccess -> if (inviteSessionProvider.invoke() != session)
                ContactInviteFailure(InviteFailure.Unauthorized)
            else (result.body as CreateContactInviteResponseDto).let { invite ->
                if (invite.scope.equals("contact", ignoreCase = true))
                    CreateInviteSuccess(invite)
                else ContactInviteFailure(InviteFailure.RemoteError(InviteErrorReason.SERVER))
            }
            is ImportCallback -> ContactInviteFailure(
                if (inviteSessionProvider.invoke() == session) result.mapInviteError()
                else InviteFailure.Unauthorized,
            )
        }
    }

    /**
     * Returns null on success. A missing session or a session that changed during a call yields
     * InviteFailure.Unauthorized.
     */
    suspend fun resolveInvite(input: String): InviteFailure? {
        val session = inviteSessionProvider.invoke() ?: return InviteFailure.Unauthorized
        // The input is tried both as a link and as a bare code; when both parse, the link is the
        // one sent.
        val link = parseLink(input)
        val code = validInviteCode(input)
        // Neither form parsed, so INVALID is returned without any network call.
        if (link == null && code == null) return InviteFailure.RemoteError(InviteErrorReason.INVALID)
        // Results are dropped whenever the session changed while a call was running.
        val resolved = when (val result = if (link != null) {
            // Each request carries exactly one of link or invite, the other being null.
            safeApiCall { api.resolveContactInvite(ResolveContactInviteRequest(link = link, invite = null)) }
        } else {
            safeApiCall { api.resolveContactInvite(ResolveContactInviteRequest(link = null, invite = code)) }
        }) {
            is ApiSuccess -> if (inviteSessionProvider.invoke() == session) result.body as ResolveContactInviteResponseDto
            else return InviteFailure.Unauthorized
            is ImportCallback -> return if (inviteSessionProvider.invoke() == session) result.mapInviteError() else InviteFailure.Unauthorized
        }
        // Status is trimmed and lowercased, so " OK " matches "ok"; scope is compared ignoring
        // case but is not trimmed.
        val status = resolved.status.trim().lowercase()
        val scope = resolved.scope.equals("contact", ignoreCase = true)
        // Only a null result goes on to consume. For example "expired" gives EXPIRED whatever the
        // scope, "pending" with a non-contact scope gives NOT_CONTACT, and an unlisted status such
        // as "blocked" gives INVALID.
        val earlyFailure: InviteFailure? = when (status) {
            "expired" -> InviteFailure.RemoteError(InviteErrorReason.EXPIRED)
            "revoked", "invite_revoked" -> InviteFailure.RemoteError(InviteErrorReason.REVOKED)
            "already_used", "consumed" -> if (scope) null else InviteFailure.RemoteError(InviteErrorReason.NOT_CONTACT)
            "pending", "ok" -> if (scope) null else InviteFailure.RemoteError(InviteErrorReason.NOT_CONTACT)
            else -> InviteFailure.RemoteError(InviteErrorReason.INVALID)
        }
        if (earlyFailure != null) return earlyFailure
        // The device key is read only after a successful resolve; a blank key stops the flow with
        // KEY before anything is consumed.
        val publicKey = invitePublicKeyProvider.invoke().trim()
        if (publicKey.isEmpty()) return InviteFailure.RemoteError(InviteErrorReason.KEY)
        // The session is checked once more right before consume, so the invite is not consumed for
        // an identity that replaced the one that resolved it.
        if (inviteSessionProvider.invoke() != session) return InviteFailure.Unauthorized
        val response = safeApiCall {
            // Like the resolve request, the code is sent only when no link was parsed, together
            // with the trimmed public key.
            api.consumeContactInvite(
                ConsumeContactInviteRequest(link = link, invite = if (link == null) code else null, userPublicKey = publicKey),
            )
        }
        return when (response) {
            is ApiSuccess -> {
                if (inviteSessionProvider.invoke() != session) return InviteFailure.Unauthorized
                val consumed = response.body as ConsumeContactInviteResponseDto
                when {
                    // Any of these three statuses, ignoring case, means success (null); every
                    // other status gives FAILED.
                    consumed.status.equals("consumed", true) ||
                        consumed.status.equals("accepted", true) ||
                        consumed.status.equals("ok", true) -> null
                    else -> InviteFailure.RemoteError(InviteErrorReason.FAILED)
                }
            }
            is ImportCallback -> if (inviteSessionProvider.invoke() == session) response.mapInviteError() else InviteFailure.Unauthorized
        }
    }

    /**
     * The source string is stored as fetchedAtUtc in the meta row. Failures come back as
     * OfferButtonState, a superseded refresh as RepositoryLoading, an older fetched snapshot as
     * ImagePayload, and a stored snapshot as SyncSuccess.
     */
    suspend fun refreshContacts(source: String): ContactsOutcome<ContactsSnapshot> {
        val requestAccount = currentAccountId() ?: return OfferButtonState(InviteFailure.Unauthorized)
        // The number is taken before the first attempt, so retries inside this call keep the same
        // number.
        val requestNumber = requestCounter.incrementAndGet()
        var attemptNumber = 1
        val snapshotResult: MeContactsSnapshotDto
        while (true) {
            // Thrown exceptions are never retried: an IOException returns NetworkError at once,
            // and any other exception is reported to Sentry by class name; cancellation is
            // rethrown so the coroutine still stops.
            val currentCall = try {
                api.getMeContacts()
            } catch (error: CancellationException) {
                throw error
            } catch (_: IOException) {
                return OfferButtonState(InviteFailure.NetworkError)
            } catch (error: Exception) {
                Sentry.withScope(ErrorReportAction(error::class.java.simpleName, 4))
                return OfferButtonState(InviteFailure.Unexpected(error::class.java.simpleName))
            }
            if (currentCall.isSuccessful) {
                // A successful response without a body ends the refresh with
                // Unexpected("empty_body").
                snapshotResult = currentCall.body() ?: return OfferButtonState(InviteFailure.Unexpected("empty_body"))
                break
            }
            val code = currentCall.code()
            // Only 429 and 5xx responses are retried, with at most four attempts in all; any other
            // code, or a fourth failure, maps through toHttpError.
            val retryable = code == 429 || code in 500..599
            if (!retryable || attemptNumber >= 4) return OfferButtonState(code.toHttpError())

            // Retry-After is used only as a non-negative whole number of seconds, converted to
            // milliseconds; a date or any other text yields null, and only the jitter delay is
            // used.
            val retryAfter = currentCall.headers()["Retry-After"]
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it >= 0 }
                ?.times(1000L)

            val maxDelay = 8_000L
            var base = 500L
            // The base doubles once per earlier attempt, starting at 500 and capped at 8000:
            // attempt 1 waits on 500, attempt 2 on 1000, attempt 3 on 2000.
            repeat((attemptNumber.coerceAtLeast(1)) - 1) { base = minOf(base * 2L, maxDelay) }
            val jitter = Random.nextDouble().coerceIn(0.0, 1.0)
            // Jitter scales the base by a value in [0, 1) with a floor of 250 ms: a base of 1000
            // with jitter 0.1 gives 100, raised to 250.
            val jitterDelay = (base * jitter).toLong().coerceAtLeast(250L)
            // Retry-After is clamped to 0..30000 and then raised to at least the jitter delay:
            // "60" gives 60000, clamped to 30000, and "0" gives the jitter delay.
            val finalDelayMs = retryAfter?.coerceIn(0, 30_000)?.coerceAtLeast(jitterDelay) ?: jitterDelay

            delay(finalDelayMs)
            attemptNumber += 1
        }
        // A newer refresh has started; this result is outdated.
        if (requestNumber != requestCounter.get()) return RepositoryLoading

        // Keep the cached snapshot when the fetched one is older.
        val currentMeta = dao.getMeta(requestAccount)
        // The age check runs only when cache meta exists and both timestamps are non-blank; a
        // stored generatedAtUtc of "" therefore skips it.
        if (currentMeta != null) {
            val freshGeneratedAt = snapshotResult.generatedAtUtc
            val freshRevision = snapshotResult.snapshotRevision ?:0L
            val cachedGeneratedAt = currentMeta.generatedAtUtc
            val cachedRevision = currentMeta.snapshotRevision
            if (!cachedGeneratedAt.isNullOrBlank() && freshGeneratedAt != null && !freshGeneratedAt.isBlank()) {
                // Timestamps are compared as plain strings; only when they are equal does the
                // revision decide, with a missing fresh revision counted as 0. For example, same
                // timestamp, fresh revision 3 and cached revision 5 is stale, and the cache is
                // left as it is.
                val isStale = when (val cmp = freshGeneratedAt.compareTo(cachedGeneratedAt)) {
                    0 -> freshRevision < cachedRevision
                    else -> cmp < 0
                }
                if (isStale) return ImagePayload
            }
        }

        val contacts = ArrayList<CachedContact>()
        for (it in snapshotResult.contacts ?: emptyList()) {
            // Contacts without a non-blank id are skipped. A blank name falls back to the id, a
            // missing status to "active", and missing presence to "unavailable", which toContact
            // reads back as HIDDEN.
            val contactUserId = it.contactUserId?.takeIf { it.isNotBlank() } ?: continue
            contacts.add(
                CachedContact(
                    accountId = requestAccount,
                    contactUserId = contactUserId,
                    displayName = it.displayName?.takeIf { it.isNotBlank() } ?: contactUserId,
                    nickname = it.nickname,
                    status = it.status ?: "active",
                    createdAtUtc = it.createdAtUtc ?: "",
                    acceptedAtUtc = it.acceptedAtUtc,
                    revision = it.revision ?:0L,
                    presenceState = it.presence?.state ?: "unavailable",
                    lastSeenBucket = it.presence?.lastSeenBucket,
                ),
            )
        }
        // Incoming and outgoing invitations are tagged with their direction and joined; entries
        // without an id are dropped by toCachedInvitation.
        val invitations: List<CachedContactInvitation> =
            (snapshotResult.incomingInvitations ?: emptyList()).mapNotNull {
                it.toCachedInvitation(requestAccount, "incoming")
            } + (snapshotResult.outgoingInvitations ?: emptyList()).mapNotNull {
                it.toCachedInvitation(requestAccount, "outgoing")
            }
        // Folders without a non-blank id are dropped, and a missing list becomes empty; a missing
        // role is stored as "", which toFolder reads back as UNKNOWN.
        val folders = snapshotResult.sharedFolders?.mapNotNull { it ->
            val folderId = it.folderId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            CachedContactFolder(
                accountId = requestAccount,
                folderId = folderId,
                displayName = it.displayName?.takeIf { it.isNotBlank() } ?: folderId,
                role = it.role ?: "",
                membershipStatus = it.membershipStatus ?: "active",
                isOwner = it.isOwner ?: false,
                joinedAtUtc = it.joinedAtUtc,
            )
        } ?: emptyList()
        // Without allowedActions every permission is stored as false.
        val meta = ContactSnapshotMeta(
            accountId = requestAccount,
            snapshotRevision = snapshotResult.snapshotRevision ?:0L,
            generatedAtUtc = snapshotResult.generatedAtUtc ?: "",
            fetchedAtUtc = source,
            canCreateInvitation = snapshotResult.allowedActions?.canCreateInvitation ?: false,
            canRemoveContact = snapshotResult.allowedActions?.canRemoveContact ?: false,
            canRenameContact = snapshotResult.allowedActions?.canRenameContact ?: false,
            canShareFolder = snapshotResult.allowedActions?.canShareFolder ?: false,
        )
        // The contacts, invitations, folders and meta for the account are all handed to the DAO in
        // one call.
        dao.replaceSnapshot(
            requestAccount,
            contacts,
            invitations,
            folders,
            meta,
        )
        // Reading back from the cache gives the same conversions that loadSnapshot applies for
        // observeContacts; a missing meta row on read-back gives cache_readback_failed.
        val snapshot =
            loadSnapshot(requestAccount) ?: return OfferButtonState(InviteFailure.Unexpected("cache_readback_failed"))
        return SyncSuccess(snapshot)
    }

    /**
     * Runs any caller-supplied request through safeApiCall; a failure returns the ImportCallback
     * outcome as it is, without mapInviteError, so a 403 here is whatever toHttpError yields.
     */
    suspend fun runAccountAction(block: suspend () -> Response<*>): InviteFailure? {
        val accountId = currentAccountId() ?: return InviteFailure.Unauthorized
        // Returns null on success. If the account changed during the call, the result is discarded
        // as InviteFailure.Unauthorized.
        return when (val result = safeApiCall(block)) {
            is ApiSuccess -> if (currentAccountId() == accountId) null else InviteFailure.Unauthorized
            is ImportCallback -> if (currentAccountId() == accountId) result.outcome else InviteFailure.Unauthorized
        }
    }

    /**
     * Thrown exceptions produce an ImportCallback with null code and text. A non-2xx response
     * keeps its code and error body text, with the text null when reading it fails. A 2xx response
     * with a null body becomes Unexpected("empty_body") with a null code.
     */
    private suspend fun safeApiCall(block: suspend () -> retrofit2.Response<*>): ContactsCallResult {
        val response = try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            return ImportCallback(InviteFailure.NetworkError, null, null)
        } catch (error: Exception) {
            Sentry.withScope(ErrorReportAction(error::class.java.simpleName, 4))
            return ImportCallback(InviteFailure.Unexpected(error::class.java.simpleName), null, null)
        }
        return if (!response.isSuccessful) {
            val errorText = try {
                response.errorBody()?.string()
            } catch (_: IOException) {
                null
            }
            ImportCallback(response.code().toHttpError(), response.code(), errorText)
        } else {
            ApiSuccess(response.body() ?: return ImportCallback(InviteFailure.Unexpected("empty_body"), null, null))
        }
    }

    companion object {
        /**
         * Any stored direction other than "incoming" maps to OUTGOING.
         */
        private fun CachedContactInvitation.toInvitation() = ContactInvitation(
            id = id,
            direction = if (direction == "incoming") InvitationDirection.INCOMING else InvitationDirection.OUTGOING,
            status = status,
            counterpartUserId = counterpartUserId,
            counterpartDisplayName = counterpartDisplayName,
            createdAtUtc = createdAtUtc,
            expiresAtUtc = expiresAtUtc,
        )

        /**
         * Presence is trimmed and lowercased; anything but "online" or "offline", including null
         * and the stored default "unavailable", becomes HIDDEN.
         */
        private fun CachedContact.toContact(): Contact = Contact(
            contactUserId = contactUserId,
            displayName = displayName,
            nickname = nickname,
            revision = revision,
            presence = when (presenceState?.trim()?.lowercase()) {
                "online" -> ContactPresence.ONLINE
                "offline" -> ContactPresence.OFFLINE
                else -> ContactPresence.HIDDEN
            },
            lastSeenBucket = lastSeenBucket,
        )

        /**
         * Roles are trimmed and lowercased: "viewer" maps to READER and "member" to EDITOR;
         * anything unlisted, including "", gives UNKNOWN.
         */
        private fun CachedContactFolder.toFolder(): SharedFolder = SharedFolder(
            folderId = folderId,
            displayName = displayName,
            role = when (role?.trim()?.lowercase()) {
                "viewer" -> SharedFolderRole.READER
                "member" -> SharedFolderRole.EDITOR
                "owner" -> SharedFolderRole.OWNER
                else -> SharedFolderRole.UNKNOWN
            },
            membershipStatus = membershipStatus,
            isOwner = isOwner,
            joinedAtUtc = joinedAtUtc,
        )

        private fun ContactInvitationDto.toCachedInvitation(
            accountId: String,
            direction: String,
        ): CachedContactInvitation? {
            // A null or blank id drops the entry; a missing status defaults to "pending" and a
            // missing creation time to "".
            val id = id?.takeIf { it.isNotBlank() } ?: return null
            return CachedContactInvitation(
                accountId = accountId,
                id = id,
                direction = direction,
                status = status ?: "pending",
                counterpartUserId = counterpartUserId,
                counterpartDisplayName = counterpartDisplayName,
                createdAtUtc = createdAtUtc ?: "",
                expiresAtUtc = expiresAtUtc,
            )
        }

        /**
         * A null code means no HTTP response. Only NetworkError and InviteFailure.Unauthorized pass through;
         * anything else becomes Failed.
         */
        private fun ImportCallback.mapInviteError(): InviteFailure = when (code) {
            // For example, Unexpected("empty_body") from a 2xx response with no body reaches here
            // with a null code and becomes FAILED.
            null -> if (outcome == InviteFailure.NetworkError || outcome == InviteFailure.Unauthorized) outcome else InviteFailure.RemoteError(InviteErrorReason.FAILED)
            // A 401 is reported like a session change, as InviteFailure.Unauthorized.
            401 -> InviteFailure.Unauthorized
            403 -> InviteFailure.RemoteError(InviteErrorReason.FORBIDDEN)
            404 -> InviteFailure.RemoteError(InviteErrorReason.INVALID)
            429 -> InviteFailure.RateLimited
            409 -> {
                // The error body is searched for substrings in the order below and the first match
                // wins; a body holding both "invite_revoked" and "expired" gives REVOKED, and a
                // null body gives INVALID.
                val body = message ?: ""
                when {
                    body.contains("already_used") -> InviteFailure.RemoteError(InviteErrorReason.USED)
                    body.contains("invite_revoked") -> InviteFailure.RemoteError(InviteErrorReason.REVOKED)
                    body.contains("cannot_invite_yourself") -> InviteFailure.RemoteError(InviteErrorReason.OWN)
                    body.contains("contact_unavailable") -> InviteFailure.RemoteError(InviteErrorReason.UNAVAILABLE)
                    body.contains("invite_scope_mismatch") -> InviteFailure.RemoteError(InviteErrorReason.NOT_CONTACT)
                    body.contains("expired") -> InviteFailure.RemoteError(InviteErrorReason.EXPIRED)
                    else -> InviteFailure.RemoteError(InviteErrorReason.INVALID)
                }
            }
            else -> InviteFailure.RemoteError(InviteErrorReason.FAILED)
        }
    }

    /** A refresh stamped now, as every other caller stamps it (`app.async.SuspendAction` kind 6 passes nothing). */
    suspend fun refreshContacts(): ContactsOutcome<ContactsSnapshot> = refreshContacts(java.time.Instant.now().toString())
}
