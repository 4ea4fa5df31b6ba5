/*
 * Runs the device side of manual end-to-end encrypted transfers for one signed-in account.
 * openScope checks the session, the relay and the account key set, and yields an
 * AccountDeviceScope whose directory under the no-backup files holds this account and device's
 * state. loadState then publishes the device key, registers with the relay and caches the returned
 * state for up to a minute. Incoming envelopes pass recipient, root, epoch and signature checks
 * before their content key is unwrapped and their manifest is decrypted, and processTransferOnIo
 * and saveResponseOnIo check relay rows and downloads against that local state. Local JSON files
 * are replaced atomically under withFileLock, and verifySession runs between steps so that a
 * cancelled caller or a change of identity or relay stops the work.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.system.Os
import android.system.OsConstants
import app.auth.Account
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ManualTransferE2ePreflight
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.clipboard.ManualTransferE2eReceipt
import com.pritabex.app.data.clipboard.ManualTransferE2eRegistration
import com.pritabex.app.data.clipboard.ManualTransferE2eState
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import com.pritabex.app.data.clipboard.ManualTransferLifetimeReply
import com.pritabex.app.data.clipboard.ManualTransferRoot
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.DeviceE2eKeyRequest
import com.pritabex.app.data.model.ManualOwnBatchAdmittedBinding
import com.pritabex.app.data.model.ManualTransferDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import mapping.toPublicKeySet
import okhttp3.ResponseBody
import protocol.ManualTransferProtocol
import registration.ManualTransferRegistrations
import retrofit2.Response
import app.trust.ApprovalCrypto
import app.trust.ContactClipboardKeyStore
import app.trust.ClipboardStatus
import app.trust.LoadState
import app.trust.ContactTrustRepository
import app.trust.ContactTrustScope
import app.trust.CustodyState
import app.trust.ApiError
import app.trust.ManualTransferCrypto
import app.trust.TrustLevel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.channels.OverlappingFileLockException
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Arrays
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest

/**
 * Account-scoped manual E2E transfer support: key and session checks against the relay,
 * device registration, and the private local state files kept under the no-backup directory.
 */
