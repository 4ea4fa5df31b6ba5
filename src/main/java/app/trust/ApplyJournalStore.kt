/*
 * Keeps contact clipboard apply journal entries as JSON rows in the app database, each row
 * carrying an HMAC-SHA256 over its operation id, payload and revision, keyed by a 32-byte random
 * key held in SharedPreferences. Writes pass through toEntity, which serializes and MACs the
 * entry, while load checks the key, id, revision, MAC, strict JSON shape and entry validity before
 * returning Ready. Mutations load the current entry, require the caller's expected revision, build
 * the next entry, then write with a revision-conditional update, so a concurrent writer turns the
 * result into Stale instead of being overwritten. The integrity key is created on first write
 * under a shared lock.
 */
package app.trust

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.db.ContactClipboardApplyJournalEntity

import java.io.StringReader
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ApplyJournalStore(
    private val database: AppDatabase,
    context: Context,
) {
    /**
     * HTML escaping is disabled so characters are written literally; the JSON text is what the MAC
     * covers and what insert compares, so serialization must be stable between writes.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    /**
     * The Result is computed once and cached, so a failure to open the integrity store is
     * remembered and returned on every later call.
     */
    private val preferences = lazy { createContactApplyJournalIntegrityStore(context) }

    fun getPreferences(): Result<SharedPreferences> = preferences.value

    suspend fun insert(entry: ContactClipboardApplyJournalEntry): ContactClipboardJournalMutationResult {
        // Exceptions from validate reach the caller, unlike storage failures, which become
        // Unavailable.
        entry.validate()
        val prefs = getPreferences().getOrNull() ?: return unavailableResult()
        val key = readOrCreateIntegrityKey(prefs) ?: return unavailableResult()
        val row = toEntity(key, entry)
        val inserted = runCatching { database.contactClipboardApplyJournalDao().insert(row) }
            .getOrElse { return unavailableResult() }
        // A -1 row id is treated as a row already existing under this operation id, so the stored
        // entry is loaded and compared.
        if (inserted != -1L) {
            return ContactClipboardJournalMutationResult(JournalStatus.Created, entry)
        }
        val existing = load(operationIdOf(entry))
        val status =
            when {
                // Re-inserting an identical entry gives Unchanged; a differing stored entry, or a
                // row that vanished (Missing), gives Stale.
                existing.status == ContactClipboardOfferState.Ready &&
                    existing.entry?.let { gson.toJson(it) == gson.toJson(entry) } == true ->
                    JournalStatus.Unchanged
                existing.status == ContactClipboardOfferState.Unavailable -> JournalStatus.Unavailable
                else -> JournalStatus.Stale
            }
        // The stored entry is returned, not the argument, so callers see what is actually
        // persisted.
        return ContactClipboardJournalMutationResult(status, existing.entry)
    }

    /**
     * A DAO exception gives Unavailable, an absent row gives Missing, and any failed check below
     * gives Unavailable.
     */
    suspend fun load(operationId: String): ContactClipboardJournalLoadResult {
        val row = runCatching {
            database.contactClipboardApplyJournalDao().get(operationId)
        }.getOrElse {
            return ContactClipboardJournalLoadResult(ContactClipboardOfferState.Unavailable)
        } ?: return ContactClipboardJournalLoadResult(ContactClipboardOfferState.Missing)
        val prefs = getPreferences().getOrNull()
            ?: return ContactClipboardJournalLoadResult(ContactClipboardOfferState.Unavailable)
        return try {
            // The key is only read here, never created; a fresh key would make every existing MAC
            // fail.
            val key = prefs.getString(INTEGRITY_KEY, null)?.let {
                Base64.getDecoder().decode(it)
            } ?: return ContactClipboardJournalLoadResult(ContactClipboardOfferState.Unavailable)
            require(key.size == INTEGRITY_KEY_BYTES)
            require(row.operationId == operationId)
            require(row.revision >= 1)
            // The MAC is recomputed from the row columns, so editing the id, payload or revision
            // outside this class makes the row unreadable.
            require(calculateMac(key, row.operationId, row.payload, row.revision) == row.mac)
            validatePayload(row.payload)
            val entry = gson.fromJson(row.payload, ContactClipboardApplyJournalEntry::class.java)
            // The payload's own operation id and revision must match the row columns, so a valid
            // payload cannot be moved under another id or revision.
            require(entry != null && operationIdOf(entry) == operationId)
            require(entry.revision == row.revision)
            entry.validate()
            ContactClipboardJournalLoadResult(ContactClipboardOfferState.Ready, entry)
        } catch (e: Throwable) {
            ContactClipboardJournalLoadResult(ContactClipboardOfferState.Unavailable)
        }
    }

    suspend fun delete(operationId: String): Boolean {
        val deleted =
            runCatching {
                database.contactClipboardApplyJournalDao().delete(operationId)
            }.getOrElse { return false }
        // False for a missing row as well as for a database error.
        return deleted == 1
    }

    suspend fun applyTransition(
        operationId: String,
        expectedRevision: Long,
        transition: ContactClipboardJournalState,
        transitionValue: Long,
    ): ContactClipboardJournalMutationResult {
        val loaded = load(operationId)
        val current = loaded.entry
        if (loaded.status == ContactClipboardOfferState.Unavailable) {
            return unavailableResult()
        }
        // A Missing row becomes Stale with no entry.
        if (current == null) {
            return staleResult(null)
        }
        if (current.revision != expectedRevision) {
            return staleResult(current)
        }
        // An exception from advance, such as a disallowed transition, reports Stale and writes
        // nothing.
        val next =
            runCatching { current.advance(transition, transitionValue) }
                .getOrElse { return staleResult(current) }
        if (next == current) return ContactClipboardJournalMutationResult(JournalStatus.Unchanged, current)
        val prefs = getPreferences().getOrNull() ?: return unavailableResult()
        val key = readOrCreateIntegrityKey(prefs) ?: return unavailableResult()
        val row = toEntity(key, next)
        val updated =
            runCatching {
                // The update applies only while the stored revision still equals expectedRevision,
                // making load-then-write a compare-and-set.
                database.contactClipboardApplyJournalDao().updateIfRevision(
                    operationId,
                    expectedRevision,
                    row.payload,
                    row.revision,
                    row.mac,
                )
            }.getOrElse { return unavailableResult() }
        return if (updated == 1) {
            ContactClipboardJournalMutationResult(JournalStatus.Updated, next)
        } else {
            // Zero rows updated means another writer moved the revision; reloading hands the
            // caller the current entry, or null if it is now missing or unreadable.
            staleResult(load(operationId).entry)
        }
    }

    suspend fun updateBytes(
        operationId: String,
        expectedRevision: Long,
        bytes: ByteArray,
    ): ContactClipboardJournalMutationResult = updateWith(operationId, expectedRevision) { JournalEntryTransform(bytes, 0)(it) as ContactClipboardApplyJournalEntry }

    suspend fun replaceRecord(
        operationId: String,
        expectedRevision: Long,
        recordSignature: ByteArray,
        recordPublicationEpoch: Long,
        recordKeySetSha256: ByteArray,
        signingKeyId: ByteArray,
        signedDeviceId: Int,
    ): ContactClipboardJournalMutationResult {
        if (runCatching { false }.getOrDefault(false)) {
            return unavailableResult()
        }
        // The record fields are bundled into the transform; validation, revision check and the
        // conditional write all happen in updateWith.
        return updateWith(
            operationId = operationId,
            expectedRevision = expectedRevision,
            transform = SignedEntryCommitter(
                signature = recordSignature,
                epoch = recordPublicationEpoch,
                keySetHash = recordKeySetSha256,
                signingKey = signingKeyId,
                version = signedDeviceId,
            ),
        )
    }

    suspend fun updateWith(
        operationId: String,
        expectedRevision: Long,
        transform: (ContactClipboardApplyJournalEntry) -> ContactClipboardApplyJournalEntry,
    ): ContactClipboardJournalMutationResult {
        val loaded = load(operationId)
        val current = loaded.entry
        if (loaded.status == ContactClipboardOfferState.Unavailable) {
            return unavailableResult()
        }
        // For example, expectedRevision 3 against a stored revision 4 returns Stale with the
        // stored entry.
        if (current == null || current.revision != expectedRevision) {
            return staleResult(current)
        }
        val next =
            runCatching { transform(current) }
                .getOrElse { return staleResult(current) }
        if (next == current) return ContactClipboardJournalMutationResult(JournalStatus.Unchanged, current)
        // Unlike applyTransition, the transformed entry is validated here, and an invalid result
        // is Stale with nothing written.
        runCatching { next.validate() }.getOrElse { return staleResult(current) }
        val prefs = getPreferences().getOrNull() ?: return unavailableResult()
        val key = readOrCreateIntegrityKey(prefs) ?: return unavailableResult()
        val row = toEntity(key, next)
        val updated =
            runCatching {
                database.contactClipboardApplyJournalDao().updateIfRevision(
                    operationId,
                    expectedRevision,
                    row.payload,
                    row.revision,
                    row.mac,
                )
            }.getOrElse { return unavailableResult() }
        return if (updated == 1) {
            ContactClipboardJournalMutationResult(JournalStatus.Updated, next)
        } else {
            staleResult(load(operationId).entry)
        }
    }

    private fun toEntity(
        key: ByteArray,
        entry: ContactClipboardApplyJournalEntry,
    ): ContactClipboardApplyJournalEntity {
        // The same serialized string is stored and MACed, so load's MAC over the stored payload
        // matches.
        val payload = gson.toJson(entry)
        val operationId = operationIdOf(entry)
        return ContactClipboardApplyJournalEntity(
            operationId = operationId,
            payload = payload,
            revision = entry.revision,
            mac = calculateMac(key, operationId, payload, entry.revision),
        )
    }

    companion object {
        // Journal key: relay domain, owner (recipient) participant and offer id joined by '|'.
        fun operationIdOf(entry: ContactClipboardApplyJournalEntry): String =
            "${entry.relayDomain}|${entry.ownerParticipantId}|${entry.offerId}"

        private const val INTEGRITY_KEY = "integrity_key"
        private const val INTEGRITY_KEY_BYTES = 32

        /**
         * Shared by every instance in the process, so two stores cannot each generate and commit a
         * different key.
         */
        val LOCK = Any()

        // Accepts only a single strict JSON object whose optional appliedFormat is 1 or 2.
        fun validatePayload(payload: String) {
            // The strict reader rejects trailing content and lenient syntax that JsonParser would
            // accept; for example, an object followed by extra text fails here.
            JsonReader(StringReader(payload)).use { reader ->
                reader.isLenient = false
                reader.skipValue()
                require(reader.peek() == JsonToken.END_DOCUMENT)
            }
            val root = JsonParser.parseString(payload)
            require(root.isJsonObject)
            val object_ = root.asJsonObject
            if (!object_.has("appliedFormat")) return
            val value = object_.get("appliedFormat")
            require(!value.isJsonNull)
            require(value.isJsonPrimitive)
            require(value.asJsonPrimitive.isNumber)
            // The number's text must parse as an Int and print back identically: 2 passes, while
            // 2.0 or 1e0 fail toIntOrNull.
            val numeric = value.asString
            val format = numeric.toIntOrNull()
            require(format != null)
            require(format in 1..2)
            require(format.toString() == numeric)
        }

        fun readOrCreateIntegrityKey(preferences: SharedPreferences): ByteArray? =
            runCatching {
                // Reading and creating happen under the lock so the check and the write are atomic
                // within the process.
                synchronized(LOCK) {
                    preferences.getString(INTEGRITY_KEY, null)
                        ?.let { Base64.getDecoder().decode(it) }
                        ?.also { require(it.size == INTEGRITY_KEY_BYTES) }
                        ?: ByteArray(INTEGRITY_KEY_BYTES).also { generated ->
                            SecureRandom().nextBytes(generated)
                            // commit writes synchronously and its false result fails the require,
                            // so a key that was not persisted is never used to MAC a row.
                            require(
                                preferences.edit()
                                    .putString(INTEGRITY_KEY, Base64.getEncoder().encodeToString(generated))
                                    .commit(),
                            )
                        }
                }
            }.getOrNull()

        /**
         * Returns the HMAC-SHA256 as unpadded URL-safe Base64, computed over a transcript of a
         * fixed label followed by the separately encoded id, payload and revision.
         */
        fun calculateMac(
            key: ByteArray,
            operationId: String,
            payload: String,
            revision: Long,
        ): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                Mac.getInstance("HmacSHA256").apply {
                    init(SecretKeySpec(key, "HmacSHA256"))
                }.doFinal(
                    ApprovalCrypto.transcript(
                        "pritabex-contact-clipboard-apply-journal-v1",
                        ApprovalCrypto.encodeString(operationId),
                        ApprovalCrypto.encodeString(payload),
                        ApprovalCrypto.encodeLong(revision),
                    ),
                ),
            )

        fun staleResult(existing: ContactClipboardApplyJournalEntry?): ContactClipboardJournalMutationResult =
            ContactClipboardJournalMutationResult(JournalStatus.Stale, existing)

        /**
         * Unavailable never carries an entry, because nothing could be read or verified.
         */
        fun unavailableResult(): ContactClipboardJournalMutationResult =
            ContactClipboardJournalMutationResult(JournalStatus.Unavailable, null)
    }
}
