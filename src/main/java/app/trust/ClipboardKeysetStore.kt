/*
 * Holds two separate jobs in one class, and which job an object can do depends on the constructor
 * that filled its untyped slots. Built with a hidden-keys callback, it is a registry of held
 * commits keyed by arbitrary objects. Registering a key holds it, publishes the held set through a
 * StateFlow and the callback, and queues the key on an unbounded channel. Removing a key runs its
 * commit and then releases it. Built with a relay, a participant and storage callbacks, it keeps
 * contact clipboard key custody: readCustodyRecord loads and checks a version 3 JSON record or
 * migrates legacy storage, resolveRecord maps the record to a custody state, and ensureKey and
 * requestRepair store new records through writeCustodyRecord.
 */
package app.trust

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.pritabex.app.data.clipboard.ContactClipboardCustodyRecord
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactKeyRepairIntent

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext

/**
 * Each method casts the slots to the layout its own constructor wrote; context holds a private
 * lock object for the registry and the record reader for custody.
 */
class ClipboardKeysetStore {
    // The constructors share these slots; each feature reads them with its own types.
    @JvmField var context: Any? = null
    /**
     * Registry: the hidden-keys callback. Custody: the relay domain string.
     */
    @JvmField var keysetName: Any? = null
    /**
     * Registry: the committer map. Custody: the participant id string.
     */
    @JvmField var prefsName: Any? = null
    /**
     * Registry: the key channel. Custody: the record writer.
     */
    @JvmField var keyUri: Any? = null
    /**
     * Registry: the mutable held-key set. Custody: the legacy key set loader.
     */
    @JvmField var keyCommitterFlow: Any? = null
    /**
     * Registry: the read-only view of the held keys. Custody: the loader of retained legacy sets.
     */
    @JvmField var scopeState: Any? = null
    /**
     * Registry: the channel read as a flow. Custody: the Gson instance.
     */
    @JvmField var keyset: Any? = null

    constructor(onHiddenChanged: (Set<Any>) -> Unit) {
        keysetName = onHiddenChanged
        // Insertion order is kept, so notifyCommitters runs commits in the order the keys were
        // registered.
        prefsName = LinkedHashMap<Any, suspend () -> Boolean>()
        context = Any()
        // Unlimited capacity means trySend in registerCommitter never fails because the channel is
        // full.
        val channel = Channel<Any>(Channel.UNLIMITED)
        keyUri = channel
        val hiddenKeys = MutableStateFlow<Set<Any>>(emptySet())
        keyCommitterFlow = hiddenKeys
        scopeState = hiddenKeys.asStateFlow()
        // receiveAsFlow hands each queued key to only one collector, and only once.
        keyset = channel.receiveAsFlow()
    }

    /**
     * Leaves every slot null (keyset through its initializer), so this object has neither a
     * registry nor a custody scope.
     */
    constructor() {
        context = null
        keysetName = null
        prefsName = null
        keyUri = null
        keyCommitterFlow = null
        scopeState = null
    }

    /**
     * Ignores variant and leaves every slot at its null initializer.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(variant: Int)

    /**
     * Custody of one relay and participant: [read] gives the stored record JSON, [previous] the
     * key set kept before records existed, [previousRetained] the retained legacy sets, and
     * [commit] stores a record JSON.
     */
    constructor(
        relay: String,
        participant: String,
        read: () -> String?,
        commit: (String) -> Boolean,
        previous: () -> ContactKeyCustodyLoadResult,
        previousRetained: () -> List<ContactClipboardLocalKeySet>,
    ) {
        keysetName = relay
        prefsName = participant
        context = read
        keyUri = commit
        keyCommitterFlow = previous
        scopeState = previousRetained
        // Nulls are written too: the reader wants all five record fields.
        keyset = GsonBuilder().serializeNulls().create()
    }

