package app.trust

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.util.SparseIntArray

import androidx.core.app.FrameMetricsAggregator
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pritabex.app.data.clipboard.ContactClipboardCustodyRecord
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ContactKeyRepairIntent

import io.sentry.android.core.SentryAndroidOptions

import java.io.ByteArrayInputStream
import java.io.CharConversionException
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.ProviderException
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.WeakHashMap

import app.ui.files.AppUtils

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.withContext

/**
 * Each slot's type depends on which constructor or setup call filled it, so every member casts to
 * the type its own feature stores there.
 */
class ClipboardKeysetStore {
    // The constructors share these slots; each feature reads them with its own types.
    @JvmField var context: Any? = null
    @JvmField var keysetName: Any? = null
    @JvmField var prefsName: Any? = null
    @JvmField var keyUri: Any? = null
    @JvmField var keyCommitterFlow: Any? = null
    @JvmField var scopeState: Any? = null
    @JvmField var keyset: Any? = null

    /**
     * The lock object, committer map, unlimited channel and hidden-key state flow must all be set
     * before any committer method runs, since those methods use `!!` and unchecked casts.
     */
    constructor(onHiddenChanged: (Set<Any>) -> Unit) {
        keysetName = onHiddenChanged
        prefsName = LinkedHashMap<Any, suspend () -> Boolean>()
        context = Any()
        val channel = Channel<Any>(Channel.UNLIMITED)
        keyUri = channel
        val hiddenKeys = MutableStateFlow<Set<Any>>(emptySet())
        keyCommitterFlow = hiddenKeys
        scopeState = hiddenKeys.asStateFlow()
        keyset = channel.receiveAsFlow()
    }

    constructor() {
        context = null
        keysetName = null
        prefsName = null
        keyUri = null
        keyCommitterFlow = null
        scopeState = null
    }

