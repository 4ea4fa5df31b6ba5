package coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** kotlinx.coroutines' Job, as `SnapshotSyncController` holds its loop. */
typealias DeferredResult = Job

/** The dispatcher `SnapshotSyncController.emitSnapshot` waits on. */
object Dispatch {
    @JvmField val background: CoroutineContext = Dispatchers.Default
}

/** kotlinx.coroutines' BuildersKt (launch$default, withContext) under its minified name. */
object Builders {
    /** `scope.launch(block)`; a null [context] or [start] and the [defaults] mask mean launch's defaults. */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: suspend CoroutineScope.() -> Unit, defaults: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block)

    /** withContext with a merged suspend lambda over the scope as its block. */
    @Suppress("UNCHECKED_CAST")
    suspend fun withContext(context: CoroutineContext, block: Function2<Any?, Any?, Any?>): Any? =
        kotlinx.coroutines.withContext(context, block as suspend CoroutineScope.() -> Any?)
}