    fun registerCommitter(key: Any, commit: suspend () -> Boolean) {
        val lock = context!!
        @Suppress("UNCHECKED_CAST")
        val committers = prefsName as LinkedHashMap<Any, suspend () -> Boolean>
        synchronized(lock) {
            // A duplicate key is ignored entirely: the first commit stays, the callback is not
            // called and nothing is queued again.
            if (committers.containsKey(key)) {
                return
            }

            committers[key] = commit

            @Suppress("UNCHECKED_CAST")
            val onHiddenChanged = keysetName as (Set<Any>) -> Unit
            @Suppress("UNCHECKED_CAST")
            val hiddenKeys = keyCommitterFlow as MutableStateFlow<Set<Any>>
            // The callback runs while the lock is held, so callers see held-set updates in the
            // same order as the map changes.
            onHiddenChanged(hiddenKeys.updateAndGet { key1 -> key1 + key })
        }

        // This is sent outside the lock; on an unbounded channel trySend does not suspend.
        @Suppress("UNCHECKED_CAST")
        (keyUri as Channel<Any>).trySend(key)
    }

    /**
     * Drops a held commit without running it.
     */
    fun unregisterCommitter(key: Any) {
        val lock = context!!
        @Suppress("UNCHECKED_CAST")
        val committers = prefsName as LinkedHashMap<Any, suspend () -> Boolean>

        synchronized(lock) {
            // An unknown key returns here, so the callback only fires for a real removal.
            committers.remove(key) ?: return

            @Suppress("UNCHECKED_CAST")
            val onHiddenChanged = keysetName as (Set<Any>) -> Unit
            @Suppress("UNCHECKED_CAST")
            val hiddenKeys = keyCommitterFlow as MutableStateFlow<Set<Any>>
            onHiddenChanged(hiddenKeys.updateAndGet { key1 -> key1 - key })
        }
    }

    /**
     * Runs every held commit. The keys are copied under the lock and each commit runs outside it,
     * so commits can suspend, and a key removed meanwhile just yields null.
     */
    suspend fun notifyCommitters() {
        val keys: List<Any>

        synchronized(context!!) {
            @Suppress("UNCHECKED_CAST")
            keys = (prefsName as LinkedHashMap<Any, suspend () -> Boolean>).keys.toList()
        }

        for (key in keys) {
            removeCommitter(key)
        }
    }

    /**
     * Returns null when the key is not held; otherwise returns the commit's result after releasing
     * the key.
     */
    suspend fun removeCommitter(key: Any): Boolean? {
        val lock = context!!
        // Because removal happens under the lock, at most one caller obtains and runs a given
        // key's commit.
        val commit: (suspend () -> Boolean)? = synchronized(lock) {
            @Suppress("UNCHECKED_CAST")
            (prefsName as LinkedHashMap<Any, suspend () -> Boolean>).remove(key)
        }

        if (commit == null) {
            return null
        }

        // A failing commit counts as not committed; the key is released either way
        var commitResult = false
        try {
            // NonCancellable lets a commit that has already left the map finish even if the caller
            // is cancelled.
            commitResult = withContext(NonCancellable) { commit() }
        } catch (e: Exception) {
        }

        // The key leaves the held set only after its commit has finished, so it still shows as
        // held while the commit runs.
        synchronized(lock) {
            @Suppress("UNCHECKED_CAST")
            val onHiddenChanged = keysetName as (Set<Any>) -> Unit
            @Suppress("UNCHECKED_CAST")
            val hiddenKeys = keyCommitterFlow as MutableStateFlow<Set<Any>>
            onHiddenChanged(hiddenKeys.updateAndGet { it - key })
        }

        return commitResult
    }

    /** The committer registry's lock (its `context` slot). */
    val lock: Any get() = context!!

    /** The held commits by key (the registry's `prefsName` slot). */
    @Suppress("UNCHECKED_CAST")
    val committers: Map<Any?, suspend () -> Boolean> get() = prefsName as Map<Any?, suspend () -> Boolean>

    /** The channel a held key is queued on for its undo snackbar (the registry's `keyUri` slot). */
    @Suppress("UNCHECKED_CAST")
    val keyQueue: Channel<Any> get() = keyUri as Channel<Any>

    /** The queued keys, each received once (the registry's `keyset` slot). */
    @Suppress("UNCHECKED_CAST")
    val queuedKeys: Flow<Any> get() = keyset as Flow<Any>

