/*
 * Decrypts clipboard items from the server and builds the per-session key context they need.
 * resolveKeyState verifies the user id, publishes the device public key, loads the E2E policy,
 * records that E2E is required and loads the account key. The resulting ClipboardCryptoSession is
 * then passed to decryptLatest or decryptRecent. An account key comes from the session, from
 * preferences owned by this account, or from a server envelope that is unwrapped with ECDH, HKDF
 * and AES-GCM, then checked, stored and acknowledged. The code rechecks
 * tokenStore.isIdentityCurrent around each suspension, so a session switch mid-call yields
 * redacted items or SessionUnavailable, and decrypted byte arrays are zeroed after use.
 */
package com.pritabex.app.data.repository

import connectivity.ConnectivityMonitor
import app.trust.ApprovalCrypto
import io.sentry.Sentry
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.AccountKeyEnvelopeAckRequest
import com.pritabex.app.data.model.AccountKeyEnvelopeResponse
import com.pritabex.app.data.model.ClipboardLatestResponse
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import richtext.ClipboardRichCodec
import richtext.ClipboardRichContent
import app.auth.Account
import security.ClipboardCipher
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import androidx.lifecycle.q_2
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves the account clipboard key for the current session and decrypts
 * server-stored clipboard payloads for display.
 */