class ManualTransferE2eRepository(
  val api: PritaBexApi,
  val tokens: EncryptedSessionStore,
  val devices: DeviceKeyStore,
  val security: ContactClipboardKeyRepository,
  val custody: ContactClipboardKeyStore,
  val trust: ContactTrustRepository,
  val context: Context
) {
  data class Epoch(val value: Long)

  /**
   * Shape of an outbox item's state.json. processTransferOnIo and cleanupExpiredFiles read it to
   * recover the envelope and the plaintext manifest of a sent transfer.
   */
  data class Prepared(
    val binding: String,
    val envelope: ManualTransferKeyEnvelope,
    val logical: ManualTransferEncryptedManifest,
  )

  /**
   * Record with an operation id and an admission digest. processTransferOnIo reads it from the
   * sent directory and compares digest with the envelope's admission digest. cleanupExpiredFiles
   * writes it as retired.json.
   */
  data class Sent(
    val operation: String,
    val digest: String,
  )

  /**
   * Inbox record stored per operation id. When storeReceivedEnvelope creates it, accepted holds
   * that call's deliverNow flag and receipt stays null.
   */
  data class Received(
    val id: String,
    val envelope: ManualTransferKeyEnvelope,
    val logical: ManualTransferEncryptedManifest,
    val accepted: Boolean,
    val receipt: ManualTransferE2eReceipt? = null,
  )

  /**
   * Replay marker in the replays directory, keyed by admission digest. identity is the operation
   * id that first used the admission, and expiresAt is the envelope's expiry in seconds.
   */
  data class Replay(
    val identity: String,
    val expiresAt: Long,
  )

  /**
   * HTML escaping is off, so characters such as < and = stay literal both in stored JSON and in
   * encoded headers.
   */
  val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
  /**
   * Holds one in-process mutex per lock-file path; each is created on first use and is never
   * removed. withFileLock takes it before the file lock, so coroutines in this process queue
   * rather than meet an overlapping-lock error.
   */
  val fileLocks = ConcurrentHashMap<String, Mutex>()
  val stateMutex = Mutex()
  /**
   * Relay state per scope directory path, stored with its fetch time in seconds. The map is read
   * and written only inside stateMutex, because LinkedHashMap is not thread-safe.
   */
  val stateCache = LinkedHashMap<String, CachedE2eState>()
  /**
   * Holds the account whose state last loaded with custody proven. Any failed loadState, a clear
   * of that session or a reset sets it back to null.
   */
  val activeSessionFlow = MutableStateFlow<Account?>(null)
  val activeSession: StateFlow<Account?> = activeSessionFlow

  /**
   * Preparation of one outbox item runs under the lock keyed by its file record id, so two
   * preparations of the same item never overlap, whether they come from this process or another.
   */
  suspend fun prepareOutboxItem(
      scope: AccountDeviceScope,
      keySet: ContactClipboardPublicKeySet,
      batch: ManualBatch,
      item: OutboxItem
  ): Any? = withFileLock(scope, "prepare:" + item.fileRecordId) {
    OutboxPreparationLambda(this, scope, item, batch, keySet)()
  }

  /** Runs the relay preflight for [userId] and returns the recipient's verified public key set. */
  suspend fun resolveRecipientKeySet(scope: AccountDeviceScope, userId: String): ContactClipboardPublicKeySet {
    // A sender may not target its own account, so a user id equal to the session's is rejected
    // before any relay call.
    ManualTransferCrypto.ensure(
        "manual_e2e_wrong_recipient",
        ManualTransferProtocol.matchesUserId(userId, userId) && userId != scope.session.id)
    // The preflight body goes through the strict parser with lifetime profiles disallowed, so a
    // selectedLifetimeProfile field in it fails.
    val preflight = parseValidatedBody(
        api.manualE2ePreflight("", userId), scope, ManualTransferE2ePreflight::class.java, "preflight", false, false)
    val local = localKeySet(scope)
    // The relay must answer for the same relay origin and user id, with protocol version 1 and no
    // device entry.
    ManualTransferCrypto.ensure(
        "manual_e2e_wrong_recipient",
        preflight.protocolVersion == 1 && preflight.relay == scope.relay &&
            ManualTransferProtocol.matchesUserId(userId, preflight.recipientUserId) && preflight.device == null)
    // The root the relay reports for this sender must match the local committed key set; otherwise
    // the send stops before any recipient data is used.
    verifyRoot(scope, preflight.sender, local.publicKeySet)
    // The recipient key set is fetched separately. It must name the same relay and participant as
    // the preflight before its root is checked against it.
    val recipientKeySet =
        requireBody(api.getContactClipboardContactKeySet(preflight.recipient.participantId), scope).toPublicKeySet()
    ManualTransferCrypto.ensure(
        "manual_e2e_wrong_recipient",
        recipientKeySet.relayDomain == scope.relay &&
            recipientKeySet.participantId == preflight.recipient.participantId)
    verifyRoot(scope, preflight.recipient, recipientKeySet)
    // A missing account section fails with the upgrade-required code rather than the
    // wrong-recipient one.
    val account = preflight.account ?: throw ApiError("manual_e2e_recipient_upgrade_required")
    account.verify(recipientKeySet, now())
    // The account record's epoch must equal the root's epoch, which ties the verified account to
    // the same key generation.
    ManualTransferCrypto.ensure("manual_e2e_key_changed", account.epoch == preflight.recipient.epoch)
    verifySession(scope)
    return recipientKeySet
  }

  suspend fun refreshState(scope: AccountDeviceScope, skipCustodyCheck: Boolean) {
    // Custody is consulted only while the remote key is missing or approval is pending. If the
    // committed local key set is missing as well, the call returns without contacting the relay.
    if (!skipCustodyCheck && (scope.remoteKeyMissing || scope.approvalPending)) {
      val loaded = custody.loadCommittedKeySet(scope.relay, scope.participantId)
      verifySession(scope)
      if (loaded.status == CustodyState.Missing) {
        return
      }
    }
    // This load goes through the 60-second cache like any other load.
    loadState(scope, false)
  }

  /**
   * Streams the file through SHA-256 in 64 KiB chunks and returns the digest as hex. verifySession
   * runs before each read, so hashing a large file stops as soon as the session changes or the
   * caller is cancelled.
   */
  fun hashFile(file: File, scope: AccountDeviceScope): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { stream ->
      val buffer = ByteArray(65536)
      try {
        while (true) {
          verifySession(scope)
          val read = stream.read(buffer)
          if (read < 0) {
            break
          }
          digest.update(buffer, 0, read)
        }
      } finally {
        // The buffer held file content, so it is zeroed even when a read or the session check
        // throws.
        buffer.fill(0)
      }
    }
    return ManualTransferCrypto.hex(digest.digest())
  }

  /**
   * The JSON form is capped at 6144 bytes before encoding. Base64 grows it by a third, so the
   * header is at most 8192 characters.
   */
  fun encodeHeader(value: Any?): String {
    val bytes = gson.toJson(value).toByteArray(Charsets.UTF_8)
    ManualTransferCrypto.ensure("manual_e2e_header_too_large", bytes.size <= 6144)
    return Base64.getEncoder().encodeToString(bytes)
  }

  /**
   * Builds the receipt with an empty signature and signs its signing bytes for this relay and
   * audience with the local key set. It then returns a copy that carries the Base64 signature.
   */
  fun signReceipt(scope: AccountDeviceScope, received: Received, audience: String): ManualTransferE2eReceipt {
    val context = received.envelope.admission.context
    val receipt = ManualTransferE2eReceipt(
        received.id,
        received.envelope.admission.digest(),
        scope.deviceId,
        scope.participantId,
        context.receiverKeyHash,
        context.receiverEpoch,
        "")
    return receipt.copy(
        signature = ManualTransferCrypto.base64(
            localKeySet(scope).sign(receipt.signingBytes(scope.relay, audience))))
  }

  /** Verifies an incoming envelope, decrypts its manifest and stores it under the inbox lock. */
  suspend fun receiveEnvelope(
      scope: AccountDeviceScope,
      operationId: String,
      envelope: ManualTransferKeyEnvelope,
      deliverNow: Boolean
  ): Any? {
    // The operation id is validated first because it later names the inbox lock and the inbox
    // file.
    ManualTransferCrypto.validateId(operationId)
    // loadState also refreshes the registration and the epoch record, so the receiver root
    // compared below is at most a minute old.
    val state = loadState(scope, false)
    val local = localKeySet(scope)
    val participantId = scope.participantId
    val admission = envelope.admission
    val context = admission.context
    envelope.validateManifest()
    // The envelope must be for this relay and account, unexpired, and created no more than 300
    // seconds ahead of the local clock. It must also be account-wide (empty receiverDevice) or
    // addressed to this device. Example: with now at 1000, a createdAt of 1300 passes and 1301
    // fails.
    ManualTransferCrypto.ensure(
        "manual_e2e_wrong_recipient",
        context.relay == scope.relay && context.receiverAccount == participantId &&
            context.expiresAt > now() && context.createdAt <= now() + 300 &&
            (context.receiverDevice.isEmpty() || context.receiverDevice == scope.deviceId))
    // An envelope from our own account is checked against the local public keys. Any other sender
    // must have a current trust record.
    val senderKeySet = if (context.senderAccount == participantId) {
      local.publicKeySet
    } else {
      loadTrustedContactKeySet(scope, context.senderAccount)
    }
    admission.verify(senderKeySet)
    // For our own account the root from loadState is reused; a contact's root is fetched from the
    // relay.
    val senderRoot = if (context.senderAccount == scope.participantId) {
      state.root
    } else {
      requireBody(api.manualE2eRoot(context.senderAccount), scope)
    }
    verifyRoot(scope, senderRoot, senderKeySet)
    // The sender root's epoch is recorded under its own lock before the equality checks below.
    recordEpoch(scope, senderRoot)
    // Both sides must still be at the generation the envelope was made for. That covers the sender
    // epoch and the receiver key hash, id and epoch, plus the device key revision for a
    // device-addressed envelope.
    ManualTransferCrypto.ensure(
        "manual_e2e_key_changed",
        senderRoot.epoch == context.senderEpoch &&
            state.root.keySetHash == context.receiverKeyHash &&
            state.root.keySetId == context.receiverKeyId &&
            state.root.epoch == context.receiverEpoch &&
            (context.receiverDevice.isEmpty() || state.deviceKeyRevision == context.receiverKeyRevision))
    // The unwrapped content key lives only for the manifest decryption and is zeroed even when
    // decryption fails.
    val key = unwrapManualTransferKey(scope, envelope, local)
    val manifest = try {
      ManualTransferCrypto.decryptManifest(envelope, key)
    } finally {
      key.fill(0)
    }
    // Storage runs under the per-operation inbox lock, so concurrent deliveries of the same
    // operation store a single record.
    return withFileLock(scope, "inbox:" + operationId) {
      storeReceivedEnvelope(scope, context, operationId, admission, envelope, manifest, deliverNow)
    }
  }

  /**
   * Records an admission digest as seen for [operationId] until the envelope expires; the same
   * admission under another operation id is a replay.
   */
  private fun recordReplay(scope: AccountDeviceScope, context: ManualTransferContext, operationId: String, digest: String) {
    // The replay file is keyed by the admission digest, not by the operation id. The first
    // writer's operation id and expiry stay fixed until cleanupExpiredFiles removes the file 31
    // days after it was last written.
    val file = stateFile(scope, "replays", digest)
    if (file.isFile) {
      // A repeated digest is accepted only for the operation that first recorded it. A repeat
      // delivery therefore passes, and the same admission under a new operation id fails.
      ManualTransferCrypto.ensure(
          "manual_e2e_transfer_metadata_changed", readJsonFile(file, Replay::class.java).identity == operationId)
    } else {
      writeJsonAtomically(file, Replay(operationId, context.expiresAt))
    }
  }

  /**
   * Stores a verified own-device envelope in the inbox under [operationId]. A second delivery of
   * the same envelope returns the stored record; a different envelope under the same id fails.
   */
  private fun storeReceivedEnvelope(
      scope: AccountDeviceScope,
      context: ManualTransferContext,
      operationId: String,
      admission: ManualTransferAdmission,
      envelope: ManualTransferKeyEnvelope,
      manifest: ManualTransferEncryptedManifest,
      deliverNow: Boolean
  ): Received {
    // This runs inside the inbox lock that receiveEnvelope takes.
    verifySession(scope)
    val digest = admission.digest()
    // The replay check comes first, so an admission already recorded for a different operation
    // fails before the inbox file is read.
    recordReplay(scope, context, operationId, digest)
    val file = stateFile(scope, "inbox", operationId)
    // Only admission digests are compared. The stored record's manifest and accepted flag come
    // back as first written, even when this call's deliverNow differs.
    if (file.isFile) {
      val stored = readJsonFile(file, Received::class.java)
      ManualTransferCrypto.ensure("manual_e2e_transfer_metadata_changed", stored.envelope.admission.digest() == digest)
      return stored
    }
    // New records are written atomically, so a crash leaves either no file or the whole record.
    return Received(operationId, envelope, manifest, deliverNow).also { writeJsonAtomically(file, it) }
  }

  /** Records a verified contact envelope's admission for [operationId] against replays. */
  private fun storeContactEnvelope(
      scope: AccountDeviceScope,
      context: ManualTransferContext,
      operationId: String,
      admission: ManualTransferAdmission
  ) {
    // Only the replay marker is written; this path leaves no inbox record for a contact envelope.
    verifySession(scope)
    recordReplay(scope, context, operationId, admission.digest())
  }

  /** Verifies an envelope sent by a contact against the contact's trusted keys. */
  suspend fun receiveContactEnvelope(
      scope: AccountDeviceScope,
      operationId: String,
      envelope: ManualTransferKeyEnvelope,
      senderUserId: String
  ): ContactInboxResult {
    val state = loadState(scope, false)
    val local = localKeySet(scope)
    val participantId = scope.participantId
    val admission = envelope.admission
    val context = admission.context
    ManualTransferCrypto.validateId(operationId)
    envelope.validateManifest()
    // Unlike receiveEnvelope, this requires the envelope to be account-wide and to come from an
    // account other than this one.
    ManualTransferCrypto.ensure(
        "manual_e2e_wrong_recipient",
        context.relay == scope.relay && context.receiverAccount == participantId &&
            context.receiverDevice.isEmpty() && context.senderAccount != participantId &&
            context.expiresAt > now() && context.createdAt <= now() + 300)
    ManualTransferCrypto.ensure(
        "manual_e2e_wrong_recipient", ManualTransferProtocol.matchesUserId(senderUserId, senderUserId))
    // The preflight runs for the sender's user id, and its recipient entry must be the sender
    // account named in the envelope. That ties the user id to the participant id.
    val preflight = parseValidatedBody(
        api.manualE2ePreflight("", senderUserId), scope, ManualTransferE2ePreflight::class.java, "preflight",
        false, false)
    ManualTransferCrypto.ensure(
        "manual_e2e_wrong_recipient",
        preflight.protocolVersion == 1 && preflight.relay == scope.relay &&
            ManualTransferProtocol.matchesUserId(senderUserId, preflight.recipientUserId) &&
            preflight.recipient.participantId == context.senderAccount && preflight.device == null)
    // preflight.sender is checked against the local key set, as in resolveRecipientKeySet.
    verifyRoot(scope, preflight.sender, local.publicKeySet)
    // The trust decision fetches the contact's current key set and compares it with any pinned
    // record. Only first use, Tofu and Verified modes may continue.
    val decision = resolveContactTrust(scope, context.senderAccount)
    val mode = decision.trustMode
    ManualTransferCrypto.ensure(
        "manual_e2e_contact_security_review_required",
        mode == ContactTrustMode.FirstUse || mode == ContactTrustMode.Tofu || mode == ContactTrustMode.Verified)
    // The decision's publicKeySet is the key set that every later root, account and signature
    // check uses.
    val senderKeySet = decision.publicKeySet
        ?: throw ApiError("manual_e2e_contact_security_review_required")
    verifyRoot(scope, preflight.recipient, senderKeySet)
    val account = preflight.account ?: throw ApiError("manual_e2e_recipient_upgrade_required")
    account.verify(senderKeySet, now())
    ManualTransferCrypto.ensure("manual_e2e_key_changed", account.epoch == preflight.recipient.epoch)
    // The sender root is fetched again and checked on its own, separately from the preflight's
    // root for the same account.
    val senderRoot = requireBody(api.manualE2eRoot(context.senderAccount), scope)
    verifyRoot(scope, senderRoot, senderKeySet)
    // Besides the checks done for own-account envelopes, the envelope must name the hash of this
    // account's receive public key.
    ManualTransferCrypto.ensure(
        "manual_e2e_key_changed",
        senderRoot.epoch == context.senderEpoch &&
            state.root.keySetHash == context.receiverKeyHash &&
            state.root.keySetId == context.receiverKeyId &&
            state.root.epoch == context.receiverEpoch &&
            context.receiverPublicHash == hashBytes(local.publicKeySet.receivePublicKey))
    // The admission signature is verified only after every root and epoch check has passed, just
    // before the key is unwrapped.
    admission.verify(senderKeySet)
    val key = unwrapManualTransferKey(scope, envelope, local)
    val manifest = try {
      ManualTransferCrypto.decryptManifest(envelope, key)
    } finally {
      key.fill(0)
    }
    // A contact seen for the first time is pinned (Tofu) with this key set, so a later change is caught.
    decision.firstUseKeySet?.let { ManualTransferCrypto.ensure("manual_e2e_contact_security_review_required",
        trust.registerTrust(decision.scope, it).state in setOf(app.trust.TrustState.Created, app.trust.TrustState.Unchanged)) }
    // Pinning happens before the replay record is written, so a failed pin leaves no replay marker
    // for this operation.
    withFileLock(scope, "inbox:" + operationId) {
      storeContactEnvelope(scope, context, operationId, admission)
    }
    // A final session check stops a result from being returned after the session changed during
    // the lock wait.
    verifySession(scope)
    return ContactInboxResult(decision, manifest)
  }

  /**
   * Files must be 1 to 65536 bytes long. An empty or oversized file fails as unavailable before it
   * is read, and a JSON null fails as invalid.
   */
  fun <T> readJsonFile(file: File, type: Class<T>): T {
    ManualTransferCrypto.ensure(
        "manual_e2e_local_state_unavailable", file.isFile && file.length() in 1L..65536L)
    val text = file.readText(Charsets.UTF_8)
    return gson.fromJson(text, type) ?: throw ApiError("manual_e2e_local_state_invalid")
  }

  /**
   * The session is checked before the response is looked at, so a reply that arrives after a
   * session change is discarded. A failed response has its error body closed and its HTTP code
   * mapped to an error code.
   */
  fun <T> requireBody(response: Response<T>, scope: AccountDeviceScope): T {
    verifySession(scope)
    if (!response.isSuccessful) {
      response.errorBody()?.close()
      throw ApiError(ManualTransferProtocol.errorCodeFor(response.code()))
    }
    // A successful response with no body fails as control_invalid.
    return response.body() ?: throw ApiError("manual_e2e_control_invalid")
  }

  /** [openScope] under the name the contact-offer receive (ManualTransferSyncCoroutine case 3) calls. */
  suspend fun establishSession(allowPendingApproval: Boolean): AccountDeviceScope = openScope(allowPendingApproval)

  /** Confirms the signed-in account against the relay and opens its local state scope. */
  suspend fun openScope(allowPendingApproval: Boolean): AccountDeviceScope {
    // A signed-in identity is required. The relay is the canonical origin of the stored server
    // URL, or of an empty string when none is stored.
    val session = tokens.currentIdentity() ?: throw ApiError("manual_e2e_sign_in_required")
    val relay = ApprovalCrypto.canonicalOrigin(tokens.serverUrl ?: "")
    val quotaResponse = api.getMeQuota()
    // Each requireIdentity after a network call stops the scope if the identity changed while the
    // request was in flight.
    tokens.requireIdentity(session)
    val quotaCode = quotaResponse.code()
    // 5xx, 408 and 429 fail as control_unavailable; any other unsuccessful code fails as
    // account_identity_unavailable. Example: 503 gives the first error and 401 the second.
    ManualTransferCrypto.ensure(
        "manual_e2e_control_unavailable", !(quotaCode >= 500 || quotaCode == 408 || quotaCode == 429))
    ManualTransferCrypto.ensure("manual_e2e_account_identity_unavailable", quotaResponse.isSuccessful)
    val quota = quotaResponse.body() ?: throw ApiError("manual_e2e_account_identity_unavailable")
    // The quota's user id must match the session's id, which binds the relay account to the stored
    // identity.
    ManualTransferCrypto.ensure("manual_e2e_account_identity_invalid", quota.userId == session.id)
    var response = api.getContactClipboardOwnKeySet()
    tokens.requireIdentity(session)
    val initialBody = response.body()
    // A rekey is needed when a successful body says so, or when a 409 carries a short error body
    // that the protocol reads as rekey-required. request(1025L) buffers at most one byte past the
    // 1024-byte limit, so a longer body counts as false without being read in full. A read error
    // also counts as false.
    val rekeyRequired = initialBody?.state == "rekey_required" ||
        (response.code() == 409 && (response.errorBody()?.use { body ->
          runCatching {
            val source = body.source()
            source.request(1025L)
            if (source.buffer.size > 1024L) false
            else ManualTransferProtocol.isRekeyRequiredBody(source.buffer.readUtf8())
          }.getOrDefault(false)
        } ?: false))
    if (rekeyRequired) {
      // After a 409 the key set is fetched again with the flag set to true. After a successful
      // rekey-required body, no second call is made.
      val rekeyResponse = if (response.isSuccessful) {
        null
      } else {
        api.getContactClipboardOwnKeySet(true).also { tokens.requireIdentity(session) }
      }
      // The body comes from the first response when it has one, and from the second fetch
      // otherwise.
      val keySetBody = response.body() ?: rekeyResponse?.body()
      val participantId =
          ManualTransferProtocol.participantIdFor(session.id, quota, keySetBody?.participantId)
      val loaded = custody.loadCommittedKeySet(relay, participantId)
      val localKeys = loaded.keySet
      val remoteKeySet = keySetBody?.let { runCatching { it.toPublicKeySet() }.getOrNull() }
      val state = loaded.status
      // Repair is tried only when custody holds a prepared repair, or a ready key set whose hash
      // equals the relay's. In any other case response stays the rekey-required reply.
      if (state == CustodyState.RepairPrepared ||
          (state == CustodyState.Ready && localKeys != null && remoteKeySet != null &&
              Arrays.equals(remoteKeySet.hash(), localKeys.publicKeySet.hash()))) {
        // The key set is fetched again only after repair succeeds.
        if (security.confirmRepair(true) is ServiceSuccess<*>) {
          tokens.requireIdentity(session)
          response = api.getContactClipboardOwnKeySet()
          tokens.requireIdentity(session)
        }
      }
    }
    // These values come from the own key-set response, which may have been refreshed.
    // approvalPending is var because missing local custody can still set it below.
    val remoteKeyMissing: Boolean
    var approvalPending: Boolean
    val keySet: ContactClipboardPublicKeySet?
    if (response.isSuccessful) {
      val body = response.body() ?: throw ApiError("manual_e2e_account_identity_unavailable")
      // A key set that is not yet current is tolerated only when the caller allows pending
      // approval, and it then yields no key set.
      if (body.state != "current" && allowPendingApproval) {
        remoteKeyMissing = false
        approvalPending = true
        keySet = null
      } else {
        ManualTransferCrypto.ensure("manual_e2e_account_key_approval_required", body.state == "current")
        keySet = body.toPublicKeySet()
        ManualTransferCrypto.ensure("manual_e2e_wrong_relay", keySet.relayDomain == relay)
        approvalPending = false
        remoteKeyMissing = false
      }
    } else if (response.code() == 404) {
      // A 404 counts as a missing remote key only when its short error body says so. Otherwise the
      // scope gets neither a key set nor the missing flag.
      remoteKeyMissing = response.errorBody()?.use { body ->
        runCatching {
          val source = body.source()
          source.request(1025L)
          if (source.buffer.size > 1024L) false
          else ManualTransferProtocol.isKeySetMissingBody(source.buffer.readUtf8())
        }.getOrDefault(false)
      } ?: false
      approvalPending = false
      keySet = null
    } else {
      // Only a 409 with pending approval allowed carries on. Other codes fail, with transient ones
      // (5xx, 408, 429) reported as control_unavailable.
      if (response.code() != 409 || !allowPendingApproval) {
        val code = response.code()
        if (code < 500 && code != 408 && code != 429) {
          throw ApiError("manual_e2e_account_identity_unavailable")
        }
        throw ApiError("manual_e2e_control_unavailable")
      }
      // That 409 must be the rekey-required one detected above.
      ManualTransferCrypto.ensure("manual_e2e_account_identity_unavailable", rekeyRequired)
      remoteKeyMissing = false
      keySet = null
      approvalPending = true
    }
    // This is computed from the final key set, which can differ from the participant id used for
    // the custody lookup in the rekey branch.
    val participantId = ManualTransferProtocol.participantIdFor(session.id, quota, keySet?.participantId)
    // The directory name is a labelled hash of relay, participant and device, so each combination
    // gets its own state directory.
    val scopeHash = hashBytes(
        ManualTransferCrypto.labeledHash(
            "local-scope",
            relay.toByteArray(Charsets.UTF_8),
            participantId.toByteArray(Charsets.UTF_8),
            session.device.toByteArray(Charsets.UTF_8)))
    // A current relay key set with no committed local custody still counts as pending approval
    // when the caller allows it.
    if (keySet != null && allowPendingApproval &&
        custody.loadCommittedKeySet(relay, participantId).status == CustodyState.Missing) {
      approvalPending = true
    }
    // The scope captures the caller's Job, so verifySession fails once that job is cancelled.
    val scope = AccountDeviceScope(
        session,
        relay,
        participantId,
        session.device,
        File(context.noBackupFilesDir, "manual-transfers-v1/" + scopeHash),
        coroutineContext[Job],
        remoteKeyMissing,
        approvalPending)
    verifySession(scope)
    // When a key set is current and approval is not pending, local custody must hold exactly the
    // relay's key set.
    if (keySet != null && !approvalPending) {
      ManualTransferCrypto.ensure(
          "manual_e2e_account_key_approval_required",
          Arrays.equals(localKeySet(scope).publicKeySet.hash(), keySet.hash()))
    }
    return scope
  }

  /**
   * now is in seconds while lastModified is in milliseconds, hence the 1000 * now comparisons
   * below.
   */
  fun cleanupExpiredFiles(scope: AccountDeviceScope, now: Long) {
    val root = scope.directory
    for (file in File(root, "outbox").listFiles() ?: emptyArray()) {
      // Abandoned preparations older than one day.
      if (file.name.contains(".preparing-") && 1000 * now - file.lastModified() > 86400000L) {
        file.deleteRecursively()
      } else {
        // runCatching skips entries whose state.json is absent or unreadable, including retired
        // entries whose state.json has already been deleted.
        runCatching {
          val prepared = readJsonFile(File(file, "state.json"), Prepared::class.java)
          // The encrypted payload is removed 300 seconds after the envelope expires, while the
          // state stays for matching relay rows. Example: with expiresAt at 10000, the payload is
          // kept until now passes 10300.
          if (prepared.envelope.admission.context.expiresAt + 300 < now) {
            File(file, "payload.tbm1").delete()
          }
          // Retire the state 30 days after expiry.
          if (prepared.envelope.admission.context.expiresAt + 2592000 < now) {
            // The retired record keeps only the operation id and the admission digest.
            writeJsonAtomically(
                File(file, "retired.json"),
                Sent(
                    prepared.envelope.admission.context.operationId,
                    prepared.envelope.admission.digest()))
            File(file, "state.json").delete()
          }
        }
      }
    }
    // These directories hold single files named by hash. Each file is removed 31 days after it was
    // last written, whatever its content.
    for (dir in listOf("inbox", "replays", "sent")) {
      for (file in File(root, dir).listFiles() ?: emptyArray()) {
        // Older than 31 days.
        if (1000 * now - file.lastModified() > 2678400000L) {
          file.delete()
        }
      }
    }
  }

  /**
   * Reads this account's trust record for the contact. The record must load and be current, and
   * its key set must pass validate before it is returned.
   */
  suspend fun loadTrustedContactKeySet(scope: AccountDeviceScope, participantId: String): ContactClipboardPublicKeySet {
    val result = trust.loadTrust(ContactTrustScope(scope.relay, scope.participantId, participantId))
    verifySession(scope)
    val record = result.record
    ManualTransferCrypto.ensure(
        "manual_e2e_contact_security_review_required",
        result.status == LoadState.Ready && record?.status == ClipboardStatus.Current)
    // The ensure above guarantees that record is non-null here.
    val keySet = record!!.currentKeySet
    keySet.validate()
    return keySet
  }

  fun unwrapManualTransferKey(
      scope: AccountDeviceScope,
      envelope: ManualTransferKeyEnvelope,
      keySet: ContactClipboardLocalKeySet
  ): ByteArray {
    verifySession(scope)
    // Account-wide envelopes are opened with the account receive key, and device-addressed ones
    // with this device's key pair.
    if (envelope.admission.context.receiverDevice.isEmpty()) {
      return ManualTransferCrypto.unwrapEnvelopeKey(
          envelope, keySet.receivePrivateKey(), keySet.publicKeySet.receivePublicKey)
    }
    // The pair's second element is decoded as a PKCS#8 private key and its first as an SPKI public
    // key. The decoded private bytes are zeroed once unwrapping returns or throws.
    val privateKeyBytes = Base64.getDecoder().decode(devices.getOrCreateKeyPair().second)
    try {
      val privateKey = ApprovalCrypto.privateKeyFromPkcs8(privateKeyBytes)
      val publicKey = ApprovalCrypto.publicKeyFromSpki(Base64.getDecoder().decode(devices.getOrCreateKeyPair().first))
      return ManualTransferCrypto.unwrapEnvelopeKey(
          envelope, privateKey, ContactClipboardPublicKeySet.rawPublicKey(publicKey))
    } finally {
      privateKeyBytes.fill(0)
    }
  }

  /** Writes [value] as JSON to a private temp file, then atomically moves it over [file]. */
  fun writeJsonAtomically(file: File, value: Any?) {
    // Creates the parent directory with mode 0700 when needed.
    ensurePrivateDirectory(file.parentFile!!)
    // A random temp name in the same directory keeps concurrent writers apart and keeps the move
    // within one file system.
    val temp = File(file.parentFile, "." + file.name + "." + UUID.randomUUID() + ".tmp")
    try {
      FileOutputStream(temp).use { stream ->
        Os.chmod(temp.path, 384) // 0600
        stream.write(gson.toJson(value).toByteArray(Charsets.UTF_8))
        // The data reaches storage before the rename, so after a crash the target never names a
        // partly written file.
        stream.fd.sync()
      }
      // The rename replaces any old file in one step, so readers see either the old JSON or the
      // new, never a mix.
      Files.move(
          temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
      // Syncing the directory makes the rename itself durable.
      val directory = Os.open(file.parentFile!!.path, OsConstants.O_RDONLY, 0)
      try {
        Os.fsync(directory)
      } finally {
        Os.close(directory)
      }
    } finally {
      // After a successful move the temp path no longer exists; this delete only matters when
      // writing or moving failed.
      temp.delete()
    }
  }

  /** Fails when the caller was cancelled or the signed-in session or relay changed. */
  fun verifySession(scope: AccountDeviceScope) {
    // Long-running methods here call this between steps. It fails when the job is cancelled, when
    // the signed-in identity differs from the scope's, or when the server URL's canonical origin
    // is no longer the scope's relay.
    scope.job?.ensureActive()
    tokens.requireIdentity(scope.session)
    ManualTransferCrypto.ensure(
        "manual_e2e_session_changed",
        ApprovalCrypto.canonicalOrigin(tokens.serverUrl ?: "") == scope.relay)
  }

  /**
   * The work moves to the IO dispatcher. accountId is passed as processTransferOnIo's operationId,
   * and deviceId as its clientBatchId.
   */
  suspend fun processTransfer(dto: ManualTransferDto, deviceId: String? = null, accountId: String? = null): Any? =
      withContext(Dispatchers.IO) { processTransferOnIo(dto, accountId, deviceId) }

  /**
   * saveResponseOnIo's return value is dropped.
   */
  suspend fun saveResponse(key: String, response: Response<ResponseBody>, file: File) {
    withContext(Dispatchers.IO) { saveResponseOnIo(key, response, file) }
  }

  /** Decrypts the downloaded transfer body into the target file. */
  internal suspend fun saveResponseOnIo(transferId: String, response: Response<ResponseBody>, target: File): Any? {
    val repository = this
    // A fresh scope is opened without allowing pending approval, so a download needs an approved
    // account key.
    val session = repository.openScope(false)
    repository.loadState(session, false)
    val envelope = repository.requireBody(
      repository.api.manualE2eEnvelope(transferId),
      session
    ) as ManualTransferKeyEnvelope
    // The envelope is verified and stored as delivered now before any byte of the body is read.
    val received = repository.receiveEnvelope(session, transferId, envelope, true) as Received
    // The download must carry the manual E2E header and name the same admission digest as the
    // envelope, so the body that is decrypted is the one the envelope admitted.
    ManualTransferCrypto.ensure(
      "manual_e2e_download_envelope_missing",
      response.isSuccessful &&
        response.headers()["X-PritaBex-Manual-E2E"] == "1" &&
        response.headers()["X-PritaBex-Manual-Envelope"] == envelope.admission.digest()
    )
    val body = response.body() as ResponseBody? ?: throw ApiError("manual_e2e_download_unavailable")
    val contentKey = repository.unwrapManualTransferKey(session, envelope, repository.localKeySet(session))
    try {
      body.use {
        FileOutputStream(target).use { stream ->
          ManualTransferCrypto.decryptStream(
            body.byteStream(),
            stream,
            envelope,
            contentKey,
            ReleaseTask(repository, session, 1)
          )
          // The file is synced before its length is compared.
          stream.fd.sync()
        }
      }
      repository.verifySession(session)
      // The decrypted length must equal the manifest's logical length. A length mismatch fails,
      // and the catch below deletes the file.
      ManualTransferCrypto.ensure(
        "manual_e2e_native_commit_required",
        target.length() == received.logical.length
      )
    } catch (e: Throwable) {
      // A partially written file must not be left behind.
      target.delete()
      throw e
    } finally {
      // The content key is zeroed on every path, whether decryption succeeded or failed.
      contentKey.fill(0)
      body.close()
    }
    return Unit
  }

  /** Checks a transfer row against its stored envelope and fills in the decrypted metadata. */
  internal suspend fun processTransferOnIo(transfer: ManualTransferDto, operationId: String?, clientBatchId: String?): Any? {
    val repository = this
    // Rows without an inline envelope are matched against the local inbox, sent and outbox
    // records.
    val session = repository.openScope(false)
    val e2e = transfer.e2e
    if (e2e == null) {
      val receivedFile = ManualTransferE2eRepository.stateFile(session, "inbox", transfer.id)
      val sentFile = ManualTransferE2eRepository.stateFile(session, "sent", transfer.id)
      val received = if (receivedFile.isFile) {
        repository.readJsonFile(receivedFile, Received::class.java) as Received?
      } else {
        null
      }
      val sent = if (sentFile.isFile) {
        repository.readJsonFile(sentFile, Sent::class.java) as Sent?
      } else {
        null
      }
      // The outbox directory comes from the sent record's operation id, or from the caller's
      // operationId when no sent record exists.
      val operation = sent?.operation ?: operationId
      val preparedFile = operation?.let {
        File(session.directory, "outbox/${ManualTransferE2eRepository.hashString(it)}/state.json")
      }
      val prepared = if (preparedFile != null && preparedFile.isFile) {
        repository.readJsonFile(preparedFile, Prepared::class.java) as Prepared?
      } else {
        null
      }
      val envelope = received?.envelope ?: prepared?.envelope
      val logical = received?.logical ?: prepared?.logical
      // A row with a digest but no local envelope is accepted only in a terminal status, and it is
      // returned without its note.
      if (transfer.e2eDigest != null && envelope == null) {
        ManualTransferCrypto.ensure(
          "manual_e2e_terminal_state_unavailable",
          setOf("withdrawn", "expired", "storage_lost", "legacy_unavailable").contains(transfer.status)
        )
        repository.verifySession(session)
        return transfer.copy(note = null)
      }
      // With a local envelope, the row must match it field by field. A missing batch index on the
      // row compares as -1.
      if (transfer.e2eDigest != null) {
        val admission = envelope!!.admission
        val context = admission.context
        ManualTransferCrypto.ensure(
          "manual_e2e_terminal_row_changed",
          transfer.e2eDigest == admission.digest() &&
            transfer.originalFileName == context.fileName &&
            transfer.sizeBytes == admission.wireLength &&
            transfer.contentHash?.lowercase() == admission.wireHash &&
            (transfer.batchIndex ?: -1) == context.batchIndex &&
            (clientBatchId == null || clientBatchId == context.clientBatchId) &&
            (operationId == null || operationId == context.operationId) &&
            (sent == null || sent.digest == admission.digest())
        )
      } else {
        // A legacy row without a digest must not still be pending.
        ManualTransferCrypto.ensure("manual_e2e_legacy_transfer_expired", transfer.status != "pending")
      }
      // Without a manifest there is nothing to fill in, and that is allowed only for rows that
      // lack a digest.
      if (logical == null) {
        ManualTransferCrypto.ensure("manual_e2e_terminal_state_unavailable", transfer.e2eDigest == null)
        return transfer.copy(note = null)
      }
      repository.verifySession(session)
      // The relay's wire size and hash are replaced with the manifest's plaintext length, hash and
      // note.
      return transfer.copy(sizeBytes = logical.length, contentHash = logical.hash, note = logical.note)
    }
    val admission = e2e.admission
    val context = admission.context
    e2e.validateManifest()
    // An inline envelope must agree with every row field it covers; any mismatch fails as
    // metadata_changed.
    ManualTransferCrypto.ensure(
      "manual_e2e_transfer_metadata_changed",
      transfer.e2eDigest == admission.digest() &&
        transfer.originalFileName == context.fileName &&
        transfer.sizeBytes == admission.wireLength &&
        transfer.contentHash?.lowercase() == admission.wireHash &&
        (transfer.batchIndex ?: -1) == context.batchIndex &&
        (clientBatchId == null || clientBatchId == context.clientBatchId) &&
        (operationId == null || operationId == context.operationId)
    )
    val account = session.participantId
    val deviceId = session.deviceId
    // This device counts as the sender only when the envelope's sender binding equals the binding
    // computed for this relay, account, device and operation.
    val isSender = context.senderAccount == account &&
      context.senderDeviceBinding == ManualTransferCrypto.deviceBinding(
        session.relay,
        account,
        deviceId,
        context.operationId
      )
    // Device-addressed envelopes must be on that device's row. Received account-wide ones must be
    // on this account and device, and sent account-wide ones on a row with no receiver device.
    ManualTransferCrypto.ensure(
      "manual_e2e_wrong_recipient",
      if (context.receiverDevice.isNotEmpty()) {
        transfer.receiverDeviceId == context.receiverDevice
      } else if (!isSender) {
        context.receiverAccount == account && transfer.receiverDeviceId == deviceId
      } else {
        transfer.receiverDeviceId.isEmpty()
      }
    )
    // A receiver goes through the full receive path, which stores the inbox record. A sender reads
    // its own outbox state.
    val logical = if (!isSender) {
      (repository.receiveEnvelope(session, transfer.id, e2e, true) as Received).logical
    } else {
      val prepared = repository.readJsonFile(
        File(session.directory, "outbox/${ManualTransferE2eRepository.hashString(context.operationId)}/state.json"),
        Prepared::class.java
      ) as Prepared
      // The outbox state must describe the same admission as the row.
      ManualTransferCrypto.ensure(
        "manual_e2e_sent_row_changed",
        prepared.envelope.admission.digest() == admission.digest()
      )
      repository.withFileLock(
        session,
        "sent:${transfer.id}",
        SentTransferVerification(repository, session, transfer, context, admission, 0)
      )
      prepared.logical
    }
    repository.verifySession(session)
    return transfer.copy(sizeBytes = logical.length, contentHash = logical.hash, note = logical.note)
  }

  suspend fun clearSession(session: Account) {
    withContext(Dispatchers.IO) { clearSessionOnIo(session) }
  }

  /** Forgets the cached relay states and, when it is [session], the published session. */
  private suspend fun clearSessionOnIo(session: Account) {
    // The cache is cleared for every scope, not only for this session's.
    stateMutex.withLock {
      stateCache.clear()
      if (activeSessionFlow.value == session) activeSessionFlow.value = null
    }
  }

  /** Publishes the device key, registers with the relay and returns the account's E2E state. */
  suspend fun loadState(scope: AccountDeviceScope, refresh: Boolean): ManualTransferE2eState =
      stateMutex.withLock {
        verifySession(scope)
        val sessionFlow = activeSessionFlow
        // The cache is keyed by scope directory, so each combination of relay, participant and
        // device has its own entry.
        val cached = stateCache[scope.directory.path]
        if (cached != null) {
          val state = cached.state
          val age = now() - cached.fetchedAt
          // Age is in seconds, and an age from 0 to 59 counts as fresh. A negative age, from a
          // clock that moved back, falls through to a full load. Example: for a state fetched at
          // 1000, a call at 1059 uses the cache and a call at 1060 reloads.
          if (age in 0L until 60L) {
            val local = localKeySet(scope)
            // A cached state is reused only while the local committed key set still matches its
            // root, so a key change forces a reload.
            if (state.root.keySetHash == ManualTransferCrypto.hex(local.publicKeySet.hash())) {
              sessionFlow.value = scope.session
              return@withLock state
            }
          }
        }
        try {
          // Every full load publishes the device public key first.
          val published = requireBody(api.publishDeviceE2eKey(DeviceE2eKeyRequest(devices.getOrCreateKeyPair().first)), scope)
          // A null or false custodyProofRequired counts as proven. PritaBexApi names no
          // custody-proof call, so a required proof leaves custody not proven (as the clipboard
          // key publish does) instead of failing the load.
          val custodyProven = published.custodyProofRequired != true
          verifySession(scope)
          // The account key set is ensured with the caller's refresh flag, and any result other
          // than ServiceSuccess stops the load.
          val outcome = security.ensureOwnKeySet(scope.session, scope.participantId, refresh)
          verifySession(scope)
          ManualTransferCrypto.ensure("manual_e2e_account_key_approval_required", outcome is ServiceSuccess<*>)
          val local = localKeySet(scope)
          val stateResponse = api.manualE2eLifetimeState("manual-v1-lifetime-30d7d-v1")
          // A 409 body of at most 1024 bytes is read so that the device-approval case gets its own
          // error code. Any other 409 continues to the parser, whose requireBody then fails on the
          // unsuccessful response.
          if (stateResponse.code() == 409) {
            val errorText = stateResponse.errorBody()?.use { body ->
              val source = body.source()
              source.request(1025L)
              if (source.buffer.size > 1024L) null else source.buffer.readUtf8()
            }
            verifySession(scope)
            ManualTransferCrypto.ensure(
                "manual_e2e_device_approval_required",
                !ManualTransferProtocol.isDeviceApprovalRequired(stateResponse.code(), errorText))
          }
          // The state may carry a lifetime profile but does not have to.
          val state = parseValidatedBody(
              stateResponse, scope, ManualTransferE2eState::class.java, "state", true, false)
          ManualTransferCrypto.ensure(
              "manual_e2e_relay_upgrade_required",
              state.protocolVersion == 1 && state.relay == scope.relay && state.deviceId == scope.deviceId)
          // The relay's root must match local custody before any other part of the state is used.
          verifyRoot(scope, state.root, local.publicKeySet)
          val devicePublicKey = ContactClipboardPublicKeySet.rawPublicKey(
              ApprovalCrypto.publicKeyFromSpki(Base64.getDecoder().decode(devices.getOrCreateKeyPair().first)))
          // The relay must hold this device's current public key, compared in raw Base64 form,
          // with a revision above zero.
          ManualTransferCrypto.ensure(
              "manual_e2e_device_approval_required",
              state.devicePublicKey == ManualTransferCrypto.base64(devicePublicKey) && state.deviceKeyRevision > 0L)
          recordEpoch(scope, state.root)
          val now = now()
          // Only the one supported profile, or no profile, is accepted. With a profile, the state
          // must belong to the signed-in user.
          ManualTransferCrypto.ensure(
              "manual_e2e_lifetime_profile_invalid",
              state.selectedLifetimeProfile == null ||
                  state.selectedLifetimeProfile == "manual-v1-lifetime-30d7d-v1")
          ManualTransferCrypto.ensure(
              "manual_e2e_recipient_binding_invalid",
              state.selectedLifetimeProfile == null || state.ownerUserId == scope.session.id)
          val registration = ManualTransferRegistrations.build(local, scope.session.id, state, now)
          // With the lifetime profile, the full registration goes to the lifetime endpoint, and
          // the reply must carry that profile. Without it, only the device and account parts go to
          // the plain endpoint, and the reply must carry no profile.
          if (state.selectedLifetimeProfile == "manual-v1-lifetime-30d7d-v1") {
            val reply = parseValidatedBody(
                api.manualE2eLifetimeRegister(registration), scope, ManualTransferLifetimeReply::class.java,
                "capability", true, true)
            ManualTransferCrypto.ensure(
                "manual_e2e_lifetime_profile_invalid",
                reply.protocolVersion == 1 && reply.selectedLifetimeProfile == "manual-v1-lifetime-30d7d-v1")
          } else {
            val reply = parseValidatedBody(
                api.manualE2eRegister(ManualTransferE2eRegistration(registration.device, registration.account)),
                scope, ManualTransferLifetimeReply::class.java, "capability", false, false)
            ManualTransferCrypto.ensure(
                "manual_e2e_relay_upgrade_required",
                reply.protocolVersion == 1 && reply.selectedLifetimeProfile == null)
          }
          verifySession(scope)
          // Only a state with custody proven is cached and published. Otherwise the state is
          // returned but the published session is cleared, so the next call loads again.
          if (custodyProven) {
            stateCache[scope.directory.path] = CachedE2eState(state, now)
            sessionFlow.value = scope.session
          } else {
            sessionFlow.value = null
          }
          // Expired files are swept on each full load, while stateMutex is still held.
          cleanupExpiredFiles(scope, now)
          state
        } catch (e: Throwable) {
          sessionFlow.value = null
          throw e
        }
      }

  /**
   * Reads a size-capped JSON body strictly and rejects lifetime fields the given [route]
   * does not allow before mapping it to [type].
   */
  fun <T> parseValidatedBody(
      response: Response<ResponseBody>,
      scope: AccountDeviceScope,
      type: Class<T>,
      route: String,
      allowLifetimeProfile: Boolean,
      requireLifetimeProfile: Boolean
  ): T {
    // requireBody handles the session check and the HTTP status before the body is read.
    val body = requireBody(response, scope)
    val bytes = body.use {
      val output = ByteArrayOutputStream()
      val input = it.byteStream()
      val buffer = ByteArray(4096)
      while (true) {
        val read = input.read(buffer)
        if (read == -1) {
          break
        }
        // The check runs before each write, so the body never exceeds 32768 bytes. Example: with
        // 30000 bytes already read and a 4096-byte chunk, the test 30000 <= 28672 fails.
        ManualTransferCrypto.ensure("manual_e2e_metadata_too_large", output.size() <= 32768 - read)
        output.write(buffer, 0, read)
      }
      output.toByteArray()
    }
    val result = try {
      // Malformed or unmappable UTF-8 raises an error instead of being replaced, and the catch
      // below maps it to lifetime_profile_invalid.
      val text = Charsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString()
      val reader = JsonReader(StringReader(text))
      // Strict mode refuses comments, unquoted names and other lenient syntax.
      reader.isLenient = false
      // After checkJsonDepth the reader must be at the end of the document, so any content after
      // the first value is refused.
      ManualTransferProtocol.checkJsonDepth(reader, 0)
      ManualTransferCrypto.ensure("manual_e2e_lifetime_profile_invalid", reader.peek() == JsonToken.END_DOCUMENT)
      // The text is parsed a second time into a tree for the key checks.
      val element = JsonParser.parseString(text)
      ManualTransferCrypto.ensure("manual_e2e_lifetime_profile_invalid", element.isJsonObject)
      val json = element.asJsonObject
      val lifetimeKeys =
          listOf("selectedLifetimeProfile", "lifetimeRegistration", "accountLifetimeSupport", "legacyAccount")
      // Lifetime keys must match exactly, not just case-insensitively.
      for (key in json.keySet()) {
        // Example: a key spelled legacyaccount matches legacyAccount when case is ignored but not
        // exactly, so it fails.
        val match = lifetimeKeys.firstOrNull { it.equals(key, ignoreCase = true) }
        ManualTransferCrypto.ensure("manual_e2e_lifetime_profile_invalid", match == null || match == key)
      }
      val profile = json.get("selectedLifetimeProfile")
      if (profile != null) {
        ManualTransferCrypto.ensure(
            "manual_e2e_lifetime_profile_invalid",
            profile.isJsonPrimitive && profile.asJsonPrimitive.isString &&
                (allowLifetimeProfile || requireLifetimeProfile))
        // Only the current profile passes on every route. The preflight route also accepts two
        // other profile names.
        ManualTransferCrypto.ensure(
            "manual_e2e_lifetime_profile_invalid",
            profile.asString == "manual-v1-lifetime-30d7d-v1" ||
                route == "preflight" &&
                setOf("manual-v1-lifetime-7d1d", "manual-v1-own-original-30d7d").contains(profile.asString))
      }
      // A capability reply must carry a profile exactly when one is required.
      if (route == "capability") {
        ManualTransferCrypto.ensure("manual_e2e_lifetime_profile_invalid", requireLifetimeProfile == (profile != null))
      }
      // The three keys after selectedLifetimeProfile must be JSON objects when present.
      for (key in lifetimeKeys.drop(1)) {
        if (json.has(key)) {
          ManualTransferCrypto.ensure("manual_e2e_lifetime_profile_invalid", json.get(key).isJsonObject)
        }
      }
      // Those three objects are allowed only in a preflight that selects the current profile.
      if (route != "preflight" || profile?.asString != "manual-v1-lifetime-30d7d-v1") {
        ManualTransferCrypto.ensure(
            "manual_e2e_lifetime_profile_invalid",
            !json.has("lifetimeRegistration") && !json.has("accountLifetimeSupport") && !json.has("legacyAccount"))
      }
      Gson().fromJson(element, type) ?: throw ApiError("manual_e2e_lifetime_profile_invalid")
    } catch (e: ApiError) {
      throw e
    } catch (e: Exception) {
      throw ApiError("manual_e2e_lifetime_profile_invalid")
    }
    verifySession(scope)
    return result
  }

  /**
   * Loads committed custody for the scope. It must be Ready and hold a key set that passes
   * validatePrivateKeyBinding and names the scope's relay and participant.
   */
  fun localKeySet(scope: AccountDeviceScope): ContactClipboardLocalKeySet {
    verifySession(scope)
    val relay = scope.relay
    val participantId = scope.participantId
    val loaded = custody.loadCommittedKeySet(relay, participantId)
    val keySet = loaded.keySet
    ManualTransferCrypto.ensure(
        "manual_e2e_account_key_approval_required", loaded.status == CustodyState.Ready && keySet != null)
    keySet!!.validatePrivateKeyBinding()
    ManualTransferCrypto.ensure(
        "manual_e2e_local_key_unavailable",
        keySet.publicKeySet.relayDomain == relay && keySet.publicKeySet.participantId == participantId)
    return keySet
  }

  /**
   * Runs [block] while holding both an in-process mutex and a cross-process file lock for [key],
   * retrying the file lock every 100 ms for at most 300 attempts.
   */
  suspend fun <T> withFileLock(scope: AccountDeviceScope, key: String, block: suspend () -> T): T {
    // The lock file is named by a hash of the key, so any key text, such as an operation id, maps
    // to a fixed-length file name.
    val lockFile = stateFile(scope, "locks", key)
    val mutex = fileLocks.getOrPut(lockFile.path) { Mutex() }
    mutex.withLock {
      ensurePrivateDirectory(lockFile.parentFile!!)
      RandomAccessFile(lockFile, "rw").use { file ->
        var attempts = 0
        while (true) {
          verifySession(scope)
          val lock = try {
            // tryLock returns null when another process holds the lock. An overlapping lock within
            // this process is treated the same way.
            file.channel.tryLock()
          } catch (e: OverlappingFileLockException) {
            null
          }
          if (lock != null) {
            try {
              // The file lock is released before the RandomAccessFile closes and the mutex is
              // freed.
              return block()
            } finally {
              lock.release()
            }
          }
          // Each round runs verifySession and then one tryLock. The 300th failed try throws
          // local_state_busy after 299 sleeps, about 29.9 seconds of waiting.
          ManualTransferCrypto.ensure("manual_e2e_local_state_busy", ++attempts < 300)
          delay(100L)
        }
      }
    }
  }

  suspend fun recordEpoch(scope: AccountDeviceScope, root: ManualTransferRoot) {
    // The lock key names the participant and key-set hash, so checks for the same key set run one
    // at a time.
    withFileLock(scope, "epoch:" + root.participantId + ":" + root.keySetHash) {
      ManualE2eEpochCheck(this, scope, root).check()
    }
  }

  suspend fun resetLocalState(): Any? = withContext(Dispatchers.IO) { resetLocalStateOnIo() }

  /** Deletes every account's manual-transfer state on this device, with the in-memory caches. */
  private suspend fun resetLocalStateOnIo(): Boolean =
    stateMutex.withLock {
      stateCache.clear()
      activeSessionFlow.value = null
      File(context.noBackupFilesDir, "manual-transfers-v1").deleteRecursively()
    }

  /** Decides how far a contact's current key set can be trusted. */
  suspend fun resolveContactTrust(scope: AccountDeviceScope, participantId: String): ContactTrustDecision {
    val trustScope = ContactTrustScope(scope.relay, scope.participantId, participantId)
    // The contact's current key set comes from the relay and must name this relay and that
    // participant.
    val keySet = requireBody(api.getContactClipboardContactKeySet(participantId), scope).toPublicKeySet()
    ManualTransferCrypto.ensure(
        "manual_e2e_wrong_recipient",
        keySet.relayDomain == scope.relay && keySet.participantId == participantId)
    val result = trust.loadTrust(trustScope)
    verifySession(scope)
    val local = localKeySet(scope)
    return when (result.status) {
      // First use has no pin, so the fetched key set is passed in both key-set positions with a
      // trust revision of 0.
      LoadState.Missing ->
          ContactTrustDecision(ContactTrustMode.FirstUse, trustScope, local, keySet, keySet, 0L)
      // A trust record must be current and hash-identical to the fetched key set; any difference
      // needs a security review.
      LoadState.Ready -> {
        val record = result.record ?: throw ApiError("manual_e2e_contact_security_review_required")
        ManualTransferCrypto.ensure(
            "manual_e2e_contact_security_review_required",
            record.status == ClipboardStatus.Current && Arrays.equals(record.currentKeySet.hash(), keySet.hash()))
        // A Verified level keeps Verified mode, and any other level counts as Tofu. Where first
        // use passes the key set a second time, this passes null, along with the record's
        // revision.
        ContactTrustDecision(
            if (record.level == TrustLevel.Verified) ContactTrustMode.Verified else ContactTrustMode.Tofu,
            trustScope, local, keySet, null, record.revision)
      }
      LoadState.Unavailable ->
          throw ApiError("manual_e2e_contact_security_review_required")
    }
  }

  /**
   * Holds stateless helpers and static entry points that forward to an instance.
   */
  companion object {
    /** Brings [host]'s state for [scope] up to date (the state sync registers this device). */
    @JvmStatic
    suspend fun ensureReady(host: ManualTransferE2eRepository, scope: AccountDeviceScope, refresh: Boolean) {
      host.loadState(scope, refresh)
    }

    /**
     * Accepts the contact offer [offerId]'s [envelope] from [senderUserId] through [host]: checked
     * against the contact's trusted keys, its manifest decrypted and its admission recorded.
     */
    @JvmStatic
    suspend fun acceptEnvelope(
        host: ManualTransferE2eRepository,
        scope: AccountDeviceScope,
        offerId: String,
        envelope: ManualTransferKeyEnvelope,
        senderUserId: String,
    ): ContactInboxResult = host.receiveContactEnvelope(scope, offerId, envelope, senderUserId)

    /**
     * Parses the root's public key set for the relay first. The root's participant, key-set id and
     * hash of canonical bytes must then equal keySet's.
     */
    fun verifyRoot(scope: AccountDeviceScope, root: ManualTransferRoot, keySet: ContactClipboardPublicKeySet) {
      root.publicKeySet(scope.relay)
      ManualTransferCrypto.ensure(
          "manual_e2e_key_changed",
          root.participantId == keySet.participantId && root.keySetId == keySet.keySetId &&
              root.keySetHash == hashBytes(keySet.canonicalBytes()))
    }

    /**
     * SHA-256 as hex. State file names, scope directories and root hashes all go through it.
     */
    fun hashBytes(bytes: ByteArray): String = ManualTransferCrypto.hex(ApprovalCrypto.sha256(bytes))

    fun hashString(value: String): String = hashBytes(value.toByteArray(Charsets.UTF_8))

    /**
     * Seconds since the epoch; every expiry and cache age here uses seconds.
     */
    fun now(): Long = System.currentTimeMillis() / 1000

    /**
     * Example: stateFile(scope, "inbox", id) is the scope directory's inbox/ entry named by the
     * hex SHA-256 of id plus .json.
     */
    fun stateFile(scope: AccountDeviceScope, directory: String, key: String): File =
        File(scope.directory, directory + "/" + hashString(key) + ".json")

    /**
     * Creates missing parents and sets mode 0700 on every call, even when the directory already
     * exists.
     */
    fun ensurePrivateDirectory(directory: File) {
      ManualTransferCrypto.ensure(
          "manual_e2e_private_storage_unavailable", directory.isDirectory || directory.mkdirs())
      Os.chmod(directory.path, 448) // 0700
    }
  }
}