    /** The keys held now (the registry's `scopeState` slot). */
    @Suppress("UNCHECKED_CAST")
    val heldKeys: StateFlow<Set<Any>> get() = scopeState as StateFlow<Set<Any>>

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    fun listCommitterKeys(): List<Any> {
        synchronized(context!!) {
            @Suppress("UNCHECKED_CAST")
            return (prefsName as LinkedHashMap<Any, suspend () -> Boolean>).keys.toList()
        }
    }

    fun committerCount(): Int {
        synchronized(context!!) {
            @Suppress("UNCHECKED_CAST")
            return (prefsName as LinkedHashMap<Any, suspend () -> Boolean>).size
        }
    }

    /** Generates a custody set without touching Android storage or the directory relay. */
    fun generateKeySet(): ContactClipboardLocalKeySet {
        // The P-256 pair whose public key goes in the clipboard agreement field.
        val clip = KeyPairGenerator.getInstance("EC")
            .apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
        // A separate P-256 pair; its private key signs the public set below.
        val directory = KeyPairGenerator.getInstance("EC")
            .apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
        val relayDomain = keysetName as String
        val participantId = prefsName as String
        // A fresh random id on each call, so two calls never return the same key set id.
        val keySetId = UUID.randomUUID().toString()
        val clipAgreement = ContactClipboardPublicKeySet.rawPublicKey(clip.public)
        val directoryAuthentication = ContactClipboardPublicKeySet.rawPublicKey(directory.public)
        // The canonical origin and the UUID parse-and-format put both ids in the form the custody
        // checks compare. A participant id that is not a UUID throws IllegalArgumentException.
        var unsigned = ContactClipboardPublicKeySet(
            ApprovalCrypto.canonicalOrigin(relayDomain),
            UUID.fromString(participantId).toString(),
            UUID.fromString(keySetId).toString(),
            clipAgreement,
            directoryAuthentication,
            ByteArray(64),
        )
        // Signs the canonical bytes of the set before selfSignature is filled in.
        val signer = Signature.getInstance("SHA256withECDSA").apply {
            initSign(directory.private)
            update(unsigned.canonicalBytes())
        }
        // The JCA signature comes in DER encoding; the set stores the raw form returned by
        // derToRawSignature.
        unsigned = unsigned.copy(selfSignature = ApprovalCrypto.derToRawSignature(signer.sign()))
        // Throws if the signed set fails validation; the private keys are returned in their JCA
        // encoded form.
        unsigned.validate()
        return ContactClipboardLocalKeySet(
            unsigned,
            clip.private.encoded,
            directory.private.encoded,
        )
    }

    /** Allows only the missing-to-production transition to replace durable custody. */
    fun ensureKey(key: ContactClipboardLocalKeySet): ContactKeyCustodyLoadResult {
        try {
            // Legacy-scoped sets can never become the active set through this path.
            validateKeySet(key, rejectLegacy = true)
            val record = readCustodyRecord() ?: return unavailableResult()
            val current = resolveRecord(record)
            // If the same set is already active and Ready, this returns it without writing, so
            // repeating the call is harmless.
            if (current.status == CustodyState.Ready && MessageDigest.isEqual(
                    current.keySet!!.publicKeySet.hash(), key.publicKeySet.hash()
                )
            ) {
                return current
            }
            // Every other state, such as a different Ready set, a prepared repair or a legacy
            // alias, is refused.
            if (current.status != CustodyState.Missing) return unavailableResult()
            return writeCustodyRecord(record.copy(active = key))
        } catch (e: Exception) {
            return unavailableResult()
        }
    }

    fun findKeySetByHash(hash: ByteArray): ContactKeyCustodyLoadResult {
        // Any hash that is not 32 bytes is refused without reading storage.
        if (hash.size != 32) return unavailableResult()
        val record = readCustodyRecord() ?: return unavailableResult()
        // Retained sets are searched before the active one, and the first match wins.
        val key = (record.retained + listOfNotNull(record.active)).firstOrNull {
            MessageDigest.isEqual(it.publicKeySet.hash(), hash)
        } ?: return ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)

