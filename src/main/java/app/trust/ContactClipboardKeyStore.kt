/*
 * Keeps clipboard key material per relay and participant, and runs its load and rotate operations
 * under one lock that all instances share. Each such call first looks up the recovery identity.
 * Then, under the lock, it rejects scopes listed in discardedKeys and lets the relay client
 * discard a revoked device key, clearing local keys through clearKeys. Only after that does it
 * build a ClipboardKeysetStore whose callbacks point back at this instance. Records are stored
 * through commitCustodyRecord under a key from keySetIdFor, while readKeySet reads one flat key
 * set from the encrypted preferences and classifies it as Ready, LegacyAlias, Missing or
 * Unavailable.
 */
package app.trust

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.auth.EncryptedSessionStore
import app.auth.KeyScopeRecorder
import app.ui.files.AppUtils
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import io.sentry.Sentry
import java.security.MessageDigest
import java.util.Base64

class ContactClipboardKeyStore(private val context: Context, internal val relayClient: EncryptedSessionStore?) {
  /**
   * This is a Lazy of a Result, so a failure to build the master key or open the file is captured
   * once and kept; later reads get the same failure and nothing is retried.
   */
  private val preferences = lazy {
    runCatching {
      val masterKey = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
      EncryptedSharedPreferences.create(
        context,
        "pritabex-contact-clipboard-keys-v1",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
    }
  }
  /**
   * Names the same file as preferences but opens it through plain SharedPreferences, without the
   * encryption layer; openPreferences and clearKeys use it.
   */
  private val fallbackPreferences by lazy {
    runCatching {
      context.applicationContext.getSharedPreferences("pritabex-contact-clipboard-keys-v1", Context.MODE_PRIVATE)
    }
  }
  /**
   * Used as a prefix on discardedKeys lookups, so a scope matches only together with this app's
   * no-backup directory.
   */
  internal val storageDir: String = context.applicationContext.noBackupFilesDir.absolutePath

  /**
   * Returns true when there is no relay client or no recovery identity, since nothing can be
   * discarded then. Otherwise any exception from the discard counts as DiscardFailed, and that is
   * the only outcome that returns false and blocks the caller.
   */
  internal fun discardRevokedKey(relay: String, participant: String, recovery: Pair<String, String>?): Boolean {
    val store = relayClient ?: return true
    if (recovery == null) return true
    val outcome = runCatching {
      store.scopeRecorder.discardRevokedDeviceKey(relay, recovery.first, recovery.second, participant) {
        clearKeys(relay, participant)
      }
    }.getOrDefault(KeyScopeRecorder.DiscardOutcome.DiscardFailed)
    if (outcome == KeyScopeRecorder.DiscardOutcome.DiscardFailed) {
      // add is true only for a tag not already present, so this failure is reported at most once
      // while the set still holds it.
      if (EncryptedSessionStore.reportedErrors.add("android_revoked_device_key_discard_failed")) {
        try {
          Sentry.withScope(ErrorReportAction("android_revoked_device_key_discard_failed", 22))
        } catch (e: Exception) {
          // Reporting is best-effort.
        }
      }
    }
    return outcome != KeyScopeRecorder.DiscardOutcome.DiscardFailed
  }

  /**
   * Promotes a pending key set to active and appends the previous active one to retained; its
   * repair intent goes with it, as a record holds both or neither. With nothing pending it only
   * resolves the stored record.
   */
  fun acquireKeySet(relayDomain: String, participantId: String): ContactKeyCustodyLoadResult {
    // The recovery identity is looked up before the lock is taken; only the discard below runs
    // under the lock.
    val recovery = relayClient?.identityForRelay(relayDomain)
    return synchronized(lock) {
      if (storageDir + keySetIdFor(relayDomain, participantId) in discardedKeys) {
        return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
      }
      if (!discardRevokedKey(relayDomain, participantId, recovery)) {
        return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
      }
      val currentStore = createCustodyStore(relayDomain, participantId)
      // A record that cannot be read gives the store's unavailable result and writes nothing.
      val current = currentStore.readCustodyRecord() ?: return@synchronized ClipboardKeysetStore.unavailableResult()
      val pending = current.pending
      // Example: active A, retained [R] and pending B become active B, retained [R, A]; with
      // active null, listOfNotNull adds nothing and retained stays [R].
      if (pending == null) currentStore.resolveRecord(current)
      else currentStore.writeCustodyRecord(
        current.copy(
          active = pending,
          retained = current.retained + listOfNotNull(current.active),
          pending = null,
          repair = null,
        ),
      )
    }
  }

  fun loadCommittedKeySet(relayDomain: String, participantId: String): ContactKeyCustodyLoadResult {
    val recovery = relayClient?.identityForRelay(relayDomain)
    return synchronized(lock) {
      if (storageDir + keySetIdFor(relayDomain, participantId) in discardedKeys) {
        return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
      }
      if (!discardRevokedKey(relayDomain, participantId, recovery)) {
        return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
      }
      val currentStore = createCustodyStore(relayDomain, participantId)
      val current = currentStore.readCustodyRecord() ?: return@synchronized ClipboardKeysetStore.unavailableResult()
      val resolved = currentStore.resolveRecord(current)
      // Only a Missing status creates keys: a fresh set is generated into active, the record is
      // written and that write's result is returned. Any other status is returned as resolved,
      // with no write.
      if (resolved.status == CustodyState.Missing)
        currentStore.writeCustodyRecord(
          current.copy(
            active = currentStore.generateKeySet(),
          ),
        )
      else resolved
    }
  }

  fun loadPreviousKeySet(relayDomain: String, participantId: String): ContactKeyCustodyLoadResult {
    val recovery = relayClient?.identityForRelay(relayDomain)
    return synchronized(lock) {
      if (storageDir + keySetIdFor(relayDomain, participantId) in discardedKeys) {
        return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
      }
      if (!discardRevokedKey(relayDomain, participantId, recovery)) {
        return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
      }
      val currentStore = createCustodyStore(relayDomain, participantId)
      // Resolves the stored record without generating or writing anything.
      currentStore.readCustodyRecord()?.let { currentStore.resolveRecord(it) } ?: ClipboardKeysetStore.unavailableResult()
    }
  }

  /**
   * Each call builds a new store bound to one scope; its commit callback passes the relay and
   * participant to commitCustodyRecord as the key inputs.
   */
  internal fun createCustodyStore(relayDomain: String, participantId: String): ClipboardKeysetStore = ClipboardKeysetStore(
    relay = relayDomain,
    participant = participantId,
    read = CustodyRecordReader(this, relayDomain, participantId),
    commit = { record -> commitCustodyRecord(relayDomain, participantId, record) },
    previous = CustodyLoader(this, relayDomain, participantId),
    previousRetained = RetainedKeySetLister(this, relayDomain, participantId),
  )

  fun rotateKeys(
    relayDomain: String,
    participantId: String,
    activeGeneration: Long,
    requestedGeneration: Long,
    force: Boolean,
  ): ContactKeyCustodyLoadResult {
    val recovery = relayClient?.identityForRelay(relayDomain)
    return synchronized(lock) {
    if (storageDir + keySetIdFor(relayDomain, participantId) in discardedKeys) {
      return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
    }
    if (!discardRevokedKey(relayDomain, participantId, recovery)) {
      return@synchronized ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
    }
    // After the same guards as the loads, the generations and the force flag go unchanged to
    // requestRepair, and its result is returned.
    createCustodyStore(relayDomain, participantId).requestRepair(activeGeneration, requestedGeneration, force)
    }
  }

  /**
   * Removes every plain key that contains this scope's label. It then clears the eight fixed
   * fields of the encrypted slot, but only when the slot holds the same participant and its
   * relay's canonical origin equals relayDomain. The result is false when the plain view cannot be
   * opened or a commit fails, and true otherwise.
   */
  fun clearKeys(relayDomain: String, participantId: String): Boolean {
    val fallbackPreferences = openPreferences().getOrNull() ?: return false
    val label = keySetIdFor(relayDomain, participantId)
    val cleared = fallbackPreferences.edit().apply {
      fallbackPreferences.all.keys
        .filter { label in it }
        .forEach { remove(it) }
    }.commit()
    if (!cleared) return false
    preferences.value.getOrNull()?.let { active ->
      val activeParticipant = active.getString("participant_id", null)
      val activeRelay = active.getString("relay_domain", null)
      if (activeParticipant == participantId && activeRelay != null) {
        // A relay that canonicalOrigin rejects gives null and so never matches.
        val activeHash = runCatching { ApprovalCrypto.canonicalOrigin(activeRelay) }.getOrNull()
        if (activeHash == relayDomain) {
          return active.edit().apply {
            listOf(
              "relay_domain",
              "participant_id",
              "key_set_id",
              "receive_public_raw",
              "signing_public_raw",
              "self_signature",
              "receive_private_pkcs8",
              "signing_private_pkcs8",
            ).forEach { remove(it) }
          }.commit()
        }
      }
    }
    return true
  }

  /**
   * Stores an encoded custody record. A failed write is not remembered, so the next call retries
   * it.
   */
  fun commitCustodyRecord(
      contactId: String,
      keyId: String,
      encoded: String,
  ): Boolean {
      // If the protected store cannot be opened this throws IllegalStateException, so callers can
      // tell it apart from a false commit. The key is keySetIdFor(contactId, keyId) followed by
      // record_v3.
      val preferences =
          protectedPreferences().getOrNull()
              ?: throw IllegalStateException("Protected custody unavailable")
      // commit() writes synchronously. A false result means nothing was persisted.
      return preferences
                  .edit()
                  .putString(ContactClipboardKeyStore.keySetIdFor(contactId, keyId) + "record_v3", encoded)
                  .commit()
  }

  fun openPreferences(): Result<SharedPreferences> = fallbackPreferences

  /** The encrypted custody file that holds the per-scope records. */
  fun protectedPreferences(): Result<SharedPreferences> = createContactKeyCustodyPreferences(context)

  internal fun readKeySet(relayDomain: String, participantId: String): ContactKeyCustodyLoadResult {
    // If the encrypted preferences cannot be opened, the answer is Unavailable, not Missing.
    val activePreferences = preferences.value.getOrNull() ?: return ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
    return runCatching {
      val activeRelay = activePreferences.getString("relay_domain", null)
      val activeParticipant = activePreferences.getString("participant_id", null)
      // This check is true when the slot holds a valid participant id together with a different
      // participant or a relay with another canonical origin, so a slot owned by another scope
      // reads as Missing.
      if (matchesStoredCredentials(relayDomain, participantId, activeRelay, activeParticipant)) return@runCatching ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)
      val keysetId = activePreferences.getString("key_set_id", null)
      val receive = activePreferences.getString("receive_public_raw", null)
      val signing = activePreferences.getString("signing_public_raw", null)
      val signature = activePreferences.getString("self_signature", null)
      val receivePrivate = activePreferences.getString("receive_private_pkcs8", null)
      val signingPrivate = activePreferences.getString("signing_private_pkcs8", null)
      if (
        activeRelay == null &&
        activeParticipant == null &&
        keysetId == null &&
        receive == null &&
        signing == null &&
        signature == null &&
        receivePrivate == null &&
        signingPrivate == null
      ) return@runCatching ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)
      // A partly filled slot is Unavailable. The relay is not in this list: a null relay with
      // other fields set fails at the !! below, and the outer runCatching turns that into
      // Unavailable, as it does for bad Base64.
      if (
        activeParticipant == null ||
        keysetId == null ||
        receive == null ||
        signing == null ||
        signature == null ||
        receivePrivate == null ||
        signingPrivate == null
      ) return@runCatching ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
      val receivePrivateBytes = Base64.getDecoder().decode(receivePrivate)
      val signingPrivateBytes = Base64.getDecoder().decode(signingPrivate)
      val publicKeys = ContactClipboardPublicKeySet(
        relayDomain = activeRelay!!,
        participantId = activeParticipant,
        keySetId = keysetId,
        receivePublicKey = Base64.getDecoder().decode(receive),
        signingPublicKey = Base64.getDecoder().decode(signing),
        selfSignature = Base64.getDecoder().decode(signature),
      )
      // Validation depends on the scope: Ready runs the full validate(), while LegacyAlias runs
      // only the retained-legacy check for this relay and participant. Any throw ends as
      // Unavailable.
      val resolvedRelay = custodyScope(relayDomain, participantId, activeRelay, activeParticipant)
      when (resolvedRelay) {
        CustodyState.Ready -> publicKeys.validate()
        CustodyState.LegacyAlias -> publicKeys.validateRetainedLegacyForRepair(relayDomain, participantId)
        else -> return@runCatching ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
      }
      val localPrivate = ContactClipboardLocalKeySet(publicKeys, receivePrivateBytes, signingPrivateBytes)
      // The private keys must match the public set; a mismatch gives Unavailable instead of an
      // exception.
      runCatching { localPrivate.validatePrivateKeyBinding() }.getOrElse {
        return@runCatching ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
      }
      ContactKeyCustodyLoadResult(resolvedRelay, localPrivate, null)
    }.getOrDefault(ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null))
  }

  companion object {
    /**
     * Both live in the companion, so every instance in the process shares the lock and the
     * discarded set.
     */
    internal val lock = Any()
    internal val discardedKeys = mutableSetOf<String>()

    private fun matchesStoredCredentials(activeRelay: String, activeParticipant: String, storedRelay: String?, storedParticipant: String?): Boolean {
      if (storedRelay == null || storedParticipant == null) return false
      return runCatching {
        ApprovalCrypto.requireValidParticipantId(storedParticipant)
        // Any exception, an invalid stored participant id among them, makes the result false.
        val storedHash = ApprovalCrypto.canonicalOrigin(storedRelay)
        val callHash = ApprovalCrypto.canonicalOrigin(activeRelay)
        storedParticipant != activeParticipant || storedHash != callHash
      }.getOrDefault(false)
    }

    /**
     * Ready when the stored key set belongs to the requested relay and participant; LegacyAlias
     * when it is the same participant under one of the relay's former origins; else Unavailable.
     */
    internal fun custodyScope(requestedRelay: String, requestedParticipant: String, storedRelay: String, storedParticipant: String): CustodyState =
      when {
        // The checks run in order, so a participant mismatch wins: participant p against q is
        // Unavailable even when the relays are identical.
        storedParticipant != requestedParticipant -> CustodyState.Unavailable
        storedRelay == requestedRelay -> CustodyState.Ready
        // Only this exact requested relay has aliases, and the stored relay must equal one of the
        // listed strings exactly.
        requestedRelay == "https://acmesync.example" && storedRelay in setOf(
          "https://www.acmesync.example",
          "https://origin.acmesync.example",
          "https://sync.othercorp.example",
        ) -> CustodyState.LegacyAlias
        else -> CustodyState.Unavailable
      }

    /**
     * Hashes the versioned prefix, relay and participant, joined with | and encoded as UTF-8, then
     * hex-encodes the 32-byte SHA-256 digest. The id is therefore replacement. plus 64 lowercase
     * hex characters plus a trailing dot, 77 characters in all. clearKeys looks for it as a
     * substring, and commitCustodyRecord appends record_v3 to it.
     */
    internal fun keySetIdFor(relayDomain: String, participantId: String): String {
      val encodedEntropy = MessageDigest.getInstance("SHA-256")
        .digest("contact-clipboard-keyset-v2|$relayDomain|$participantId".toByteArray(Charsets.UTF_8))
      return "replacement.${encodedEntropy.joinToString("") { "%02x".format(it) }}."
    }
  }
}
