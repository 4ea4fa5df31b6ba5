package com.pritabex.app.data.repository

import app.auth.ClipMismatchException
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import tasks.CoordinatedTask

/** The device a batch of shared files goes to. */
class ImportTarget(val deviceId: String, val deviceName: String?)

/** A batch of shared files ([files]) for [target], under the id [batchId]. */
class ImportRequest(val batchId: String, val target: ImportTarget, val files: List<File>)

/**
 * Brings files shared into the app to the outbox of [files]: straight away when the coordinator
 * can send to the target (`ManualTransferE2eCoroutine` variant 8), else staged as a batch that a
 * later run sends (variant 9).
 */
class ShareImportRepository(val files: FileRepository) {
    val mutex = Mutex()
    val coordinator = ImportCoordinator(files)
    val transferStore = ImportStaging()
}

/** Runs the import tasks one after another on the caller's coroutine. */
class ImportRunner {
    suspend fun execute(task: suspend () -> Any?): Any? = task()
}

/** Decides whether a batch can go out now, and runs it. */
class ImportCoordinator(private val files: FileRepository) {
    /** How many coordinated tasks run now. */
    val running = AtomicInteger()
    val runner = ImportRunner()

    /** A batch goes out now while this device can sync and knows the target device. */
    suspend fun canHandle(target: ImportTarget): Boolean =
        files.canSync() && files.cachedDeviceDao.getById(target.deviceId) != null

    suspend fun runFor(target: ImportTarget, task: suspend () -> Any?): Any? =
        runner.execute(CoordinatedTask(this, task))
}

/** The staged batches: a request opens one, and the files imported after it join it. */
class ImportStaging {
    private val staged = LinkedHashMap<String, Pair<ImportRequest, MutableList<File>>>()
    private var open: String? = null

    @Synchronized
    fun importRequest(request: ImportRequest) {
        staged[request.batchId] = request to ArrayList()
        open = request.batchId
    }

    @Synchronized
    fun importFile(file: File) {
        val batch = open?.let(staged::get) ?: throw IllegalStateException("No staged batch is open")
        batch.second.add(file)
    }

    /** Takes the staged batch [batchId] out, with the files staged for it. */
    @Synchronized
    fun take(batchId: String): ImportRequest? {
        val (request, files) = staged.remove(batchId) ?: return null
        if (open == batchId) open = null
        return ImportRequest(request.batchId, request.target, files.toList())
    }
}

/** Kind 2: queues each file of [request] for its target and sends it unless the target is offline. */
class ImportTask(
    private val importer: ShareImportRepository,
    private val request: ImportRequest,
    private val kind: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val repository = importer.files
        val account = repository.session.currentIdentity() ?: throw ClipMismatchException()
        val target = request.target
        val offline = repository.cachedDeviceDao.getById(target.deviceId)?.isOnline == false
        var queued = 0
        for (file in request.files.filter { it.isFile }) {
            file.inputStream().use { stream ->
                repository.importAndEnqueue(stream, target.deviceId, file.name, null, target.deviceName, offline, account) {}
            }.getOrThrow()
            queued++
        }
        return queued
    }
}

/** Sends the staged batch [batchId] through [ImportTask] and deletes its staged files. */
class ImportBatchTask(
    private val importer: ShareImportRepository,
    private val batchId: String,
    private val scope: CoroutineScope,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val request = importer.transferStore.take(batchId) ?: return 0
        val queued = ImportTask(importer, request, 2).invoke()
        request.files.forEach { it.delete() }
        return queued
    }
}
