package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/** kotlinx.coroutines' JobKt.ensureActive(CoroutineContext), as the decompiled lambdas call it. */
object CoroutineLauncher {
    fun ensureActive(context: CoroutineContext) = context.ensureActive()
}
