package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.db.OutboxDao
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * The files state that the transfer callbacks publish to ([TransferStateResetTask],
 * [ManualTransferRefreshAction], [ClipboardResultUpdater]): the inbox and outbox refresh flags and
 * messages, the reasons last reported, the devices and the selected key with its entries.
 * [FileRepository] holds it.
 */
abstract class ClipSyncHost {
    /** The session store whose signed-in session the files state belongs to. */
    abstract val session: EncryptedSessionStore

    /** The outbox store the retried sync attempts read. */
    abstract val outboxDao: OutboxDao

    /** Serialises the resolution of inbox files to local copies (ManualTransferSyncCoroutine case 1). */
    val mutex = Mutex()

    @JvmField val downloadScope = MutableStateFlow<List<Any?>>(emptyList())
    @JvmField val errorFlow = MutableStateFlow(false)
    @JvmField val downloadFlow = MutableStateFlow(false)
    @JvmField val pausedFlow = MutableStateFlow(false)
    @JvmField val eventFlow = MutableStateFlow(false)
    @JvmField val cacheFlow = MutableStateFlow(false)
    @JvmField val dataFlow = MutableStateFlow<String?>(null)
    @JvmField val outboxMessageFlow = MutableStateFlow<String?>(null)
    @JvmField val summaryFlow = MutableStateFlow<Any?>(null)
    @JvmField val errorState = MutableStateFlow<String?>(null)
    @JvmField val lastError2 = AtomicReference<String?>(null)
    @JvmField val downloadStatusReason = AtomicReference<String?>(null)
    @JvmField val lastError3 = AtomicReference<String?>(null)
    @JvmField val activeUploadIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @JvmField @Volatile var activeDeviceId: String? = null
    @JvmField val devices = MutableStateFlow<List<Any?>>(emptyList())
    @JvmField @Volatile var activeDevice: Any? = null
    @JvmField val offers = MutableStateFlow<List<Any?>>(emptyList())
    val entries = MutableStateFlow<List<Any?>>(emptyList())
    val entriesComplete = MutableStateFlow(false)
    @Volatile var selectedKey: String? = null
    val selectedKeyEntries = MutableStateFlow<List<Any?>>(emptyList())

    /** Shows [code] as the files error; the next reset clears it. */
    fun reportFileIssue(code: String) {
        errorState.value = code
    }

    // The contact file offers' refresh held (TaskAction case 14), kept as ManualTransferRefreshAction
    // keeps the inbox and outbox ones: the flag, the held offer id and the first reason reported.
    val refreshHeld = MutableStateFlow(false)
    val heldOfferId = MutableStateFlow<String?>(null)
    val events = AtomicReference<String?>(null)

    /** The held manual transfers, released by id (TaskAction case 16). */
    val manualTransfers = ManualTransferHolds(this)

    // What the stale check (ContactSyncLambda case 5) reads: the rejected values, the stop signal,
    // the current reconcile key and the current account, each as its owner supplies it.
    lateinit var rejectionTracker: RejectionTracker
    lateinit var stopSignal: StopSignal
    lateinit var keyTracker: KeyTracker
    lateinit var accountStore: CurrentAccountCheck

    fun isStopped(): Boolean = stopSignal.isStopped()

    /** Runs the retried sync attempts ([runRetryAttempt]) one key at a time. */
    val cacheManager: CacheManager = object : CacheManager() {
        override val session: EncryptedSessionStore get() = this@ClipSyncHost.session
        override val outboxDao: OutboxDao get() = this@ClipSyncHost.outboxDao
    }

    /**
     * One attempt, numbered [attempt] and named [label], at bringing [session]'s files state up to
     * date; a failure throws, so [CacheManager.runWithRetry] tries it again.
     */
    abstract suspend fun syncAttempt(attempt: Int, label: String, session: Account)

    /**
     * Brings the Files state of the signed-in session up to date again after an outgoing transfer
     * was cancelled (`app.ui.files.RepairCheckLambda` variant 0 ends with it); RepositoryContinuation
     * is its frame.
     */
    abstract suspend fun runSync()

    companion object {
        @JvmField val authStatusCodes: Set<Int> = setOf(401, 403)

        @JvmStatic
        fun clearErrorFlag(host: ClipSyncHost): Any {
            host.errorFlow.value = false
            return Unit
        }

        /** The first reason stays in [holder] until it is cleared; later ones do not replace it. */
        @JvmStatic
        fun updateReasonOnce(holder: AtomicReference<String?>, code: String, value: String?) {
            holder.compareAndSet(null, if (value == null) code else "$code:$value")
        }

        /** Records the contact file offers' held reason the way [updateReasonOnce] does. */
        @JvmStatic
        fun recordEvent(holder: AtomicReference<String?>, code: String, value: String?) = updateReasonOnce(holder, code, value)
    }
}
