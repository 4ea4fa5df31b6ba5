/*
 * Keeps the signed-in session, the pending device link, a pending clipboard publish and queued
 * clipboard acks in one encrypted SharedPreferences file, and guards every compound
 * read-check-write on it with a single lock object. Callers take an Account or AuthSessionSnapshot
 * view of the stored session, then run work through methods that check that view again under the
 * lock and throw ClipMismatchException, CancellationException or IOException if it has changed.
 * Each saveSession or clearSession rotates a random session epoch. The rotation also runs the
 * registered listeners, clears notifications and widgets, bumps the epoch flow and cancels every
 * coroutine Job that acquired the identity, so work bound to the old session cannot commit. A
 * separate generation counter lets beginOperation hand out holders that go stale once another
 * operation begins or advanceGeneration runs.
 */
package app.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationManagerCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.repository.DeviceInfoProvider
import app.trust.ApprovalCrypto
import app.clipboard.crypto.normalizeUuid
import app.ui.files.AppUtils
import widget.WidgetProjection
import config.ScopeRecorderConfig
import io.sentry.Sentry
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One instance owns the lock, the cached preferences and the job reference counts. JVM monitors
 * are reentrant, so nested locked calls such as expireSession to invalidateSession to clearSession
 * do not deadlock.
 */
