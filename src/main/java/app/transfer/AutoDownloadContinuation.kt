/*
 * Holds the local state of AutoDownloadWorker.doWork across suspensions, namely the worker, the
 * current session snapshot, an iterator, an index and the last result. invokeSuspend stores the
 * resumed result and re-enters doWork with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.transfer

import app.auth.AuthSessionSnapshot
import com.pritabex.app.service.AutoDownloadWorker
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Keeps the state of [AutoDownloadWorker.doWork] between suspension points. */
class AutoDownloadContinuation(
    val worker: AutoDownloadWorker,
    continuation: ContinuationImpl,
) : ContinuationImpl(continuation) {
    var workerRef: AutoDownloadWorker? = null
    var currentItem: AuthSessionSnapshot? = null
    var items: Iterator<*>? = null
    var index: Int = 0
    var result: Result<Any?> = Result.success(null)
    var resumeFlags: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets only the top bit and leaves the other flag bits unchanged.
        this.resumeFlags = this.resumeFlags or Int.MIN_VALUE
        return worker.doWork(this)
    }
}