class ClipboardCryptoRepository(
    private val api: PritaBexApi,
    val tokenStore: EncryptedSessionStore,
    private val deviceKeyStore: DeviceKeyStore
) {

    /**
     * Public key last published for cachedIdentity; prepareKeyState skips republishing while both
     * still match, and it is cleared when the key owner or the verified user id changes.
     */
    private var publishedDeviceKey: String? = null
    /**
     * Server-verified user id, reused by verifyUserId for 30 seconds after userIdFetchedAtMillis.
     */
    private var userId: String? = null
    private var userIdFetchedAtMillis = 0L
    /**
     * Written by verifyUserId and after a recorded publish; both the user id cache and the publish
     * skip require it to equal the incoming identity.
     */
    private var cachedIdentity: Account? = null
    /**
     * Last loadAccountKey outcome, keyed by identity, key version and device key fingerprint;
     * keyBase64 is null when that lookup failed.
     */
    private var keyCache: AccountKeyReadiness? = null
    /**
     * Stops reportFailure from tagging more than one reason until a new cache key or a successful
     * lookup resets it.
     */
    private var fetchFailureReported = false
    /**
     * Passed to ClipboardPolicyLoader.fetchPolicy; its cachedPolicy is cleared whenever the key
     * owner or the verified user id changes, so a policy is not reused across accounts.
     */
    private val requestGate = ConnectivityMonitor(12, false)
    /**
     * Serializes loadAccountKey, so concurrent decrypts do not fetch and unwrap the same envelope
     * twice and keyCache and fetchFailureReported change together.
     */
    private val keyMutex = Mutex()

    /**
     * Returns bytes only for valid Base64 that decodes to exactly 32 bytes, the account key size;
     * a 44-character padded string decodes to 32, while malformed input or any other length gives
     * null.
     */
    private fun String.decodeKeyBytes(): ByteArray? {
        try {
            val bytes = Base64.getDecoder().decode(this)
            if (bytes.size == 32) {
                return bytes
            }
        } catch (_: Exception) {
        }
        return null
    }

    /**
     * REPORT makes malformed or unmappable bytes throw instead of becoming replacement characters,
     * so corrupted plaintext yields null and callers treat it as Invalid.
     */
    private fun ByteArray.decodeUtf8OrNull(): String? {
        return try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(this))
                .toString()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Drops every content field, used whenever an item cannot be shown, so neither ciphertext nor
     * plaintext reaches the caller.
     */
    private fun ClipboardLatestResponse.redacted(): ClipboardLatestResponse =
        copy(text = null, payloadBase64 = null, richHtml = null, isRich = false)

    /**
     * Also zeroes textLength and payloadSize, which would otherwise still reveal how large the
     * hidden content is.
     */
    private fun ClipboardRecentEvent.redacted(): ClipboardRecentEvent = copy(
        text = null,
        preview = null,
        textLength = 0,
        payloadSize = 0,
        payloadBase64 = null,
        richHtml = null,
        isRich = false
    )

    /**
     * Lowercase 64-character hex digest of the UTF-8 bytes; Locale.US keeps the hex digits ASCII.
     * It is used for the device key fingerprint and the envelope fingerprint.
     */
    private fun String.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(Locale.US, it) }

    /**
     * Checks the session, then either gates a plaintext item through plaintextStatus or decrypts
     * it with decryptPayload. Text is decoded as strict UTF-8, and an optional rich payload is
     * attached only when it matches; other content types are returned as Base64 bytes.
     */
    suspend fun decryptLatest(
        response: ClipboardLatestResponse,
        context: ClipboardCryptoSession?
    ): ClipboardLatestDecryptResult {
        // A session that is no longer current is rejected before any key lookup or network call.
        if (context != null && !tokenStore.isIdentityCurrent(context.identity)) {
            return ClipboardLatestDecryptResult(response.redacted(), ClipboardContentType.KeyNotHeld)
        }
        if (!response.encrypted) {
            val status = plaintextStatus(context)
            // Server-supplied richHtml is never passed through for unencrypted items; rich HTML
            // only comes from a decrypted rich payload whose text matches.
            val shown = if (status == ClipboardContentType.Opened) response.copy(richHtml = null) else response.redacted()
            return ClipboardLatestDecryptResult(shown, status)
        }

        // The ciphertext may sit in text or payloadBase64; a non-blank text wins, and
        // payloadBase64 then carries the rich payload.
        val decrypted = decryptPayload(
            response.text?.takeIf { it.isNotBlank() } ?: response.payloadBase64,
            response.clientEventId,
            response.keyVersion,
            response.contentType,
            response.originPlatform,
            response.originDeviceId,
            context,
            "account-clipboard-sync-v1"
        )
        // decryptPayload can suspend for network key loading, so the session is checked again and
        // any plaintext is wiped before redacting.
        if (context != null && !tokenStore.isIdentityCurrent(context.identity)) {
            decrypted.plaintext?.fill(0)
            return ClipboardLatestDecryptResult(response.redacted(), ClipboardContentType.KeyNotHeld)
        }
        val plaintextBytes = decrypted.plaintext
        // Any status other than Opened, or missing bytes, returns a redacted copy carrying that
        // status.
        if (decrypted.status != ClipboardContentType.Opened || plaintextBytes == null) {
            return ClipboardLatestDecryptResult(response.redacted(), decrypted.status)
        }
        try {
            // Non-text content, for example an image type, goes back as Base64 of the plaintext
            // bytes with encrypted cleared.
            if (!response.contentType.equals("text/plain", ignoreCase = true)) {
                return ClipboardLatestDecryptResult(
                    response.copy(
                        text = null,
                        payloadBase64 = Base64.getEncoder().encodeToString(plaintextBytes),
                        encrypted = false,
                        richHtml = null
                    ),
                    ClipboardContentType.Opened
                )
            }

            // Text that is not valid UTF-8 is reported as Invalid rather than shown with
            // substitutions.
            val plaintext = plaintextBytes.decodeUtf8OrNull()
                ?: return ClipboardLatestDecryptResult(response.redacted(), ClipboardContentType.Invalid)

            // A rich payload travels in payloadBase64 next to the plain text.
            val payloadPresent = !response.payloadBase64.isNullOrBlank() && !response.text.isNullOrBlank()
            // The rich payload is decrypted with its own HKDF info, so it cannot be opened as the
            // main clipboard ciphertext or the reverse.
            val rich = if (payloadPresent) {
                decryptRichText(
                    response.payloadBase64!!,
                    response.clientEventId,
                    response.keyVersion,
                    response.originPlatform,
                    response.originDeviceId,
                    context
                )
            } else null
            // use closes the decoded rich content once the result is built, whether or not its
            // HTML was attached.
            return rich.use { content ->
                val matched = content?.takeIf { payloadPresent && it.plainText == plaintext }
                // isRich can be true while richHtml is null: a payload that is present but does
                // not match, or a clientEventId carrying the rich marker, still flags the item.
                val decoratorMarker = payloadPresent ||
                    response.clientEventId?.contains("~tb-rich-v1") == true
                ClipboardLatestDecryptResult(
                    response.copy(
                        text = plaintext,
                        payloadBase64 = null,
                        encrypted = false,
                        richHtml = matched?.richHtml,
                        isRich = decoratorMarker
                    ),
                    ClipboardContentType.Opened
                )
            }
        } finally {
            // Runs on every return path above, including the Base64 branch, which has already
            // copied the bytes into a string.
            plaintextBytes.fill(0)
        }
    }

    /**
     * Same flow as decryptLatest, but it returns only the event: failures and non-current sessions
     * all come back as a redacted copy with no status.
     */
    suspend fun decryptRecent(event: ClipboardRecentEvent, context: ClipboardCryptoSession?): ClipboardRecentEvent {
        if (context != null && !tokenStore.isIdentityCurrent(context.identity)) return event.redacted()
        if (!event.encrypted) {
            return if (plaintextStatus(context) == ClipboardContentType.Opened) {
                event.copy(richHtml = null)
            } else {
                event.redacted()
            }
        }
        val d = decryptPayload(
            event.text?.takeIf { it.isNotBlank() } ?: event.payloadBase64,
            event.clientEventId,
            event.keyVersion,
            event.contentType,
            event.originPlatform,
            event.originDeviceId,
            context,
            "account-clipboard-sync-v1"
        )
        if (context != null && !tokenStore.isIdentityCurrent(context.identity)) {
            d.plaintext?.fill(0)
            return event.redacted()
        }
        val decoded = d.plaintext ?: return event.redacted()
        try {
            if (!event.contentType.equals("text/plain", ignoreCase = true)) {
                // payloadSize is the Base64 length, not the raw byte count: 3 plaintext bytes give
                // a size of 4.
                val b64 = Base64.getEncoder().encodeToString(decoded)
                return event.copy(
                    text = null,
                    payloadSize = b64.length,
                    payloadBase64 = b64,
                    encrypted = false,
                    richHtml = null
                )
            }
            val plaintext = decoded.decodeUtf8OrNull() ?: return event.redacted()
            val payloadPresent = !event.payloadBase64.isNullOrBlank() && !event.text.isNullOrBlank()
            val rich = if (payloadPresent) {
                decryptRichText(
                    event.payloadBase64!!, event.clientEventId, event.keyVersion,
                    event.originPlatform, event.originDeviceId, context
                )
            } else null
            return rich.use { content ->
                val matched = content?.takeIf { payloadPresent && it.plainText == plaintext }
                val decoratorMarker = payloadPresent ||
                    event.clientEventId?.contains("~tb-rich-v1") == true
                // preview holds the first 200 UTF-16 characters, and textLength counts UTF-16
                // characters, not bytes.
                event.copy(
                    text = plaintext,
                    preview = plaintext.take(200),
                    textLength = plaintext.length,
                    payloadBase64 = null,
                    encrypted = false,
                    richHtml = matched?.richHtml,
                    isRich = decoratorMarker
                )
            }
        } finally {
            decoded.fill(0)
        }
    }

    /**
     * Fetches this device's envelope for keyVersion, checks its version, recipient fingerprint and
     * content fingerprint, and unwraps it. The key is stored only if it does not conflict, and it
     * is returned only after the server acknowledges receipt.
     */
    private suspend fun fetchAccountKeyEnvelope(
        identity: Account,
        keyVersion: Int,
        publicKeyFingerprint: String
    ): ByteArray? {
        // Version 0 or below means there is no account key to fetch.
        if (keyVersion <= 0 || !tokenStore.isIdentityCurrent(identity)) return null
        val response = api.getAccountKeyEnvelope(keyVersion)
        // A 204 means no envelope exists for this device yet; it returns null without a failure
        // report.
        if (!tokenStore.isIdentityCurrent(identity) || response.code() == 204) return null
        if (!response.isSuccessful) {
            reportFailure("fetch_rejected")
            return null
        }
        val envelope = response.body()
        // The envelope must be for the requested version and name a positive recipient key
        // revision, which is later echoed in the ack.
        if (envelope == null || envelope.keyVersion != keyVersion || envelope.recipientPublicKeyRevision <= 0L) {
            reportFailure("envelope_identity_invalid")
            return null
        }
        // The recipient fingerprint must equal this device's SHA-256 public-key fingerprint, so an
        // envelope wrapped for another device is rejected before any cryptography.
        if (!publicKeyFingerprint.equals(envelope.recipientPublicKeyFingerprint?.trim(), ignoreCase = true)) {
            reportFailure("envelope_identity_invalid")
            return null
        }
        // Hashes the trimmed ephemeral key, ciphertext and nonce joined by 0x1F and compares the
        // result with the claimed envelope fingerprint. A null claimed fingerprint never equals
        // the computed hex, so it also returns here.
        val computedFingerprint = listOf(envelope.ephemeralPublicKey, envelope.ciphertext, envelope.nonce)
            .joinToString("\u001f") { it.trim() }
            .sha256Hex()
        if (!computedFingerprint.equals(envelope.envelopeFingerprint?.trim(), ignoreCase = true)) {
            reportFailure("envelope_identity_invalid")
            return null
        }
        // Cancellation is rethrown so coroutine cancellation is not reported as an unwrap failure.
        val accountKey = try {
            unwrapEnvelopeKey(identity, keyVersion, envelope)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            reportFailure("unwrap_failed")
            return null
        }
        if (!tokenStore.isIdentityCurrent(identity)) return null
        // A different 32-byte key already stored for this version is a conflict, compared in
        // constant time, and nothing is overwritten.
        val existing = tokenStore.getAccountKey(keyVersion)?.decodeKeyBytes()
        if (existing != null && !MessageDigest.isEqual(existing, accountKey)) {
            reportFailure("key_conflict")
            return null
        }
        val encoded = Base64.getEncoder().encodeToString(accountKey)
        // Store only for the current owner, and never overwrite a different key for the same version.
        val stored = synchronized(tokenStore.lock) {
            var committed = false
            if (tokenStore.currentIdentity() == identity &&
                tokenStore.prefs.getString("account_key_owner", null) == identity.id &&
                keyVersion > 0
            ) {
                // Inside the lock, identity, owner and version are rechecked, and the existing
                // preference value is read again in case it changed after the earlier conflict
                // check.
                val candidate = try {
                    Base64.getDecoder().decode(encoded).takeIf { it.size == 32 }
                } catch (_: IllegalArgumentException) {
                    null
                }
                if (candidate != null) {
                    val prefKey = "account_key_v$keyVersion"
                    val current = tokenStore.prefs.getString(prefKey, null)?.let {
                        try {
                            Base64.getDecoder().decode(it).takeIf { bytes -> bytes.size == 32 }
                        } catch (_: IllegalArgumentException) {
                            null
                        }
                    }
                    // Commits only when nothing conflicts, commit() succeeds synchronously,
                    // identity and owner still match after the write, and reading the value back
                    // gives exactly the encoded key.
                    committed = (current == null || MessageDigest.isEqual(current, candidate)) &&
                        tokenStore.prefs.edit().putString(prefKey, encoded).commit() &&
                        tokenStore.currentIdentity() == identity &&
                        tokenStore.prefs.getString("account_key_owner", null) == identity.id &&
                        tokenStore.prefs.getString(prefKey, null) == encoded
                }
            }
            committed
        }
        // A store failure is reported only while the session is still current; a session switch
        // fails silently.
        if (!stored) {
            if (tokenStore.isIdentityCurrent(identity)) {
                reportFailure("store_failed")
            }
            return null
        }
        if (!tokenStore.isIdentityCurrent(identity)) return null
        // The ack echoes the trimmed lowercase envelope fingerprint, the device fingerprint and
        // the recipient revision; envelopeFingerprint is non-null here because the fingerprint
        // comparison above already required it.
        val ackResponse = api.ackAccountKeyEnvelope(
            AccountKeyEnvelopeAckRequest(
                keyVersion,
                envelope.envelopeFingerprint!!.trim().lowercase(Locale.ROOT),
                publicKeyFingerprint,
                envelope.recipientPublicKeyRevision
            )
        )
        if (!tokenStore.isIdentityCurrent(identity)) return null
        // Without a confirmed ack this returns null even though the key was stored; the stored
        // value is not removed.
        if (ackResponse.isSuccessful && ackResponse.body()?.acknowledged == true) {
            return accountKey
        }
        // A 409 is tagged ack_stale; every other unacknowledged result is tagged ack_unconfirmed.
        reportFailure(if (ackResponse.code() == 409) "ack_stale" else "ack_unconfirmed")
        return null
    }

    /**
     * Looks up keyCache under keyMutex and fetches the envelope only on a miss or after expiry.
     */
    private suspend fun loadAccountKey(identity: Account, keyVersion: Int, devicePublicKey: String): ByteArray? =
        keyMutex.withLock {
            if (!tokenStore.isIdentityCurrent(identity)) return@withLock null
            // The cache and the envelope check use the SHA-256 of the trimmed device public key.
            val fingerprint = devicePublicKey.trim().sha256Hex()
            val cache = keyCache
            val cacheMatches = cache != null && cache.identity == identity &&
                cache.keyVersion == keyVersion && cache.fingerprint == fingerprint
            // A new cache key re-arms reportFailure, so a failure for a different identity,
            // version or device key is tagged again.
            if (!cacheMatches) {
                fetchFailureReported = false
            }
            // Comparing the nanoTime difference with zero stays correct if the clock counter
            // wraps. An entry that expires 15 s after it was written gives about -5e9 after 10 s,
            // which counts as a hit.
            if (cacheMatches && cache != null && System.nanoTime() - cache.expiresAtNanos < 0L) {
                // A cached failure returns null without contacting the server until its 5-second
                // entry expires.
                val cachedKey = cache.keyBase64 ?: return@withLock null
                // A cached key is used only while the stored owner and stored key still match it,
                // so a cleared or replaced key is not revived from memory.
                val stillValid = tokenStore.prefs.getString("account_key_owner", null) == identity.id &&
                    tokenStore.getAccountKey(keyVersion) == cachedKey &&
                    tokenStore.isIdentityCurrent(identity)
                return@withLock if (stillValid) cachedKey.decodeKeyBytes() else null
            }
            val key = try {
                fetchAccountKeyEnvelope(identity, keyVersion, fingerprint)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                reportFailure("request_failed")
                null
            }
            // Nothing is cached once the session has changed. Otherwise the outcome is cached for
            // 15_000_000_000 ns (15 s) after a success or 5 s after a failure.
            if (!tokenStore.isIdentityCurrent(identity)) return@withLock null
            // Successful lookups are reused longer than failed ones.
            keyCache = AccountKeyReadiness(
                identity,
                keyVersion,
                fingerprint,
                System.nanoTime() + if (key != null) 15_000_000_000L else 5_000_000_000L,
                key?.let { Base64.getEncoder().encodeToString(it) }
            )
            if (key != null) {
                fetchFailureReported = false
            }
            key
        }

    /**
     * Tags at most one reason per reset of fetchFailureReported; errors from Sentry are swallowed
     * so reporting cannot break decryption.
     */
    private fun reportFailure(reason: String) {
        if (!fetchFailureReported) {
            fetchFailureReported = true
            try {
                Sentry.configureScope { scope -> scope.setTag("account_key_failure", reason) }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Picks a key and delegates to decryptPayloadWith. Missing ciphertext, a missing event id or a
     * non-positive version gives Invalid, while a missing session or key gives KeyNotHeld.
     */
    private suspend fun decryptPayload(
        payloadBase64: String?,
        clientEventId: String?,
        keyVersion: Int,
        contentType: String?,
        originPlatform: String?,
        originDeviceId: String?,
        context: ClipboardCryptoSession?,
        hkdfInfo: String
    ): ClipboardCipherResult {
        if (payloadBase64.isNullOrBlank() || clientEventId.isNullOrBlank() || keyVersion <= 0) {
            return ClipboardCipherResult(ClipboardContentType.Invalid, null)
        }
        if (context == null) {
            return ClipboardCipherResult(ClipboardContentType.KeyNotHeld, null)
        }
        // The session key is used only when its version matches the item; otherwise the key is
        // read from storage or fetched for the item's own version.
        val keyBytes = context.accountKey?.takeIf { context.keyVersion == keyVersion }
            ?: storedOrFetchedAccountKey(context.identity, keyVersion)
            ?: return ClipboardCipherResult(ClipboardContentType.KeyNotHeld, null)

        return decryptPayloadWith(
            payloadBase64, clientEventId, contentType, originPlatform, originDeviceId, context, hkdfInfo, keyBytes
        )
    }

    /**
     * Prefers the stored key for this version when the stored owner is this account, and falls
     * back to loadAccountKey with the device public key.
     */
    private suspend fun storedOrFetchedAccountKey(identity: Account, keyVersion: Int): ByteArray? {
        if (!tokenStore.isIdentityCurrent(identity) || keyVersion <= 0) return null
        if (tokenStore.prefs.getString("account_key_owner", null) == identity.id) {
            val stored = tokenStore.getAccountKey(keyVersion)?.decodeKeyBytes()
            if (stored != null) {
                if (tokenStore.isIdentityCurrent(identity)) return stored
                // If the session changed while the stored key was read, the bytes are wiped and
                // nothing is returned.
                stored.fill(0)
                return null
            }
        }
        if (!tokenStore.isIdentityCurrent(identity)) return null
        val devicePublicKey = try {
            deviceKeyStore.getStoredPublicKey()
        } catch (_: Exception) {
            return null
        }
        if (!tokenStore.isIdentityCurrent(identity)) return null
        return loadAccountKey(identity, keyVersion, devicePublicKey)
    }

    /**
     * Base64-decodes the payload and opens it in either the bound or the legacy format of
     * ClipboardCipher, binding the account id and client event id.
     */
    private fun decryptPayloadWith(
        payloadBase64: String,
        clientEventId: String,
        contentType: String?,
        originPlatform: String?,
        originDeviceId: String?,
        context: ClipboardCryptoSession,
        hkdfInfo: String,
        keyBytes: ByteArray
    ): ClipboardCipherResult {
        if (!tokenStore.isIdentityCurrent(context.identity)) {
            return ClipboardCipherResult(ClipboardContentType.KeyNotHeld, null)
        }
        return try {
            val input = Base64.getDecoder().decode(payloadBase64)

            // The bound format also covers content type, sender platform and sender device id, so
            // all three must be non-blank after trimming or the item is Invalid.
            if (ClipboardCipher.isBoundFormat(input)) {
                val boundContentType = contentType?.trim()?.takeIf { it.isNotEmpty() }
                val senderPlatform = originPlatform?.trim()?.takeIf { it.isNotEmpty() }
                val senderDeviceId = originDeviceId?.trim()?.takeIf { it.isNotEmpty() }
                if (boundContentType == null || senderPlatform == null || senderDeviceId == null) {
                    return ClipboardCipherResult(ClipboardContentType.Invalid, null)
                }
                ClipboardCipherResult(
                    ClipboardContentType.Opened,
                    ClipboardCipher.openBound(
                        input, keyBytes, context.accountId, clientEventId, boundContentType,
                        senderPlatform, senderDeviceId, hkdfInfo
                    )
                )
            } else {
                // The legacy format is accepted only for the main sync info, so a rich payload in
                // legacy format is rejected.
                if (hkdfInfo != "account-clipboard-sync-v1") {
                    return ClipboardCipherResult(ClipboardContentType.Invalid, null)
                }
                ClipboardCipherResult(
                    ClipboardContentType.Opened,
                    ClipboardCipher.openLegacy(input, keyBytes, context.accountId, clientEventId)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Bad Base64 or any exception from opening becomes Invalid; only cancellation
            // propagates.
            ClipboardCipherResult(ClipboardContentType.Invalid, null)
        }
    }

    /**
     * Decrypts the rich payload as text/plain under the account-clipboard-rich-v1 info and decodes
     * its UTF-8 JSON with ClipboardRichCodec; any failure gives null and the item stays plain.
     */
    private suspend fun decryptRichText(
        payloadBase64: String,
        clientEventId: String?,
        keyVersion: Int,
        originPlatform: String?,
        originDeviceId: String?,
        context: ClipboardCryptoSession?
    ): ClipboardRichContent? {
        val decrypted = decryptPayload(
            payloadBase64, clientEventId, keyVersion, "text/plain", originPlatform, originDeviceId, context,
            "account-clipboard-rich-v1"
        )
        val bytes = decrypted.plaintext ?: return null
        try {
            // Checked inside try so the plaintext bytes are wiped even when the status rules them
            // out.
            if (decrypted.status != ClipboardContentType.Opened) return null
            val json = bytes.decodeUtf8OrNull() ?: return null
            return ClipboardRichCodec.decode(json)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Decides whether an unencrypted item may be shown for this session.
     */
    private fun plaintextStatus(context: ClipboardCryptoSession?): ClipboardContentType {
        if (context == null) {
            return ClipboardContentType.KeyNotHeld
        }
        // Plain payloads are only shown while E2E has never been enabled for this account.
        if (!context.e2eEnabled && context.keyVersion <= 0 && context.accountKey == null &&
            !tokenStore.isEndToEndRequired(context.identity)
        ) {
            return ClipboardContentType.Opened
        }
        // Returning Invalid rather than KeyNotHeld treats plaintext as bad data once E2E has been
        // seen for this account.
        return ClipboardContentType.Invalid
    }

    /**
     * Drops the status and returns only the session, which is null whenever preparation was
     * blocked before a session was built.
     */
    suspend fun resolveKeyContext(): ClipboardCryptoSession? = resolveKeyState().session

    suspend fun resolveKeyState(): ClipboardCryptoPreparation {
        val identity = tokenStore.currentIdentity()
            ?: return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
        return prepareKeyState(identity)
    }

    /**
     * Runs the preparation steps in order: verify the user id, claim the key owner, publish the
     * device key, fetch the policy, pick a blocker status, record E2E and load the key. Each early
     * exit returns no session and the reason it stopped.
     */
    private suspend fun prepareKeyState(session: Account): ClipboardCryptoPreparation {
        // The identity is rebuilt with the server-confirmed id, and it is this copy that must stay
        // current from here on.
        val accountId = verifyUserId(session)
            ?: return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
        val identity = session.copy(id = accountId)
        if (!tokenStore.isIdentityCurrent(identity)) {
            return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
        }
        // Read before the claim, so an owner change can be detected afterwards.
        val previousOwner = tokenStore.prefs.getString("account_key_owner", null)
        // Runs on the IO dispatcher and its result is used as a Boolean; false ends preparation
        // with SessionUnavailable.
        val claimed = withContext(Dispatchers.IO, q_2(this, identity, null, 2) as suspend CoroutineScope.() -> Any?) as Boolean
        if (!claimed) {
            return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
        }
        // On a different owner, the published key, cached policy and cached identity are dropped
        // so nothing carries over from the previous account.
        if (previousOwner != accountId) {
            publishedDeviceKey = null
            requestGate.cachedPolicy = null
            cachedIdentity = null
        }
        val publicKey = try {
            deviceKeyStore.getStoredPublicKey()
        } catch (_: Exception) {
            return ClipboardCryptoPreparation(null, AccountKeyStatus.AccountKeyUnavailable)
        }
        if (!tokenStore.isIdentityCurrent(identity)) {
            return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
        }
        // The device key is republished whenever the stored public key or the identity differs
        // from the last recorded publish.
        if (publishedDeviceKey != publicKey || cachedIdentity != identity) {
            if (!tokenStore.isIdentityCurrent(identity)) {
                return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
            }
            val response = try {
                api.publishDeviceE2eKey(DeviceE2eKeyRequest(publicKey, true))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return ClipboardCryptoPreparation(null, AccountKeyStatus.PolicyUnknown)
            }
            if (!tokenStore.isIdentityCurrent(identity)) {
                return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
            }
            if (!response.isSuccessful) {
                val code = response.code()
                // 401 means the session is gone, codes listed by ClipboardPolicyLoader mean the
                // server does not negotiate E2E, and any other error leaves the policy unknown.
                val status = when {
                    code == 401 -> AccountKeyStatus.SessionUnavailable
                    code in ClipboardPolicyLoader.fallbackStatusCodes -> AccountKeyStatus.RelayDoesNotNegotiate
                    else -> AccountKeyStatus.PolicyUnknown
                }
                return ClipboardCryptoPreparation(null, status)
            }
            // When a custody proof is required the publish is not recorded (PritaBexApi names no
            // custody-proof call), so the next call publishes again; policy resolution still
            // proceeds.
            val published = response.body()?.custodyProofRequired != true
            if (!tokenStore.isIdentityCurrent(identity)) {
                return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
            }
            if (published) {
                publishedDeviceKey = publicKey
                cachedIdentity = identity
            }
        }

        // Fetches the policy through requestGate with the current wall-clock time, an
        // identity-current check and the policy call; any result other than Ready is treated as
        // Held and its reason returned.
        val policy = when (
            val result = ClipboardPolicyLoader.fetchPolicy(
                identity,
                requestGate,
                System.currentTimeMillis(),
                { tokenStore.isIdentityCurrent(identity) },
                { api.getClipboardE2ePolicy() }
            )
        ) {
            is Ready -> result.policy
            else -> return ClipboardCryptoPreparation(null, (result as Held).reason)
        }
        if (!tokenStore.isIdentityCurrent(identity)) {
            return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
        }
        // Whether E2E was already recorded as required for this identity.
        val latched = tokenStore.isEndToEndRequired(identity)
        // First match wins. With E2E off and key version 3, the result is PolicyUnknown; with E2E
        // off, version 0 and nothing recorded, it is ClipboardEncryptionDisabled. A fleet that is
        // not ready outranks both.
        val blocker = when {
            !policy.allDevicesSupport -> AccountKeyStatus.FleetWaitingForEnablement
            !policy.clipboardE2eEnabled && (policy.keyVersion != 0 || latched) -> AccountKeyStatus.PolicyUnknown
            !policy.clipboardE2eEnabled -> AccountKeyStatus.ClipboardEncryptionDisabled
            policy.keyVersion <= 0 -> AccountKeyStatus.PolicyUnknown
            else -> null
        }
        if (!policy.clipboardE2eEnabled) {
            // Only an account that never had E2E gets a session with version 0, no key and
            // e2eEnabled false, which is what lets plaintextStatus open plain items.
            if (policy.keyVersion == 0 && !tokenStore.isEndToEndRequired(identity)) {
                return ClipboardCryptoPreparation(ClipboardCryptoSession(identity, accountId, 0, null, false), blocker)
            }
            return ClipboardCryptoPreparation(null, blocker ?: AccountKeyStatus.PolicyUnknown)
        }
        // While some devices lack support, a keyless session is returned with E2E on: plain items
        // become Invalid, and encrypted items load their key later through decryptPayload.
        if (!policy.allDevicesSupport) {
            return ClipboardCryptoPreparation(
                ClipboardCryptoSession(identity, accountId, policy.keyVersion, null, true),
                blocker
            )
        }
        // After the checks above, the only remaining blocker is a non-positive key version.
        if (blocker != null) {
            return ClipboardCryptoPreparation(null, blocker)
        }
        // Once E2E is on, remember it so plain payloads are no longer accepted.
        val latchedNow = synchronized(tokenStore.lock) {
            // The E2E-required flag is written only if the identity is still current under the
            // same lock; commit() makes the write synchronous before the key is loaded.
            tokenStore.currentIdentity() == identity &&
                tokenStore.prefs.edit().putBoolean(tokenStore.accountKeyFlagName(identity.id), true).commit()
        }
        if (!latchedNow) {
            return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
        }
        // A null key still yields a session with AccountKeyUnavailable, so later decrypts can
        // retry through storedOrFetchedAccountKey.
        val key = loadAccountKey(identity, policy.keyVersion, publicKey)
        if (!tokenStore.isIdentityCurrent(identity)) {
            key?.fill(0)
            return ClipboardCryptoPreparation(null, AccountKeyStatus.SessionUnavailable)
        }
        return ClipboardCryptoPreparation(
            ClipboardCryptoSession(identity, accountId, policy.keyVersion, key, true),
            if (key == null) AccountKeyStatus.AccountKeyUnavailable else null
        )
    }

    /**
     * Confirms that the session's id matches the server's userId. A confirmed id is reused for 30
     * seconds: at 29,999 ms it is reused, and at 30,000 ms it is fetched again.
     */
    private suspend fun verifyUserId(identity: Account): String? {
        if (!tokenStore.isIdentityCurrent(identity)) return null
        val now = System.currentTimeMillis()
        val sameUser = identity.id == userId
        if (cachedIdentity == identity && !userId.isNullOrBlank() && sameUser && now - userIdFetchedAtMillis < 30_000L) {
            return userId
        }
        if (!tokenStore.isIdentityCurrent(identity)) return null
        val response = try {
            api.getMeQuota()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return null
        }
        if (!tokenStore.isIdentityCurrent(identity) || !response.isSuccessful) return null
        val fetchedUserId = response.body()?.userId?.trim().orEmpty()
        // A blank server id, or one different from the session id, rejects the session.
        if (fetchedUserId.isBlank() || identity.id != fetchedUserId) return null
        // A changed user id invalidates the published key and the cached policy before the new id
        // is recorded.
        if (userId != fetchedUserId) {
            publishedDeviceKey = null
            requestGate.cachedPolicy = null
        }
        userId = fetchedUserId
        userIdFetchedAtMillis = now
        cachedIdentity = identity.copy(id = fetchedUserId)
        return fetchedUserId
    }

    /**
     * Derives an ECDH secret from the device EC private key and the envelope's ephemeral public
     * key. HKDF turns it into the wrapping key, which then opens the wrapped account key with
     * AES-GCM. Size and tag failures throw, and fetchAccountKeyEnvelope reports them as
     * unwrap_failed.
     */
    private fun unwrapEnvelopeKey(
        identity: Account,
        keyVersion: Int,
        envelope: AccountKeyEnvelopeResponse
    ): ByteArray {
        val ephemeralPublicKey = envelope.ephemeralPublicKey
        val ciphertext = envelope.ciphertext
        val nonce = envelope.nonce
        val devicePrivate = deviceKeyStore.getOrCreateKeyPair().second
        val accountId = identity.id

        val wrappedKey = Base64.getDecoder().decode(ciphertext)
        val envelopeNonce = Base64.getDecoder().decode(nonce)
        // 48 bytes is a 32-byte key plus the 16-byte tag that the 128-bit GCM tag length below
        // implies.
        require(wrappedKey.size == 48) { "FolderKeyEnvelope: expected 48-byte blob, got ${wrappedKey.size}" }
        require(envelopeNonce.size == 12) { "FolderKeyEnvelope: expected 12-byte nonce, got ${envelopeNonce.size}" }

        val keyFactory = KeyFactory.getInstance("EC")
        // The device private key is stored as Base64 PKCS#8, and the ephemeral key arrives as
        // Base64 X.509.
        val privateKey = keyFactory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(devicePrivate)))
        val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(ephemeralPublicKey)))
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(publicKey, true)
        val shared = agreement.generateSecret()

        // The HKDF info is a fixed label followed by the version as four big-endian bytes; version
        // 2 appends 00 00 00 02.
        val versionBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(keyVersion).array()
        val info = "pritabex-account-e2e-v1".toByteArray(Charsets.UTF_8) + versionBytes
        // The account id serves as the HKDF salt, so the same shared secret yields different
        // wrapping keys for different accounts.
        val wrappingKey = ApprovalCrypto.hkdf(shared, accountId.toByteArray(Charsets.UTF_8), info)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(wrappingKey, "AES"),
            GCMParameterSpec(128, envelopeNonce)
        )
        // The AAD binds account, version, ephemeral key and this device's id, so an envelope
        // replayed under any other values fails the GCM tag check.
        cipher.updateAAD(accountKeyEnvelopeAad(identity, keyVersion, ephemeralPublicKey))
        val accountKey = cipher.doFinal(wrappedKey)
        require(accountKey.size == 32) { "FolderKeyEnvelope: expected 32-byte key, got ${accountKey.size}" }
        return accountKey
    }
}

/**
 * Associated data for the account key envelope: account id, big-endian key version,
 * ephemeral public key and device id, separated by 0x1F.
 */
private fun accountKeyEnvelopeAad(
    identity: Account,
    keyVersion: Int,
    ephemeralPublicKey: String
): ByteArray {
    // The buffer is sized exactly: a 4-byte id, a 10-character ephemeral key and a 5-byte device
    // id need 4+1+4+1+10+1+5 = 26 bytes.
    val accountBytes = identity.id.toByteArray(Charsets.UTF_8)
    val versionBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(keyVersion).array()
    val ephemeralBytes = ephemeralPublicKey.toByteArray(Charsets.UTF_8)
    val deviceBytes = identity.device.toByteArray(Charsets.UTF_8)
    val buffer = ByteBuffer.allocate(
        accountBytes.size + 1 + versionBytes.size + 1 + ephemeralBytes.size + 1 + deviceBytes.size
    )
    buffer.put(accountBytes)
    buffer.put(0x1F.toByte())
    buffer.put(versionBytes)
    buffer.put(0x1F.toByte())
    buffer.put(ephemeralBytes)
    buffer.put(0x1F.toByte())
    buffer.put(deviceBytes)
    // array() returns the whole backing array, which is filled exactly because the allocation
    // matched the summed lengths.
    return buffer.array()
}