class EncryptedSessionStore(
    context: Context,
) {
    /**
     * The application context is kept rather than the caller's, because it is used later for the
     * master key, notifications and widgets.
     */
    @JvmField val appContext: Context = context.applicationContext
    /**
     * The methods here change listeners, jobReferences and generation only while holding this
     * monitor. rotateSessionEpoch expects its caller to hold it, as saveSession and clearSession
     * do.
     */
    val lock = Any()
    @Volatile var cachedPrefs: SharedPreferences? = null
    /**
     * Holds the latest invalidation message: invalidateSession and snapshot set it, clearSession
     * resets it to null.
     */
    val noticeState = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = noticeState.asStateFlow()
    /**
     * beginOperation and advanceGeneration increment this. An operation counts as current only
     * while its issuedAt still equals it, so each newer begin makes every older holder stale.
     */
    private var generation = 0L
    /**
     * Counts, for each coroutine Job, the acquireIdentity calls not yet released;
     * rotateSessionEpoch cancels every Job keyed here and empties the map.
     */
    val jobReferences = linkedMapOf<Job, Int>()
    /**
     * Counts epoch rotations since construction, not the stored epoch value; it goes up by one on
     * each saveSession or clearSession.
     */
    val epochState = MutableStateFlow(0L)
    val epoch: StateFlow<Long> = epochState.asStateFlow()

    /**
     * Each epoch rotation runs these synchronously while the lock is held.
     */
    val listeners = mutableListOf<() -> Unit>()

    /**
     * Built once at construction. The config receives a Lazy, so the supplier inside it is not
     * invoked until that value is first read.
     */
    val scopeRecorder: KeyScopeRecorder =
        run {
            val recorderConfig = ScopeRecorderConfig()
            @Suppress("UNCHECKED_CAST")
            recorderConfig.deviceInfo = lazy(DeviceInfoProvider(this, 2) as () -> SharedPreferences)
            KeyScopeRecorder(recorderConfig)
        }

    /**
     * Not locked itself; the public wrappers call it under the lock. User and device ids are
     * trimmed, so a stored " u1 " yields "u1". A missing or blank user id, device id or server url
     * gives null, so null means there is no usable sign-in.
     */
    fun readIdentity(): Account? {
        val id = userId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val device = getDeviceId()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val relay = AppUtils.trimToNull(serverUrl) ?: return null
        return Account(id, device, sessionEpoch, relay)
    }

    /**
     * Checks for cancellation first. Under the lock it reads the identity and, when the caller
     * runs in a Job, adds one reference for that Job so a later epoch rotation cancels it. Every
     * non-null result must be paired with releaseJobReference from the same Job, as
     * withCurrentSession does in its finally. When signed out it returns null without counting.
     */
    suspend fun acquireIdentity(): Account? {
        coroutineContext.ensureActive()
        val job = coroutineContext[Job]
        return synchronized(lock) {
            val identity = readIdentity() ?: return@synchronized null
            job?.let {
                jobReferences[it] = (jobReferences[it] ?: 0) + 1
            }
            identity
        }
    }

    /**
     * Drops one reference for the calling Job, removing the entry at count 1 rather than leaving a
     * 0. For example, count 2 becomes 1, and a second release removes the key. It does nothing
     * when the Job has no entry, such as after rotateSessionEpoch cleared the map.
     */
    suspend fun releaseJobReference() {
        val job = coroutineContext[Job] ?: return
        synchronized(lock) {
            val remaining = jobReferences[job] ?: return
            if (remaining <= 1) jobReferences.remove(job)
            else {
                jobReferences[job] = remaining - 1
            }
        }
    }

    /**
     * A signed-out store always gives false, because current is null.
     */
    fun isIdentityCurrent(identity: Account): Boolean =
        synchronized(lock) {
            val current = readIdentity()
            current != null && identity == current
        }

    fun currentIdentity(): Account? =
        synchronized(lock) {
            readIdentity()
        }

    /**
     * The check and the action happen during a single hold of the lock, so no saveSession or
     * clearSession can run between them. Every other locked caller waits until action returns.
     */
    fun <T> runIfIdentity(
        identity: Account,
        action: () -> T,
    ): T =
        synchronized(lock) {
            val current = readIdentity()
            if (current == null || identity != current) {
                throw ClipMismatchException()
            }
            action()
        }

    /**
     * Gives the same outcome as runIfIdentity: a null current identity never equals the non-null
     * argument, so this one comparison also covers the signed-out case.
     */
    fun <T> runIfCurrentIdentity(
        identity: Account,
        action: () -> T,
    ): T =
        synchronized(lock) {
            if (readIdentity() != identity) {
                throw ClipMismatchException()
            }
            action()
        }

    /**
     * Acquires a counted identity, checks it again, and runs the suspending action outside the
     * lock. An epoch rotation during the action cancels this Job instead of waiting for it. The
     * finally releases the reference even when the action throws or is cancelled. Returns null
     * when signed out.
     */
    suspend fun <T> withCurrentSession(action: suspend (Account) -> T): T? {
        val identity = acquireIdentity() ?: return null
        return try {
            requireIdentity(identity)
            action(identity)
        } finally {
            releaseJobReference()
        }
    }

    /**
     * Locks only for the comparison. To keep the state unchanged while acting, use runIfIdentity.
     */
    fun requireIdentity(identity: Account) {
        if (!isIdentityCurrent(identity)) {
            throw ClipMismatchException()
        }
    }

    /** [requireIdentity] under the name the manual-transfer receive uses. */
    fun requireCurrentIdentity(identity: Account) = requireIdentity(identity)

    /**
     * [withCurrentSession] for a first-commit suspend lambda that takes the identity as its
     * argument (the `k0_2` kinds that read the session as their receiver).
     */
    @JvmName("withCurrentSessionLambda")
    @Suppress("UNCHECKED_CAST")
    suspend fun withCurrentSession(action: Function2<Any?, Any?, Any?>): Any? =
        withCurrentSession { identity: Account -> (action as suspend (Account) -> Any?)(identity) }

    /**
     * Runs [action] while the signed-in session still has the credentials of [expected], holding
     * the store's lock so that no sign-in change lands in between; throws [ClipMismatchException]
     * otherwise.
     */
    fun <T> withAuthSession(expected: AuthSessionSnapshot, action: () -> T): T =
        synchronized(lock) {
            // This uses sameCredentials; invalidateAuthSessionIfCurrent and refreshTokens instead
            // compare whole snapshots with equals.
            if (!readAuthSession().sameCredentials(expected)) {
                throw ClipMismatchException()
            }
            action()
        }

    /**
     * Takes the auth snapshot, the pending device link and a fresh generation number in one hold
     * of the lock, so the three agree. Each call makes every earlier SessionHolder stale.
     */
    fun beginOperation(): SessionHolder =
        synchronized(lock) {
            SessionHolder(
                readAuthSession(),
                pendingDeviceLink,
                ++generation,
            )
        }

    /**
     * Returns false when the generation has moved on, the credentials no longer match, or the
     * pending device link differs from the one captured. For example, beginOperation gives
     * issuedAt 4; after advanceGeneration the generation is 5, so this returns false.
     */
    fun isOperationCurrent(operation: SessionHolder): Boolean =
        synchronized(lock) {
            operation.issuedAt == generation &&
                readAuthSession().sameCredentials(operation.session) &&
                pendingDeviceLink == operation.account
        }

    fun requireOperation(operation: SessionHolder) {
        if (!isOperationCurrent(operation)) {
            // Throws CancellationException rather than ClipMismatchException, so a coroutine
            // stopped here ends as cancelled.
            throw CancellationException("Onboarding session changed")
        }
    }

    fun <T> runIfOperation(
        operation: SessionHolder,
        action: () -> T,
    ): T =
        synchronized(lock) {
            // requireOperation takes the lock again while it is already held, which is reentrant.
            requireOperation(operation)
            action()
        }

    /**
     * A general lock entry for callers that need several reads or writes on this store to happen
     * as one step.
     */
    fun <T> runLocked(action: () -> T): T =
        synchronized(lock) {
            action()
        }

    /** Runs [action] under the store's lock, as [runLocked] does, for callers that hand it a task; gives its result. */
    fun execute(action: () -> Any?): Any? = runLocked(action)

    /** Runs [action] while [identity] is still the signed-in account, as [runIfIdentity] does, for callers that schedule a task under an owner. */
    fun <T> schedule(identity: Account, action: () -> T): T = runIfIdentity(identity, action)

    fun addListener(listener: () -> Unit) {
        synchronized(lock) {
            listeners.add(listener)
        }
    }

    /**
     * Removal uses equality, so only the same lambda instance that was passed to addListener is
     * found.
     */
    fun removeListener(listener: () -> Unit) {
        synchronized(lock) {
            listeners.remove(listener)
        }
    }

    companion object {
        /**
         * Shared by all instances in the process. A report key is sent only when add returns true,
         * so each key is reported at most once per process.
         */
        val reportedErrors = Collections.synchronizedSet(mutableSetOf<String>())
    }

    /**
     * Double-checked lazy creation: the volatile read skips locking after the first use, and the
     * second check inside the lock stops two threads from each creating the file. The master key
     * uses AES-256-GCM; preference names are encrypted with AES-256-SIV and values with
     * AES-256-GCM. Exceptions from the keystore or the file are not caught here.
     */
    val prefs: SharedPreferences
        get() {
            cachedPrefs?.let { return it }
            return synchronized(lock) {
                cachedPrefs ?: run {
                    val masterKey =
                        MasterKey.Builder(appContext)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build()

                    EncryptedSharedPreferences.create(
                        appContext,
                        "pritabex_secure_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    ).also { cachedPrefs = it }
                }
            }
        }

    /**
     * Filled on the first read. rotateSessionEpoch replaces it before its editor is applied.
     */
    @Volatile var cachedSessionEpoch: Long? = null

    /**
     * Reads 0 when no epoch has ever been stored. A rotation never produces 0, so 0 means no
     * session has yet been saved or cleared.
     */
    val sessionEpoch: Long
        get() {
            cachedSessionEpoch?.let { return it }
            val e = prefs.getLong("clipboard_session_epoch", 0L)
            cachedSessionEpoch = e
            return e
        }

    /**
     * The caller must hold the lock and apply the editor later; the cache changes at once, the
     * stored value only on apply. ushr 1 clears the sign bit, keeping the epoch in
     * 0..Long.MAX_VALUE, and the loop rejects 0 and the old epoch. Next, in order: listeners run,
     * notifications are cancelled with errors ignored, widgets are cleared, the flow is bumped,
     * and every counted Job is cancelled.
     */
    fun rotateSessionEpoch(editor: SharedPreferences.Editor) {
        val oldEpoch = sessionEpoch
        var newEpoch: Long
        do {
            newEpoch = SecureRandom().nextLong() ushr 1
        } while (newEpoch == 0L || newEpoch == oldEpoch)
        // Iterates a copy, so a listener that adds or removes listeners cannot break the loop.
        listeners.toList().forEach { it() }
        runCatching {
            NotificationManagerCompat.from(appContext).cancelAll()
        }
        WidgetProjection.clearWidgets(appContext)
        cachedSessionEpoch = newEpoch
        epochState.value = epochState.value + 1L
        // Cancels from a copy of the keys, then empties the map, so a later releaseJobReference
        // from these Jobs finds no entry and returns.
        jobReferences.keys.toList().forEach { job -> job.cancel(ClipMismatchException()) }
        jobReferences.clear()
        editor.putLong("clipboard_session_epoch", newEpoch)
    }

    /**
     * Makes every outstanding SessionHolder stale without touching stored data.
     */
    fun advanceGeneration() {
        synchronized(lock) {
            generation++
        }
    }

    fun invalidateSession(message: String) {
        // clearSession runs first and removes any stored notice. The message is written afterwards
        // in a separate edit so that it survives, and the flow replaces the null that clearSession
        // set.
        clearSession()
        prefs.edit().putString("session_invalidation_notice", message).apply()
        noticeState.value = message
    }

    /**
     * Only the matching session is cleared; a stale identity gets false and cannot sign out a
     * newer account.
     */
    fun expireSession(identity: Account): Boolean =
        synchronized(lock) {
            val currentIdentity = readIdentity()
            if (currentIdentity != null && identity == currentIdentity) {
                invalidateSession("Session expired — sign in again.")
                true
            } else {
                false
            }
        }

    fun invalidateAuthSessionIfCurrent(
        expected: AuthSessionSnapshot,
        message: String,
        reportRevokedKeyScopeFailure: Boolean,
    ): Boolean =
        synchronized(lock) {
            // Compares whole snapshots with equals, as refreshTokens does, not with the
            // sameCredentials test used by the run and require methods.
            if (readAuthSession() != expected) {
                false
            } else {
                if (reportRevokedKeyScopeFailure) {
                    reportRevokedKeyScopeFailure(expected)
                }
                invalidateSession(message)
                true
            }
        }

    /**
     * A false result and an exception from the recorder both count as not recorded. Null session
     * fields are passed as empty strings.
     */
    fun reportRevokedKeyScopeFailure(session: AuthSessionSnapshot) {
        val recorded = runCatching {
            scopeRecorder.recordRevokedKeyScope(
                session.serverUrl.orEmpty(),
                session.userId.orEmpty(),
                session.deviceId.orEmpty(),
            )
        }.getOrDefault(false)
        if (!recorded &&
            reportedErrors.add("android_revoked_key_scope_record_failed")
        ) {
            try {
                // Any exception from the report is swallowed, so the invalidation that follows
                // still runs.
                Sentry.withScope(ErrorReportAction("android_revoked_key_scope_record_failed", 22))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Adds writes for all ten pending-publish keys to the editor and returns it; nothing is saved
     * until the caller applies. readPendingPublish reads back the same keys.
     */
    fun putPendingPublish(
        editor: SharedPreferences.Editor,
        entry: ScopeEntry,
    ): SharedPreferences.Editor =
        editor
            .putString("pending_clipboard_publish_account", entry.accountId)
            .putString("pending_clipboard_publish_device", entry.deviceId)
            .putString("pending_clipboard_publish_id", entry.clientEventId)
            .putString("pending_clipboard_publish_type", entry.contentType)
            .putString("pending_clipboard_publish_text", entry.text)
            .putString("pending_clipboard_publish_payload", entry.payloadBase64)
            .putBoolean("pending_clipboard_publish_encrypted", entry.encrypted)
            .putInt("pending_clipboard_publish_key_version", entry.keyVersion)
            .putStringSet("pending_clipboard_publish_recipients", entry.recipientDeviceIds)
            .putString("pending_clipboard_publish_relay", entry.relayBinding)

    /**
     * Clears the same ten keys that putPendingPublish writes; unlike clearPendingClipboard, it
     * leaves pending_clipboard_acks in place.
     */
    fun removePendingPublish(editor: SharedPreferences.Editor): SharedPreferences.Editor =
        editor
            .remove("pending_clipboard_publish_account")
            .remove("pending_clipboard_publish_device")
            .remove("pending_clipboard_publish_id")
            .remove("pending_clipboard_publish_type")
            .remove("pending_clipboard_publish_text")
            .remove("pending_clipboard_publish_payload")
            .remove("pending_clipboard_publish_encrypted")
            .remove("pending_clipboard_publish_key_version")
            .remove("pending_clipboard_publish_recipients")
            .remove("pending_clipboard_publish_relay")

    /**
     * Needs both an access token and a folder id; unlike readIdentity, it does not check user or
     * device ids.
     */
    val hasSession: Boolean
        get() =
            !prefs.getString("access_token", null).isNullOrBlank() &&
                !prefs.getString("folder_id", null).isNullOrBlank()

    /**
     * Returns the raw stored value: readAuthSession trims it and removes trailing slashes, and
     * readIdentity passes it through trimToNull.
     */
    val serverUrl: String?
        get() = prefs.getString("server_url", null)

    fun getDeviceId(): String? = prefs.getString("device_id", null)

    fun getDeviceName(): String? = prefs.getString("device_name", null)

    val folderKeyBase64: String?
        get() = prefs.getString("folder_key_b64", null)

    val userId: String?
        get() = prefs.getString("user_id", null)

    /**
     * Reads 0 when nothing has been recorded.
     */
    val lastBackgroundDeliveryAt: Long
        get() = prefs.getLong("last_background_delivery_at", 0L)

    val isAutoDownloadEnabled: Boolean
        get() = prefs.getBoolean("auto_download_incoming_files", false)

    val isWifiOnlyTransfers: Boolean
        get() = prefs.getBoolean("wifi_only_transfers", false)

    /**
     * An unlocked read of seven fields, so the locked wrappers are what make it a consistent
     * snapshot. All trailing slashes go, so "x//" becomes "x".
     */
    fun readAuthSession(): AuthSessionSnapshot =
        AuthSessionSnapshot(
            serverUrl?.trim()?.trimEnd('/'),
            userId,
            getDeviceId(),
            prefs.getString("folder_id", null),
            prefs.getString("access_token", null),
            prefs.getString("refresh_token", null),
            sessionEpoch,
        )

    fun currentAuthSession(): AuthSessionSnapshot =
        synchronized(lock) {
            readAuthSession()
        }

    /**
     * Returns the live snapshot rather than expected, or null when sameCredentials rejects it.
     */
    fun currentIfMatches(expected: AuthSessionSnapshot): AuthSessionSnapshot? =
        synchronized(lock) {
            readAuthSession().takeIf(expected::sameCredentials)
        }

    fun requireCurrentAuthSession(expected: AuthSessionSnapshot) {
        if (currentIfMatches(expected) == null) {
            throw ClipMismatchException()
        }
    }

    /** How many jobs hold the identity now; guarded by lock. */
    fun scopeSize(): Int = jobReferences.size

    /**
     * Same check as withAuthSession, with the receiver and the argument of sameCredentials
     * swapped.
     */
    fun <T> runIfCurrentAuthSession(
        expected: AuthSessionSnapshot,
        action: () -> T,
    ): T =
        synchronized(lock) {
            if (!expected.sameCredentials(readAuthSession())) {
                throw ClipMismatchException()
            }
            action()
        }

    fun requireAuthSession(expected: AuthSessionSnapshot) {
        synchronized(lock) {
            if (!readAuthSession().sameCredentials(expected)) {
                // Throws IOException with message auth_session_changed, where the sibling checks
                // throw ClipMismatchException.
                throw IOException("auth_session_changed")
            }
        }
    }

    fun <T> runIfAuthSession(
        expected: AuthSessionSnapshot,
        action: () -> T,
    ): T =
        synchronized(lock) {
            requireAuthSession(expected)
            action()
        }

    // Returns the session's user and device ids only when its server has the given relay origin.
    fun identityForRelay(relayOrigin: String): Pair<String, String>? =
        synchronized(lock) {
            val session = readAuthSession()
            val sessionUserId = session.userId?.takeIf { it.isNotBlank() } ?: return@synchronized null
            val sessionDeviceId = session.deviceId?.takeIf { it.isNotBlank() } ?: return@synchronized null
            // An exception from canonicalOrigin is caught and treated as no match, so an
            // unparsable stored url gives null.
            val origin =
                runCatching { ApprovalCrypto.canonicalOrigin(session.serverUrl.orEmpty()) }.getOrNull()
            if (origin != null && origin == relayOrigin) {
                sessionUserId to sessionDeviceId
            } else {
                null
            }
        }

    /**
     * An unlocked, field-by-field comparison that includes the epoch, so any identity taken before
     * a rotation no longer matches.
     */
    fun matchesIdentity(identity: Account): Boolean =
        sessionEpoch == identity.epoch &&
            getDeviceId()?.trim() == identity.device &&
            userId?.trim()?.takeIf(String::isNotEmpty) == identity.id &&
            AppUtils.trimToNull(serverUrl) == identity.relay

    /**
     * Gives null when the identity is stale or no complete pending entry is stored.
     */
    fun pendingPublishFor(identity: Account): ScopeEntry? =
        synchronized(lock) {
            if (!matchesIdentity(identity)) null else readPendingPublish()
        }

    // Fails closed: an identity that is no longer current counts as requiring end-to-end encryption.
    fun isEndToEndRequired(identity: Account): Boolean =
        synchronized(lock) {
            if (readIdentity() != identity ||
                prefs.getBoolean(accountKeyFlagName(identity.id), false)
            ) {
                true
            } else {
                // Otherwise encryption is required when this user owns stored account_key_v keys.
                // The flag checked above keeps it required after clearAccountKeys has removed
                // them.
                prefs.getString("account_key_owner", null) == identity.id &&
                    prefs.all.keys.any { it.startsWith("account_key_v") }
            }
        }

    /**
     * Writes the two tokens only when the stored session still equals expected and neither token
     * is blank. Returns the new snapshot, or null when nothing was written. The epoch is not
     * rotated, so acquired identities stay valid across a refresh.
     */
    fun refreshTokens(
        accessToken: String,
        refreshToken: String,
        expected: AuthSessionSnapshot,
    ): AuthSessionSnapshot? =
        synchronized(lock) {
            if (readAuthSession() != expected ||
                accessToken.isBlank() ||
                refreshToken.isBlank()
            ) {
                null
            } else {
                prefs.edit()
                    .putString("access_token", accessToken)
                    .putString("refresh_token", refreshToken)
                    .apply()
                readAuthSession()
            }
        }

    /**
     * Every check runs before any write, so a bad argument throws IllegalArgumentException and
     * leaves storage untouched. Every save rotates the epoch, even for the same account, which
     * cancels work started under the earlier tokens. All changes go into one editor that is
     * applied at the end.
     */
    fun saveSession(
        serverUrl: String,
        deviceId: String,
        deviceName: String,
        userId: String,
        accessToken: String,
        refreshToken: String,
        folderId: String,
        email: String?,
        emailVerified: Boolean,
        folderKeyB64: String? = null,
        approvedDeviceKeyGrant: ApprovedDeviceKeyGrant? = null,
    ) {
        synchronized(lock) {
            val cleanUserId = userId.trim()
            val cleanDeviceId = deviceId.trim()
            require(cleanUserId.isNotEmpty()) { "userId is required" }
            require(cleanDeviceId.isNotEmpty()) { "deviceId is required" }
            require(
                accessToken.isNotBlank() && refreshToken.isNotBlank() && folderId.isNotBlank()
            ) { "Complete session is required" }
            require(SecureUrls.isSecureUrl(serverUrl)) { "serverUrl is required and must be permitted" }
            // The request id is normalized, then parsed with UUID.fromString, which throws
            // IllegalArgumentException on malformed text; a UUID whose bits are all zero is
            // rejected as well.
            val requestId =
                approvedDeviceKeyGrant?.let {
                    require(it.devicePublicKey.isNotBlank())
                    UUID
                        .fromString(normalizeUuid(it.requestId))
                        .takeIf { uuid -> uuid != UUID(0L, 0L) }
                        ?.toString()
                        ?: throw IllegalArgumentException("Failed requirement.")
                }
            // Compares trimmed values, so whitespace alone is no change; a stored " u1" against
            // "u1" counts as the same user.
            val identityChanged =
                (this.userId ?: "").trim() != cleanUserId ||
                    (getDeviceId() ?: "").trim() != cleanDeviceId ||
                    AppUtils.trimToNull(this.serverUrl) != AppUtils.trimToNull(serverUrl)
            // A new identity always counts as a folder change, so the folder key below is dropped
            // even if the folder id is the same.
            val folderChanged = identityChanged || prefs.getString("folder_id", null) != folderId

            val editor = prefs.edit()
            // Rotated through the same editor, so the new epoch and the session fields are stored
            // by the same apply.
            rotateSessionEpoch(editor)
            if (identityChanged) {
                // Only when user, device or server changed: the pending clipboard state, account
                // keys and approved grant of the previous account are cleared.
                clearPendingClipboard(editor)
                clearAccountKeys(editor)
                clearApprovedDeviceKeyGrant(editor)
            }
            editor
                .putString("server_url", serverUrl)
                .putString("device_id", cleanDeviceId)
                .putString("device_name", deviceName)
                .putString("user_id", cleanUserId)
                .putString("access_token", accessToken)
                .putString("refresh_token", refreshToken)
                .putString("folder_id", folderId)
                .putString("email", email)
                .putBoolean("email_verified", emailVerified)
            // Without a new folder key, the stored one is kept only while identity and folder stay the same.
            if (folderKeyB64 != null) {
                editor.putString("folder_key_b64", folderKeyB64)
            } else if (folderChanged) {
                editor.remove("folder_key_b64")
            }
            if (approvedDeviceKeyGrant != null) {
                editor
                    // Bind the pending grant to the exact relay, owner, and device.
                    .putString(
                        "approved_device_key_grant_relay",
                        AppUtils.trimToNull(serverUrl),
                    ).putString("approved_device_key_grant_owner", cleanUserId)
                    .putString("approved_device_key_grant_device", cleanDeviceId)
                    .putString(
                        "approved_device_key_grant_public_key",
                        approvedDeviceKeyGrant.devicePublicKey,
                    ).putString("approved_device_key_grant_request", requestId)
            }
            editor
                // A completed session supersedes any older pending device-link credential bundle.
                .remove("pending_device_link_server_url")
                .remove("pending_device_link_request_id")
                .remove("pending_device_link_poll_token")
                .remove("pending_device_link_folder_id")
                .remove("pending_device_link_device_id")
                .remove("pending_device_link_device_name")
                .remove("pending_device_link_wrap_secret")
            // apply writes to disk asynchronously, but the in-memory preferences already show the
            // new values when it returns.
            editor.apply()
        }
    }

    fun acknowledgeClipboard(
        identity: Account,
        ack: PendingAck,
    ): Boolean =
        synchronized(lock) {
            // Returns false unless the identity is current and the ack carries the same account,
            // device and relay.
            if (!matchesIdentity(identity) ||
                ack.accountId != identity.id ||
                ack.deviceId != identity.device ||
                ack.relayBinding != identity.relay
            ) {
                false
            } else {
                val relay =
                    Base64.getEncoder().encodeToString(identity.relay.toByteArray(Charsets.UTF_8))
                val legacy =
                    "${ack.accountId}|${ack.deviceId}|${ack.eventId}|${ack.sourceDeviceId}|$relay"
                // An ack may be stored with or without the trailing suffix field. Both forms are
                // removed. For example, account "a", device "d", event 5, source device "i",
                // encoded relay R and kind "s" give "a|d|5|i|R" and "a|d|5|i|R|s".
                val value = "$legacy|${ack.kind.orEmpty()}"
                // The set from getStringSet is not changed in place; the minus builds a new one.
                // Returns true even when neither form was present.
                val current = prefs.getStringSet("pending_clipboard_acks", emptySet()).orEmpty()
                prefs
                    .edit()
                    .putStringSet("pending_clipboard_acks", current - setOf(value, legacy))
                    .apply()
                true
            }
        }

    /** Keeps [ack] until the server accepts it: replayPendingAcks sends it again, acknowledgeClipboard removes it. */
    fun queueClipboardAck(identity: Account, ack: PendingAck): Boolean =
        synchronized(lock) {
            if (!matchesIdentity(identity)) return@synchronized false
            // Encodes ack.relayBinding, while acknowledgeClipboard encodes identity.relay; the two
            // agree because acknowledgeClipboard removes an ack only when they are equal.
            val relay = Base64.getEncoder().encodeToString(ack.relayBinding.toByteArray(Charsets.UTF_8))
            val current = prefs.getStringSet("pending_clipboard_acks", emptySet()).orEmpty()
            prefs.edit().putStringSet(
                "pending_clipboard_acks",
                current + "${ack.accountId}|${ack.deviceId}|${ack.eventId}|${ack.sourceDeviceId}|$relay|${ack.kind.orEmpty()}",
            ).apply()
            true
        }

    /**
     * Only reads the set; clearSession removes it together with its order key.
     */
    fun isPushEventHandled(eventKey: String): Boolean =
        synchronized(lock) {
            prefs
                .getStringSet("handled_push_events", emptySet())
                .orEmpty()
                .contains(eventKey)
        }

    fun commitPendingPublish(
        identity: Account,
        value: ScopeEntry,
    ): Boolean =
        synchronized(lock) {
            // Uses readIdentity rather than matchesIdentity and requires the entry to carry the
            // identity's account, device and relay.
            if (readIdentity() != identity ||
                value.accountId != identity.id ||
                value.deviceId != identity.device ||
                value.relayBinding != identity.relay
            ) {
                false
            } else {
                putPendingPublish(prefs.edit(), value).apply()
                true
            }
        }

    fun getAccountKey(version: Int): String? = prefs.getString("account_key_v$version", null)

    /**
     * Like removePendingPublish, but it also drops the queued acks; saveSession calls it when the
     * identity changes.
     */
    fun clearPendingClipboard(editor: SharedPreferences.Editor) {
        editor
            .remove("pending_clipboard_publish_account")
            .remove("pending_clipboard_publish_device")
            .remove("pending_clipboard_publish_id")
            .remove("pending_clipboard_publish_type")
            .remove("pending_clipboard_publish_text")
            .remove("pending_clipboard_publish_payload")
            .remove("pending_clipboard_publish_encrypted")
            .remove("pending_clipboard_publish_key_version")
            .remove("pending_clipboard_publish_recipients")
            .remove("pending_clipboard_publish_relay")
            .remove("pending_clipboard_acks")
    }

    fun addToStringSetCapped(
        key: String,
        value: String,
    ): Boolean {
        // Returns false for blank values and for values already present, and true once the value
        // is stored.
        if (value.isBlank()) return false
        synchronized(lock) {
            // The set itself has no order; "<key>_order" holds its ids oldest first, one a line.
            val order = prefs.getString("${key}_order", null).orEmpty().split('\n').withIndex().associate { it.value to it.index }
            val values =
                prefs
                    .getStringSet(key, emptySet())
                    .orEmpty()
                    .sortedBy { order[it] ?: -1 }
            if (value in values) return false
            // Keep the 200 most recent IDs (re-adds are no-ops above).
            val updated =
                (values.toList() + value)
                    .takeLast(200)
                    .toSet()
            prefs.edit().putString("${key}_order", updated.joinToString("\n")).apply()
            prefs.edit().putStringSet(key, updated).apply()
            return true
        }
    }

    fun clearApprovedDeviceKeyGrant(editor: SharedPreferences.Editor) {
        editor
            .remove("approved_device_key_grant_relay")
            .remove("approved_device_key_grant_owner")
            .remove("approved_device_key_grant_device")
            .remove("approved_device_key_grant_public_key")
            .remove("approved_device_key_grant_request")
    }

    /**
     * Returns the stored request id only when the owner is current and the grant's relay, owner,
     * device and public key all match; any mismatch gives null.
     */
    fun getApprovedGrantRequest(
        owner: Account,
        publicKey: String,
    ): String? =
        synchronized(lock) {
            if (
                matchesIdentity(owner) &&
                prefs.getString("approved_device_key_grant_relay", null) == owner.relay &&
                prefs.getString("approved_device_key_grant_owner", null) == owner.id &&
                prefs.getString("approved_device_key_grant_device", null) == owner.device &&
                prefs.getString("approved_device_key_grant_public_key", null) == publicKey
            ) {
                prefs.getString("approved_device_key_grant_request", null)
            } else {
                null
            }
        }

    /**
     * Clears the grant only when its request id equals requestId, so revoking an older request
     * leaves a newer grant in place. getApprovedGrantRequest takes the lock again, reentrantly.
     */
    fun revokeApprovedDeviceKeyGrant(
        publicKey: String,
        requestId: String,
        owner: Account,
    ) {
        synchronized(lock) {
            if (getApprovedGrantRequest(owner, publicKey) == requestId) {
                val editor = prefs.edit()
                clearApprovedDeviceKeyGrant(editor)
                editor.apply()
            }
        }
    }

    /**
     * Unlocked. Returns null when account, device, id or type is missing, when no recipients are
     * stored, or when the key version is negative; a missing version reads as 0.
     */
    fun readPendingPublish(): ScopeEntry? {
        val account = prefs.getString("pending_clipboard_publish_account", null) ?: return null
        val device = prefs.getString("pending_clipboard_publish_device", null) ?: return null
        val id = prefs.getString("pending_clipboard_publish_id", null) ?: return null
        val type = prefs.getString("pending_clipboard_publish_type", null) ?: return null
        val keyVersion = prefs.getInt("pending_clipboard_publish_key_version", 0)
        val recipients =
            prefs.getStringSet("pending_clipboard_publish_recipients", emptySet()).orEmpty()
        if (recipients.isEmpty() || keyVersion < 0) return null
        return ScopeEntry(
            account,
            device,
            id,
            type,
            prefs.getString("pending_clipboard_publish_text", null),
            prefs.getString("pending_clipboard_publish_payload", null),
            prefs.getBoolean("pending_clipboard_publish_encrypted", false),
            keyVersion,
            recipients.toSet(),
            prefs.getString("pending_clipboard_publish_relay", null),
        )
    }

    fun clearPendingPublishIfMatch(
        identity: Account,
        clientEventId: String,
    ) {
        synchronized(lock) {
            if (readIdentity() == identity &&
                prefs.getString("pending_clipboard_publish_id", null) == clientEventId
            ) {
                val editor = prefs.edit()
                removePendingPublish(editor).apply()
            }
        }
    }

    /**
     * Before removing the account_key_v keys, it stores a flag for their owner, and clearSession
     * does not remove that flag, so isEndToEndRequired stays true for that user and relay. Keys
     * are listed from prefs, not the editor. The flag name uses the server url still stored, which
     * inside saveSession is the earlier one.
     */
    fun clearAccountKeys(editor: SharedPreferences.Editor) {
        val owner = prefs.getString("account_key_owner", null)
        if (!owner.isNullOrBlank() &&
            prefs.all.keys.any { it.startsWith("account_key_v") }
        ) {
            editor.putBoolean(accountKeyFlagName(owner), true)
        }
        prefs.all.keys
            .filter { it.startsWith("account_key_v") }
            .forEach(editor::remove)
        editor.remove("account_key_owner")
    }

    // Flag key derived from a SHA-256 of the relay and the user id.
    fun accountKeyFlagName(userId: String): String {
        val relay = AppUtils.trimToNull(prefs.getString("server_url", "")).orEmpty()
        val digest =
            MessageDigest.getInstance("SHA-256")
                .digest("$relay\u001F$userId".toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two hex digits, giving a 64-character suffix.
        return "clipboard_e2e_required_v1_" + digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Rotates the epoch and removes session, key, grant, clipboard, push and notice state in one
     * edit; server_url stays stored. The pending device link is then cleared in its own edit.
     */
    fun clearSession() {
        synchronized(lock) {
            val editor = prefs.edit()
            rotateSessionEpoch(editor)
            clearAccountKeys(editor)
            clearApprovedDeviceKeyGrant(editor)
            editor
                .remove("access_token")
                .remove("refresh_token")
                .remove("device_id")
                .remove("device_name")
                .remove("user_id")
                .remove("folder_id")
                .remove("last_change_cursor")
                .remove("email")
                .remove("email_verified")
                .remove("folder_key_b64")
                .remove("account_key_owner")
                .remove("clipboard_recipient_device_ids")
                .remove("pending_clipboard_publish_account")
                .remove("pending_clipboard_publish_device")
                .remove("pending_clipboard_publish_id")
                .remove("pending_clipboard_publish_type")
                .remove("pending_clipboard_publish_text")
                .remove("pending_clipboard_publish_payload")
                .remove("pending_clipboard_publish_encrypted")
                .remove("pending_clipboard_publish_key_version")
                .remove("pending_clipboard_publish_recipients")
                .remove("pending_clipboard_publish_relay")
                .remove("pending_clipboard_acks")
                .remove("handled_push_events")
                .remove("handled_push_events_order")
                // Transfer-notification dedup ids; a new session starts with a clean set.
                .remove("notified_incoming_files")
                .remove("notified_incoming_files_order")
                .remove("session_invalidation_notice")
            editor.apply()
            clearPendingDeviceLink()
            // Set after the edits; invalidateSession then replaces this null with its message.
            this.noticeState.value = null
        }
    }

    /**
     * Null unless all six required fields are non-blank; the wrap secret is optional and may be
     * null.
     */
    val pendingDeviceLink: PendingRequest?
        get() =
            synchronized(lock) {
                val account =
                    prefs.getString("pending_device_link_server_url", null)
                val request = prefs.getString("pending_device_link_request_id", null)
                val poll = prefs.getString("pending_device_link_poll_token", null)
                val folder = prefs.getString("pending_device_link_folder_id", null)
                val device = prefs.getString("pending_device_link_device_id", null)
                val name = prefs.getString("pending_device_link_device_name", null)
                if (
                    account.isNullOrBlank() ||
                    request.isNullOrBlank() ||
                    poll.isNullOrBlank() ||
                    folder.isNullOrBlank() ||
                    device.isNullOrBlank() ||
                    name.isNullOrBlank()
                ) {
                    null
                } else {
                    PendingRequest(
                        account,
                        request,
                        poll,
                        folder,
                        device,
                        name,
                        prefs.getString("pending_device_link_wrap_secret", null),
                    )
                }
            }

    fun clearPendingDeviceLink() {
        synchronized(lock) {
            prefs
                .edit()
                .remove("pending_device_link_server_url")
                .remove("pending_device_link_request_id")
                .remove("pending_device_link_poll_token")
                .remove("pending_device_link_folder_id")
                .remove("pending_device_link_device_id")
                .remove("pending_device_link_device_name")
                .remove("pending_device_link_wrap_secret")
                .apply()
        }
    }

    // Clears the recent-clips widgets when no account is signed in.
    fun clearNotificationsIfSignedOut() {
        synchronized(lock) {
            if (readIdentity() == null) {
                WidgetProjection.clearWidgets(appContext)
            }
        }
    }

    // Loads the persisted state, resets and refreshes the widgets and republishes the invalidation notice.
    fun snapshot(): StartupSnapshot {
        // Reading prefs.all creates the encrypted preferences if needed and reads every entry
        // before anything else here.
        prefs.all
        synchronized(lock) {
            WidgetProjection.clearWidgets(appContext)
        }
        // The refresh runs outside the lock, after the clear.
        WidgetProjection.refreshWidgets(appContext)
        val message = prefs.getString("session_invalidation_notice", null)
        noticeState.value = message
        // hasSession and pendingDeviceLink are read one after the other, not in one hold of the
        // lock.
        return StartupSnapshot(hasSession, pendingDeviceLink, message)
    }

    /** The encrypted preferences, as TaskAction's recipient cases (10, 13) read them. */
    fun preferences(): SharedPreferences = prefs
}