    constructor(
        context: Context,
        configuration: s2.d_2,
        workTaskExecutor: d3.b_2,
        foregroundProcessor: t2.d_2,
        workDatabase: WorkDatabase,
        workSpec: WorkSpec,
        tags: ArrayList<String>,
    ) {
        keysetName = configuration
        prefsName = workTaskExecutor
        this.context = foregroundProcessor
        keyUri = workDatabase
        keyCommitterFlow = workSpec
        scopeState = tags
        keyset = context.applicationContext
        j8.t(6)
    }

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
        keyset = Gson()
    }

    /**
     * A null prefsName is allowed and later selects the default shared preferences.
     */
    fun configure(context: Context?, keysetName: String?, prefsName: String?) {
        require(context != null) { "need an Android context" }
        require(keysetName != null) { "need a keyset name" }
        this.context = context
        this.keysetName = keysetName
        this.prefsName = prefsName
    }

    /**
     * Only this prefix is accepted. Once keyUri is set, stored keysets are treated as encrypted
     * with the master key.
     */
    fun withMasterKeyUri(uri: String) {
        require(uri.startsWith("android-keystore://")) { "key URI must start with android-keystore://" }
        keyUri = uri
    }

    fun attachFrameMetrics(activity: Activity) {
        val frameMetricsLock = scopeState as io.sentry.util.a_2
        frameMetricsLock.f()
        frameMetricsLock.use {
            // The lock is already held here, so returning early still releases it through `use`.
            if (!isFramesTrackingEnabled) {
                return
            }
            runOnMainThread(io.sentry.android.core.b_2(this, activity, 0), "FrameMetricsAggregator.add")
            collectFrameStats()?.let { frameStats ->
                @Suppress("UNCHECKED_CAST")
                (keyUri as WeakHashMap<Activity, io.sentry.android.core.c_2>)[activity] = frameStats
            }
        }
    }

    fun collectFrameStats(): io.sentry.android.core.c_2? {
        // Returns null both when tracking is off and when the flag in keyset is false, so callers
        // cannot tell these cases apart.
        if (!isFramesTrackingEnabled || !((keyset as io.sentry.util.f_2<*>).a() as Boolean)) {
            return null
        }
        val aggregator = (keysetName as io.sentry.util.f_2<*>).a() as FrameMetricsAggregator
        @Suppress("UNCHECKED_CAST")
        val metrics = aggregator.a.b as Array<SparseIntArray?>
        var totalFrames = 0
        var slowFrames = 0
        var frozenFrames = 0

        val durations = if (metrics.isNotEmpty()) metrics[0] else null
        if (durations != null) {
            for (i in 0 until durations.size()) {
                val key = durations.keyAt(i)
                val count = durations.valueAt(i)
                totalFrames += count

                // Frozen is checked first, so a bucket counts as frozen or slow, never both; every
                // bucket still adds to the total. For example, a key of 20 with count 3 plus a key
                // of 800 with count 1 gives total 4, slow 3, frozen 1.
                when {
                    key > 700 -> frozenFrames += count
                    key > 16 -> slowFrames += count
                }
            }
        }

        return io.sentry.android.core.c_2(totalFrames, slowFrames, frozenFrames)
    }

    val isFramesTrackingEnabled: Boolean
        get() {
            val options = prefsName as SentryAndroidOptions
            // Tracking is also off whenever performance V2 is enabled, even when frames tracking
            // is on.
            return (keyset as io.sentry.util.f_2<*>).a() as Boolean &&
                options.isEnableFramesTracking && !options.isEnablePerformanceV2
        }

    /**
     * Runs the runnable inline when the check passes, otherwise posts it. A throw from either path
     * is swallowed and is only logged when a name is given.
     */
    fun runOnMainThread(runnable: Runnable, name: String?) {
        try {
            if (io.sentry.android.core.internal.util.f_2.a.c()) {
                runnable.run()
                return
            }
            val mainHandler = keyCommitterFlow as io.sentry.android.core.n0_2
            (mainHandler.a as Handler).post(io.sentry.android.core.d1_2(this, runnable, name, 1))
        } catch (e: Throwable) {
            if (name != null) {
                (prefsName as SentryAndroidOptions).logger.j(io.sentry.k5_2.WARNING, "Failed to execute $name")
            }
        }
    }

    /**
     * This locks both the instance and the shared y4.a_2.b monitor, so keyset reads and creation
     * do not interleave with other holders of that monitor.
     */
    @Synchronized
    fun getKeysetHandle(): y4.a_2 {
        require(keysetName as String? != null) { "keysetName cannot be null" }

        synchronized(y4.a_2.b) {
            val bytes = readKeysetBytes(context as Context, keysetName as String?, prefsName as String?)

            // If nothing is stored, a new keyset is created. The master key handle is fetched
            // first so createKeyset can encrypt with it; when it is null the keyset is written
            // unencrypted.
            if (bytes == null) {
                if (keyUri as String? != null) {
                    keyCommitterFlow = createMasterKeyHandle()
                }
                keyset = createKeyset()
            } else if (keyUri as String? != null) {
                keyset = readEncryptedKeyset(bytes)
            } else {
                keyset = parseKeyset(bytes)
            }

            return y4.a_2(this)
        }
    }

    /**
     * Fallback order: if the keystore cannot load the master key, the bytes are parsed as a
     * plaintext keyset. Only when that also fails is the keystore error rethrown.
     */
    fun readEncryptedKeyset(keyset: ByteArray): s4.f_2 {
        val keystoreFailure: Exception? = try {
            keyCommitterFlow = y4.c_2().c(keyUri as String?)
            null
        } catch (e: GeneralSecurityException) {
            e
        } catch (e: ProviderException) {
            e
        }
        if (keystoreFailure != null) {
            try {
                val manager = parseKeyset(keyset)
                Log.w("a", "cannot use Android Keystore, it'll be disabled", keystoreFailure)
                return manager
            } catch (e: IOException) {
                throw keystoreFailure
            }
        }

        // If decryption fails, the bytes may be a plaintext keyset written while the keystore was
        // unusable. The original decryption error is surfaced only if plaintext parsing fails too.
        val readFailure: Exception = try {
            val handle = a4.b_2.m0(s4.f_2(ByteArrayInputStream(keyset), 1), keyCommitterFlow as y4.b_2)
            return s4.f_2((handle.b as d5.r1_2).v() as d5.o1_2, 3)
        } catch (e: IOException) {
            e
        } catch (e: GeneralSecurityException) {
            e
        }
        try {
            return parseKeyset(keyset)
        } catch (e: IOException) {
            throw readFailure
        }
    }

    /**
     * Returns null, meaning no encryption, when the keystore cannot be reached or a freshly
     * generated key cannot be loaded. It throws only when a key already existed and will not load.
     */
    fun createMasterKeyHandle(): y4.b_2? {
        val client = y4.c_2()
        val generated: Boolean
        try {
            generated = y4.c_2.a(keyUri as String?)
        } catch (e: GeneralSecurityException) {
            Log.w("a", "cannot use Android Keystore, it'll be disabled", e)
            return null
        } catch (e: ProviderException) {
            Log.w("a", "cannot use Android Keystore, it'll be disabled", e)
            return null
        }

        val failure: Exception = try {
            return client.c(keyUri as String?)
        } catch (e: GeneralSecurityException) {
            e
        } catch (e: ProviderException) {
            e
        }
        // A key that already existed but cannot be used is irrecoverable
        if (!generated) {
            throw KeyStoreException("the master key ${keyUri as String?} exists but is unusable", failure)
        }
        Log.w("a", "cannot use Android Keystore, it'll be disabled", failure)
        return null
    }

    fun createKeyset(): s4.f_2 {
        // Without a key template no keyset can be generated, so this check fails before anything
        // is written.
        if (scopeState as s4.g_2? == null) {
            throw GeneralSecurityException("cannot read or generate keyset")
        }
        val manager = s4.f_2(d5.r1_2.C(), 3)
        val template = scopeState as s4.g_2
        synchronized(manager) {
            manager.a(template.a)
        }
        val keyId = s4.p_2.a(manager.c().b as d5.r1_2).y().A()
        // The new key is found by id and made primary. A missing or non-enabled key is an error
        // rather than leaving a keyset without a usable primary.
        synchronized(manager) {
            var index = 0
            while (true) {
                val keysetProto = (manager.b as d5.o1_2).c as d5.r1_2
                if (index >= keysetProto.z()) {
                    throw GeneralSecurityException("key not found: $keyId")
                }
                val key = keysetProto.y(index)
                if (key.B() == keyId) {
                    if (key.D() != d5.k1_2.ENABLED) {
                        throw GeneralSecurityException("cannot set key as primary because it's not enabled: $keyId")
                    }
                    val builder = manager.b as d5.o1_2
                    builder.e()
                    d5.r1_2.w(builder.c as d5.r1_2, keyId)
                    break
                }
                index++
            }
        }

        val appContext = (context as Context).applicationContext
        val name = keysetName as String?
        val prefs = prefsName as String?
        requireNotNull(name) { "keysetName cannot be null" }
        val editor = if (prefs == null) {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
        } else {
            appContext.getSharedPreferences(prefs, 0).edit()
        }
        // The commit() result is checked on both branches, so a failed preference write surfaces
        // as an IOException rather than a keyset that was never persisted.
        val masterKey = keyCommitterFlow as y4.b_2?
        if (masterKey != null) {
            val handle = manager.c()
            // Encryption and the check decryption must use the same empty associated data, or the
            // round trip fails.
            val associatedData = ByteArray(0)
            val keysetProto = handle.b as d5.r1_2
            val encrypted = masterKey.a(keysetProto.e(), associatedData)
            try {
                // The encrypted keyset must decrypt back to the same keyset before it is stored
                val decrypted = d5.r1_2.E(
                    masterKey.b(encrypted, associatedData),
                    com.google.crypto.tink.shaded.protobuf.s_2.a(),
                )
                if (decrypted != keysetProto) {
                    throw GeneralSecurityException("cannot encrypt keyset")
                }
            } catch (e: com.google.crypto.tink.shaded.protobuf.g0) {
                throw GeneralSecurityException("invalid keyset, corrupted key material")
            }
            val builder = d5.z0_2.z()
            val encryptedBytes = com.google.crypto.tink.shaded.protobuf.j_2.c(encrypted, 0, encrypted.size)
            builder.e()
            d5.z0_2.w(builder.c as d5.z0_2, encryptedBytes)
            val info = s4.p_2.a(keysetProto)
            builder.e()
            d5.z0_2.x(builder.c as d5.z0_2, info)
            if (!editor.putString(name, io.sentry.config.a_2.m((builder.b() as d5.z0_2).e())).commit()) {
                throw IOException("Failed to write to SharedPreferences")
            }
        } else if (!editor.putString(name, io.sentry.config.a_2.m((manager.c().b as d5.r1_2).e())).commit()) {
            throw IOException("Failed to write to SharedPreferences")
        }
        return manager
    }

    /**
     * A duplicate key returns without replacing the callback, notifying, or sending to the
     * channel. The hidden-set callback runs while holding the lock.
     */
    fun registerCommitter(key: Any, commit: suspend () -> Boolean) {
        val lock = context!!
        @Suppress("UNCHECKED_CAST")
        val committers = prefsName as LinkedHashMap<Any, suspend () -> Boolean>
        synchronized(lock) {
            if (committers.containsKey(key)) {
                return
            }

            committers[key] = commit
        }

        synchronized(lock) {
            @Suppress("UNCHECKED_CAST")
            val onHiddenChanged = keysetName as (Set<Any>) -> Unit
            @Suppress("UNCHECKED_CAST")
            val hiddenKeys = keyCommitterFlow as MutableStateFlow<Set<Any>>
            onHiddenChanged(hiddenKeys.updateAndGet { key1 -> key1 + key })
        }

        // The channel is unlimited, so trySend does not drop the key for lack of capacity.
        @Suppress("UNCHECKED_CAST")
        (keyUri as Channel<Any>).trySend(key)
    }

    /**
     * An unregistered key returns without calling onHiddenChanged. Unlike registration, nothing is
     * sent on the channel.
     */
    fun unregisterCommitter(key: Any) {
        val lock = context!!
        @Suppress("UNCHECKED_CAST")
        val committers = prefsName as LinkedHashMap<Any, suspend () -> Boolean>

        synchronized(lock) {
            committers.remove(key) ?: return
        }

        synchronized(lock) {
            @Suppress("UNCHECKED_CAST")
            val onHiddenChanged = keysetName as (Set<Any>) -> Unit
            @Suppress("UNCHECKED_CAST")
            val hiddenKeys = keyCommitterFlow as MutableStateFlow<Set<Any>>
            onHiddenChanged(hiddenKeys.updateAndGet { key1 -> key1 - key })
        }
    }

    /**
     * Keys are copied under the lock and commits run after it is released. Keys registered after
     * the copy are not run in this pass.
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
     * Removing under the lock before running means each commit runs at most once across concurrent
     * callers. Returns null when the key was not registered.
     */
    suspend fun removeCommitter(key: Any): Boolean? {
        val lock = context!!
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
            // NonCancellable lets the commit finish even if the caller is cancelled, so the hidden
            // set is still updated afterwards.
            commitResult = withContext(NonCancellable) { commit() }
        } catch (e: Exception) {
        }

        synchronized(lock) {
            @Suppress("UNCHECKED_CAST")
            val onHiddenChanged = keysetName as (Set<Any>) -> Unit
            @Suppress("UNCHECKED_CAST")
            val hiddenKeys = keyCommitterFlow as MutableStateFlow<Set<Any>>
            onHiddenChanged(hiddenKeys.updateAndGet { it - key })
        }

        return commitResult
    }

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
        // Two separate P-256 pairs are made: one for clipboard agreement and one that signs the
        // directory entry.
        val clip = KeyPairGenerator.getInstance("EC")
            .apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
        val directory = KeyPairGenerator.getInstance("EC")
            .apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
        val relayDomain = keysetName as String
        val participantId = prefsName as String
        val keySetId = UUID.randomUUID().toString()
        val clipAgreement = ContactClipboardPublicKeySet.rawPublicKey(clip.public)
        val directoryAuthentication = ContactClipboardPublicKeySet.rawPublicKey(directory.public)
        // The set is signed with a zeroed 64-byte signature field, then the real signature
        // replaces it. The UUID round trips throw on a malformed participantId.
        var unsigned = ContactClipboardPublicKeySet(
            ApprovalCrypto.canonicalOrigin(relayDomain),
            UUID.fromString(participantId).toString(),
            UUID.fromString(keySetId).toString(),
            clipAgreement,
            directoryAuthentication,
            ByteArray(64),
        )
        val signer = Signature.getInstance("SHA256withECDSA").apply {
            initSign(directory.private)
            update(unsigned.canonicalBytes())
        }
        unsigned = unsigned.copy(selfSignature = ApprovalCrypto.derToRawSignature(signer.sign()))
        unsigned.validate()
        return ContactClipboardLocalKeySet(
            unsigned,
            clip.private.encoded,
            directory.private.encoded,
        )
    }

    /** Allows only the missing-to-production transition to replace durable custody. */
    fun ensureKey(key: ContactClipboardLocalKeySet): ContactKeyCustodyLoadResult {
        // If the stored key already has the same public-set hash, it is returned unchanged, so
        // repeated calls are idempotent. Any other non-Missing state refuses the write, and any
        // exception becomes Unavailable.
        try {
            validateKeySet(key, rejectLegacy = true)
            val record = readCustodyRecord() ?: return unavailableResult()
            val current = resolveRecord(record)
            if (current.status == CustodyState.Ready && MessageDigest.isEqual(
                    current.keySet!!.publicKeySet.hash(), key.publicKeySet.hash()
                )
            ) {
                return current
            }
            if (current.status != CustodyState.Missing) return unavailableResult()
            return writeCustodyRecord(record.copy(active = key))
        } catch (e: Exception) {
            return unavailableResult()
        }
    }

    fun findKeySetByHash(hash: ByteArray): ContactKeyCustodyLoadResult {
        // Any hash not exactly 32 bytes is rejected before storage is read.
        if (hash.size != 32) return unavailableResult()
        val record = readCustodyRecord() ?: return unavailableResult()
        // Retained keys are searched before the active one, and the first match wins. No match
        // reports Missing rather than Unavailable.
        val key = (record.retained + listOfNotNull(record.active)).firstOrNull {
            MessageDigest.isEqual(it.publicKeySet.hash(), hash)
        } ?: return ContactKeyCustodyLoadResult(CustodyState.Missing, null, null)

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
        // A revision of 0 is accepted but an epoch must be positive, the same bounds
        // readCustodyRecord enforces on stored repairs.
        if (expectedDirectoryRevision < 0 || expectedGrantEpoch <= 0) return unavailableResult()
        val record = readCustodyRecord() ?: return unavailableResult()
        // An existing repair intent is returned again only for an identical request, so retries
        // are idempotent and a conflicting request is refused.
        record.repair?.let { repair ->
            return if (repair.expectedDirectoryRevision == expectedDirectoryRevision &&
                repair.expectedGrantEpoch == expectedGrantEpoch &&
                repair.publishExistingRekey == publishExistingRekey
            ) resolveRecord(record) else unavailableResult()
        }
        val current = resolveRecord(record).status
        // A repair may start only from a legacy alias, or from a ready key when an existing rekey
        // is being published.
        if (current != CustodyState.LegacyAlias && !(current == CustodyState.Ready && publishExistingRekey)) {
            return unavailableResult()
        }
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

    fun validateKeySet(
        key: ContactClipboardLocalKeySet,
        rejectLegacy: Boolean,
    ) {
        val relayDomain = keysetName as String
        val participantId = prefsName as String
        // The participant must match exactly before scope is checked. Legacy-alias keys pass only
        // when rejectLegacy is false.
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
            CustodyState.LegacyAlias -> {
                require(!rejectLegacy)
                key.publicKeySet.validateRetainedLegacyForRepair(relayDomain, participantId)
            }
            else -> error("Invalid custody scope")
        }
        key.validatePrivateKeyBinding()
    }

    fun resolveRecord(
        record: ContactClipboardCustodyRecord,
    ): ContactKeyCustodyLoadResult {
        // A pending key takes precedence over the active one, so a prepared repair is reported
        // until pending is cleared.
        record.pending?.let {
            return ContactKeyCustodyLoadResult(
                CustodyState.RepairPrepared,
                it,
                record.repair,
            )
        }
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
                // The stored object must have exactly these five fields; any extra or missing
                // field rejects the record.
                require(
                    object_.keySet() == setOf(
                        "version",
                        "active",
                        "retained",
                        "pending",
                        "repair"
                    )
                )
                // Version must be a JSON number whose text is exactly "3", so a value like 3.0 is
                // rejected.
                require(
                    object_.get("version").isJsonPrimitive &&
                        object_.getAsJsonPrimitive("version").isNumber &&
                        object_.get("version").asString == "3"
                )
                require(object_.get("retained").isJsonArray)
                record = (keyset as Gson).fromJson(object_, ContactClipboardCustodyRecord::class.java)
                    ?: throw IllegalArgumentException("Failed requirement.")
            } else {
                // With no stored payload, a record is built from the legacy state. The active key
                // is removed from the retained list so it is not kept twice.
                @Suppress("UNCHECKED_CAST")
                val legacy = (keyCommitterFlow as () -> ContactKeyCustodyLoadResult)()
                @Suppress("UNCHECKED_CAST")
                val retained = (scopeState as () -> List<ContactClipboardLocalKeySet>)()
                val legacyKey = legacy.keySet
                record = when (legacy.status) {
                    CustodyState.Missing -> ContactClipboardCustodyRecord()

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

                    CustodyState.RepairPrepared -> ContactClipboardCustodyRecord(
                        retained = retained,
                        pending = requireNotNull(legacyKey),
                        repair = requireNotNull(legacy.repair),
                    )

                    CustodyState.Unavailable -> return null
                }
            }
            require(record.version == 3)
            // A stored payload must hold an active or pending key; only a record built from legacy
            // state may be empty.
            require(encoded == null || record.active != null || record.pending != null)
            record.active?.let { validateKeySet(it, rejectLegacy = false) }
            record.retained.forEach { validateKeySet(it, rejectLegacy = false) }
            // Pending and repair must both be present or both be absent.
            require((record.pending == null) == (record.repair == null))
            record.pending?.let { validateKeySet(it, rejectLegacy = true) }
            record.repair?.let {
                require(it.resetId.isNotBlank())
                require(it.expectedDirectoryRevision >= 0 && it.expectedGrantEpoch > 0)
            }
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
            if (!saveCustodyPayload(json)) return unavailableResult()
            // The saved record is read back and validated, so the result reflects what storage now
            // holds rather than the input.
            return readCustodyRecord()?.let(::resolveRecord) ?: unavailableResult()
        } catch (e: Exception) {
            return unavailableResult()
        }
    }

    companion object {
        @JvmStatic
        fun readKeysetBytes(context: Context, name: String?, prefsName: String?): ByteArray? {
            requireNotNull(name) { "keysetName cannot be null" }

            val appContext = context.applicationContext
            val prefs = if (prefsName == null) {
                PreferenceManager.getDefaultSharedPreferences(appContext)
            } else {
                appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            }

            try {
                val value = prefs.getString(name, null) ?: return null
                return io.sentry.config.a_2.f(value)
            } catch (e: ClassCastException) {
                throw CharConversionException(
                    "can't read keyset; the pref value $name is not a valid hex string"
                )
            } catch (e: IllegalArgumentException) {
                throw CharConversionException(
                    "can't read keyset; the pref value $name is not a valid hex string"
                )
            }
        }

        @JvmStatic
        fun parseKeyset(keyset: ByteArray): s4.f_2 {
            val readerIs = ByteArrayInputStream(keyset)
            val parsed: d5.r1_2
            try {
                parsed = d5.r1_2.D(readerIs, com.google.crypto.tink.shaded.protobuf.s_2.a())
            } finally {
                readerIs.close()
            }
            val handle = a4.b_2.V(parsed)
            return s4.f_2((handle.b as d5.r1_2).v() as d5.o1_2, 3)
        }

        @JvmStatic
        fun unavailableResult(): ContactKeyCustodyLoadResult =
            ContactKeyCustodyLoadResult(CustodyState.Unavailable, null, null)
    }
}
