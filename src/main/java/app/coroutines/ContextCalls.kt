package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * kotlinx.coroutines' withContext (BuildersKt), called as the decompiled lambdas call it: with the
 * caller's continuation, the block being a suspend lambda over the scope.
 */
@Suppress("UNCHECKED_CAST")
fun withContextCall(context: CoroutineContext, block: Any, continuation: Continuation<Any?>): Any? =
    suspend { withContext(context, block as suspend CoroutineScope.() -> Any?) }.startCoroutineUninterceptedOrReturn(continuation)
