/*
 * Keeps one trust record per contact scope in the database and protects each row with an HMAC
 * whose key, plus a random per-scope marker, lives in a separate preferences store. registerTrust
 * creates the first record at revision 1 under Tofu, generating the key and marker when absent and
 * committing them before the row is inserted. loadTrust checks the marker hash, MAC, scope and
 * revision, and reports Unavailable on any mismatch or parse failure. updateTrust loads the
 * record, applies the caller's block, then writes only when the row still has expectedRevision, so
 * a concurrent writer yields Stale plus a fresh reload.
 */
package app.trust

import android.content.Context
import com.google.gson.GsonBuilder
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.db.ContactClipboardTrustEntity
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The database holds the records; the context is used only to open the integrity preferences
 * store.
 */
class ContactTrustRepository(
    private val database: AppDatabase,
    context: Context,
) {

    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * Opened on first access; when getOrNull gives null, every method reports Unavailable.
     */
    val prefsLazy = lazy { openContactTrustIntegrityStore(context) }

    // HMAC over scope key, marker hash, payload and revision, keyed by the stored integrity key.
    private fun computeMac(
        integrityKey: ByteArray,
        scope: ContactTrustScope,
        markerHash: String,
        payloadJson: String,
        revision: Long,
    ): String {
        val macInput = ApprovalCrypto.transcript(
            "exampleapp-contact-trust-integrity-v1",
            ApprovalCrypto.encodeString(scope.toKey()),
            ApprovalCrypto.encodeString(markerHash),
            ApprovalCrypto.encodeString(payloadJson),
            ApprovalCrypto.encodeLong(revision),
        )
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(integrityKey, "HmacSHA256"))
        // Unpadded URL-safe Base64; loadTrust compares this string with the stored mac by plain
        // equality, so the encoding must not change.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(macInput))
    }

    private fun buildEntity(
        scope: ContactTrustScope,
        marker: String,
        integrityKey: ByteArray,
        record: ContactTrustRecord,
    ): ContactClipboardTrustEntity {
        // The exact JSON string is stored and MACed, and load verifies that stored string rather
        // than a re-serialized one.
        val payload = gson.toJson(record)
        return ContactClipboardTrustEntity(
            scopeKey = scope.toKey(),
            markerHash = sha256Hex(marker),
            payload = payload,
            revision = record.revision,
            mac = computeMac(integrityKey, scope, sha256Hex(marker), payload, record.revision),
        )
    }

    suspend fun loadTrust(scope: ContactTrustScope): ContactTrustStoreLoadResult {
        val prefs = prefsLazy.value.getOrNull() ?: return ContactTrustStoreLoadResult(LoadState.Unavailable)
        val entity = database.contactClipboardTrustDao().get(scope.toKey())
        // No row but a marker still present means the preferences and the database disagree, so
        // this is Unavailable rather than Missing, which also stops registerTrust from re-creating
        // the record.
        if (entity == null) {
            val marker = prefs.getString(markerFor(scope), null)
            return if (marker == null) ContactTrustStoreLoadResult(LoadState.Missing)
            else ContactTrustStoreLoadResult(LoadState.Unavailable)
        }
        // Any exception, such as a failed require or bad Base64, becomes Unavailable; the returns
        // inside the lambda exit loadTrust directly.
        return runCatching {
            val marker = prefs.getString(markerFor(scope), null)
                ?: return ContactTrustStoreLoadResult(LoadState.Unavailable)
            val integrityKeyEncoded = prefs.getString(INTEGRITY_KEY_PREF, null)
                ?: return ContactTrustStoreLoadResult(LoadState.Unavailable)
            val integrityKey = Base64.getDecoder().decode(integrityKeyEncoded)
            // The marker ties the row to this preferences store; the MAC then covers the hash,
            // payload and revision together.
            require(sha256Hex(marker) == entity.markerHash)
            require(
                computeMac(integrityKey, scope, entity.markerHash, entity.payload, entity.revision) ==
                    entity.mac
            )
            val record = gson.fromJson(entity.payload, ContactTrustRecord::class.java)
            // Rejects a row whose MAC verifies but whose payload names another scope or a revision
            // different from the column.
            require(record != null && record.scope == scope && record.revision == entity.revision)
            record.validate()
            ContactTrustStoreLoadResult(LoadState.Ready, record)
        }.getOrDefault(ContactTrustStoreLoadResult(LoadState.Unavailable))
    }

    suspend fun updateTrust(
        scope: ContactTrustScope,
        expectedRevision: Long,
        block: (ContactTrustRecord) -> ContactTrustMutationResult,
    ): TrustCheck {
        val load = loadTrust(scope)
        val current = load.record
        // Missing maps to Stale, since there is nothing to update until registerTrust creates a
        // row.
        if (load.status != LoadState.Ready || current == null) {
            return if (load.status == LoadState.Unavailable) unavailableResult()
            else TrustCheck(TrustState.Stale)
        }
        // A throwing block is reported as Unavailable, not propagated to the caller.
        val result = runCatching { block(current) }.getOrElse { return unavailableResult() }
        // Outcomes that need no write return here with the block's record, touching neither the
        // preferences nor the database.
        when (result.mutation) {
            ChangeKind.Unchanged,
            ChangeKind.Blocked,
            ChangeKind.Stale,
            -> return TrustCheck(result.mutation.toTrustState(), result.record)
            else -> Unit
        }
        val prefs = prefsLazy.value.getOrNull() ?: return unavailableResult()
        val marker = prefs.getString(markerFor(scope), null) ?: return unavailableResult()
        val keyEncoded = prefs.getString(INTEGRITY_KEY_PREF, null) ?: return unavailableResult()
        val integrityKey = Base64.getDecoder().decode(keyEncoded)
        val entity = buildEntity(scope, marker, integrityKey, result.record)
        // Conditional write keyed on expectedRevision; for example, if the caller read revision 4
        // and another writer moved the row to 5, the update is not counted as one row and the
        // reloaded revision-5 record comes back as Stale.
        val rows = database.contactClipboardTrustDao().updateIfRevision(
            scopeKey = scope.toKey(),
            expectedRevision = expectedRevision,
            markerHash = entity.markerHash,
            payload = entity.payload,
            revision = entity.revision,
            mac = entity.mac,
        )
        return if (rows == 1) TrustCheck(result.mutation.toTrustState(), result.record)
        else TrustCheck(TrustState.Stale, loadTrust(scope).record)
    }

    suspend fun registerTrust(
        scope: ContactTrustScope,
        candidate: ContactClipboardPublicKeySet,
    ): TrustCheck {
        val load = loadTrust(scope)
        when (load.status) {
            // An existing record is never overwritten; re-registering the same current key set
            // with status Current counts as Unchanged, and anything else is Stale.
            LoadState.Ready -> {
                val current = load.record
                return if (
                    current != null &&
                    current.currentKeySet.hash()?.contentEquals(candidate.hash()) == true &&
                    current.status == ClipboardStatus.Current
                ) {
                    TrustCheck(TrustState.Unchanged, current)
                } else {
                    TrustCheck(TrustState.Stale, current)
                }
            }
            LoadState.Unavailable -> return unavailableResult()
            LoadState.Missing -> Unit
        }
        // The candidate must validate and match the scope's relay domain and participant id,
        // otherwise the result is Unavailable.
        val record = runCatching {
            candidate.validate()
            require(candidate.relayDomain == scope.relayDomain)
            require(candidate.participantId == scope.remoteParticipantId)
            ContactTrustRecord(
                scope = scope,
                currentKeySet = candidate.snapshot(),
                candidateKeySet = null,
                retiredKeySetHashes = emptyList(),
                level = TrustLevel.Tofu,
                status = ClipboardStatus.Current,
                revision = 1L,
            ).also { it.validate() }
        }.getOrElse { return unavailableResult() }
        val prefs = prefsLazy.value.getOrNull() ?: return unavailableResult()
        // Reuses the shared integrity key when present so the MACs of other scopes stay valid;
        // otherwise 32 fresh random bytes.
        val integrityKey = prefs.getString(INTEGRITY_KEY_PREF, null)
            ?.let { Base64.getDecoder().decode(it) }
            ?: ByteArray(INTEGRITY_KEY_BYTES).also { SecureRandom().nextBytes(it) }
        val marker = prefs.getString(markerFor(scope), null)
            ?: Base64.getUrlEncoder().withoutPadding().encodeToString(
                ByteArray(MARKER_BYTES).also { SecureRandom().nextBytes(it) }
            )
        // commit() is synchronous and its result is checked, so the key and marker are stored
        // before the row that depends on them; a row written without them could never verify.
        val committed = prefs.edit()
            .putString(INTEGRITY_KEY_PREF, Base64.getEncoder().encodeToString(integrityKey))
            .putString(markerFor(scope), marker)
            .commit()
        if (!committed) return unavailableResult()
        val entity = buildEntity(scope, marker, integrityKey, record)
        val rowId = database.contactClipboardTrustDao().insert(entity)
        // -1 is read as a failed insert, such as a concurrent registration; the reload returns
        // whatever record is now stored.
        return if (rowId != -1L) TrustCheck(TrustState.Created, record)
        else TrustCheck(TrustState.Stale, loadTrust(scope).record)
    }

    companion object {
        private const val INTEGRITY_KEY_BYTES = 32
        private const val MARKER_BYTES = 32
        private const val INTEGRITY_KEY_PREF = "integrity_key"

        // Preference key under which the per-scope random marker is stored.
        private fun markerFor(scope: ContactTrustScope): String =
            "marker." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(scope.toKey().toByteArray())
            )

        /**
         * Lowercase hex with two digits per byte (64 characters), compared as text against
         * markerHash.
         */
        private fun sha256Hex(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * Carries no record, unlike the Stale results, which pass along whatever record was
         * loaded.
         */
        private fun unavailableResult() = TrustCheck(TrustState.Unavailable)

        private fun ChangeKind.toTrustState(): TrustState = when (this) {
            ChangeKind.Created -> TrustState.Created
            ChangeKind.Unchanged -> TrustState.Unchanged
            ChangeKind.Stale -> TrustState.Stale
            ChangeKind.Blocked -> TrustState.Blocked
            // both update kinds map to Updated
            else -> TrustState.Updated
        }
    }
}