        // The status comes from the scope of the matched set itself, not from the record's
        // resolved state.
        return ContactKeyCustodyLoadResult(
            ContactClipboardKeyStore.custodyScope(
                keysetName as String,
                prefsName as String,
                key.publicKeySet.relayDomain,
                key.publicKeySet.participantId,
            ),
            key,
            null,
        )
    }

    fun requestRepair(
        expectedDirectoryRevision: Long,
        expectedGrantEpoch: Long,
        publishExistingRekey: Boolean,
    ): ContactKeyCustodyLoadResult {
        // A directory revision of 0 is allowed, but the grant epoch must be at least 1;
        // readCustodyRecord checks the same ranges.
        if (expectedDirectoryRevision < 0 || expectedGrantEpoch <= 0) return unavailableResult()
        val record = readCustodyRecord() ?: return unavailableResult()
        // An existing intent makes this call a retry. For example, a stored revision of 5 and
        // epoch of 2 asked again with 5, 2 and the same flag returns the prepared repair
        // unchanged, while 5 and 3 is refused. No second pending set is generated.
        record.repair?.let { repair ->
            return if (repair.expectedDirectoryRevision == expectedDirectoryRevision &&
                repair.expectedGrantEpoch == expectedGrantEpoch &&
                repair.publishExistingRekey == publishExistingRekey
            ) resolveRecord(record) else unavailableResult()
        }
        val current = resolveRecord(record).status
        // Repair starts only from LegacyAlias, or from Ready when publishExistingRekey is true.
        // Missing, or Ready without the flag, is refused.
        if (current != CustodyState.LegacyAlias && !(current == CustodyState.Ready && publishExistingRekey)) {
            return unavailableResult()
        }
        // The active and retained sets stay as they are; only pending and repair are added.
        val pending = generateKeySet()
        return writeCustodyRecord(
            record.copy(
                pending = pending,
                repair = ContactKeyRepairIntent(
                    resetId = UUID.randomUUID().toString(),
                    expectedDirectoryRevision = expectedDirectoryRevision,
                    expectedGrantEpoch = expectedGrantEpoch,
                    publishExistingRekey = publishExistingRekey,
                ),
            ),
        )
    }

    /**
     * Throws on any failure and returns nothing on success.
     */
    fun validateKeySet(
        key: ContactClipboardLocalKeySet,
        rejectLegacy: Boolean,
    ) {
        val relayDomain = keysetName as String
        val participantId = prefsName as String
        // The participant must match exactly; how the relay domain relates is decided by
        // custodyScope.
        require(key.publicKeySet.participantId == participantId)
        when (
            ContactClipboardKeyStore.custodyScope(
                relayDomain,
                participantId,
                key.publicKeySet.relayDomain,
                key.publicKeySet.participantId,
            )
        ) {
            CustodyState.Ready -> key.publicKeySet.validate()
            // Legacy-scoped sets pass only when rejectLegacy is false, and then only through the
            // repair-specific legacy check.
            CustodyState.LegacyAlias -> {
                require(!rejectLegacy)
                key.publicKeySet.validateRetainedLegacyForRepair(relayDomain, participantId)
            }
            else -> error("Invalid custody scope")
        }
        // Runs for every set that passes the scope check.
        key.validatePrivateKeyBinding()
    }

    fun resolveRecord(
        record: ContactClipboardCustodyRecord,
    ): ContactKeyCustodyLoadResult {
        // A pending set takes precedence over the active one, so a record in repair reports
        // RepairPrepared.
        record.pending?.let {
            return ContactKeyCustodyLoadResult(
                CustodyState.RepairPrepared,
                it,
                record.repair,
            )
        }
        // Without a pending or an active set the state is Missing.
        val active = record.active ?: return ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)
        return ContactKeyCustodyLoadResult(
            ContactClipboardKeyStore.custodyScope(
                keysetName as String,
                prefsName as String,
                active.publicKeySet.relayDomain,
                active.publicKeySet.participantId,
            ),
            active,
            null,
        )
    }

    fun readCustodyRecord(): ContactClipboardCustodyRecord? {
        try {
            val relayDomain = keysetName as String
            // The relay domain must equal its own canonical origin.
            require(ApprovalCrypto.canonicalOrigin(relayDomain) == relayDomain)
            ApprovalCrypto.requireValidParticipantId(prefsName as String)
            @Suppress("UNCHECKED_CAST")
            val encoded = (context as () -> String?)()
            val record: ContactClipboardCustodyRecord
            if (encoded != null) {
                val object_ = JsonParser.parseString(encoded).asJsonObject
                // Missing or extra keys are rejected. For example, a record saved without its null
                // pending field would fail here.
                require(
                    object_.keySet() == setOf(
                        "version",
                        "active",
                        "retained",
                        "pending",
                        "repair"
                    )
                )
                // version must be a JSON number whose text is exactly 3. The string "3" fails
                // isNumber, and 3.0 reads back as "3.0".
                require(
                    object_.get("version").isJsonPrimitive &&
                        object_.getAsJsonPrimitive("version").isNumber &&
                        object_.get("version").asString == "3"
                )
                require(object_.get("retained").isJsonArray)
                // A null result from Gson is turned into an exception, so it ends as a null
                // return.
                record = (keyset as Gson).fromJson(object_, ContactClipboardCustodyRecord::class.java)
                    ?: throw IllegalArgumentException("Failed requirement.")
            } else {
                @Suppress("UNCHECKED_CAST")
                val legacy = (keyCommitterFlow as () -> ContactKeyCustodyLoadResult)()
                @Suppress("UNCHECKED_CAST")
                val retained = (scopeState as () -> List<ContactClipboardLocalKeySet>)()
                val legacyKey = legacy.keySet
                record = when (legacy.status) {
                    // Legacy Missing becomes a default record; the empty-record check below lets
                    // it through because encoded is null.
                    CustodyState.Missing -> ContactClipboardCustodyRecord()

                    // The active set is removed from retained by hash, so the same set is never
                    // both active and retained.
                    CustodyState.Ready, CustodyState.LegacyAlias -> {
                        val active = requireNotNull(legacyKey)
                        ContactClipboardCustodyRecord(
                            active = active,
                            retained = retained.filterNot {
                                MessageDigest.isEqual(
                                    it.publicKeySet.hash(), active.publicKeySet.hash()
                                )
                            },
                        )
                    }

                    // A legacy prepared repair carries no active set.
                    CustodyState.RepairPrepared -> ContactClipboardCustodyRecord(
                        retained = retained,
                        pending = requireNotNull(legacyKey),
                        repair = requireNotNull(legacy.repair),
                    )

                    // The migrated record is only returned here; it reaches storage when
                    // writeCustodyRecord next saves a record.
                    CustodyState.Unavailable -> return null
                }
            }
            require(record.version == 3)
            // A stored record holding neither an active nor a pending set is rejected.
            require(encoded == null || record.active != null || record.pending != null)
            // The active and retained sets may be legacy-scoped, but the pending set below must
            // not be.
            record.active?.let { validateKeySet(it, rejectLegacy = false) }
            record.retained.forEach { validateKeySet(it, rejectLegacy = false) }
            // pending and repair must be present together or absent together.
            require((record.pending == null) == (record.repair == null))
            record.pending?.let { validateKeySet(it, rejectLegacy = true) }
            record.repair?.let {
                require(it.resetId.isNotBlank())
                require(it.expectedDirectoryRevision >= 0 && it.expectedGrantEpoch > 0)
            }
            // Any exception above falls into the empty catch, and the method returns null, which
            // callers map to Unavailable.
            return record
        } catch (e: Exception) {
        }
        return null
    }

    fun writeCustodyRecord(
        record: ContactClipboardCustodyRecord,
    ): ContactKeyCustodyLoadResult {
        try {
            val json = (keyset as Gson).toJson(record)
            @Suppress("UNCHECKED_CAST")
            val saveCustodyPayload = keyUri as (String) -> Boolean
            // A false return from the writer means nothing was stored.
            if (!saveCustodyPayload(json)) return unavailableResult()
            // The stored record is read back and checked again, so a record that saved but fails
            // the reader's checks still returns Unavailable.
            return readCustodyRecord()?.let(::resolveRecord) ?: unavailableResult()
        } catch (e: Exception) {
            return unavailableResult()
        }
    }

    /**
     * The only failure result these methods return: Unavailable, with no key set and no repair.
     */
    companion object {
        @JvmStatic
        fun unavailableResult(): ContactKeyCustodyLoadResult =
            ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
    }
}
