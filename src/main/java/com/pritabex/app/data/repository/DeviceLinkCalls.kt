@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.coroutines.updateState
import java.util.Collections
import java.util.WeakHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/** A created device link with the session it was made under ([RepositorySuspendLambda] kind 2). */
typealias DeviceLink = DeviceLinkResult

/** A link request's outcome: a [DeviceLink] or a Result's failure, as kind 2 reads it. */
private class LinkOutcome(val value: Any?)

/** Outcomes of finished link requests, kept for the lambda that asked until it reads them. */
private val finishedLinks: MutableMap<Continuation<*>, Result<Any?>> = Collections.synchronizedMap(WeakHashMap())

/**
 * [DeviceRepository.createDeviceLink] as [RepositorySuspendLambda] kind 2 calls it, with the
 * lambda as [continuation]: the link with its session ([DeviceLink]), a failed Result's failure,
 * or the suspension marker. That lambda keeps no state, so when it resumes it calls this again;
 * the second call hands back the outcome the finished request left for it instead of asking the
 * relay for a second link.
 */
internal fun DeviceRepository.createLink(continuation: Continuation<Any?>): Any? {
    finishedLinks.remove(continuation)?.let { return (it.getOrThrow() as LinkOutcome).value }
    val request: suspend () -> Any? = {
        LinkOutcome(
            try {
                val session = tokenStore.currentAuthSession()
                createDeviceLink().fold({ DeviceLinkResult(it, session) }, { Result.Failure(it) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Signed out: no session to make a link under.
                Result.Failure(e)
            }
        )
    }
    val outcome = request.startCoroutineUninterceptedOrReturn(Continuation(continuation.context) { finished ->
        finishedLinks[continuation] = finished
        continuation.resumeWith(finished)
    })
    return if (outcome === COROUTINE_SUSPENDED) outcome else (outcome as LinkOutcome).value
}

/** [DeviceRepository.tryUpdateLink] with a merged callback (`animation.core.f_2`) as its action. */
internal fun DeviceRepository.tryUpdateLink(link: DeviceLink, action: (Any?) -> Any?): Boolean =
    tryUpdateLink(link) { action(it) as DeviceLink? }

/** kotlinx.coroutines' StateFlowImpl.updateState under its minified name, as kind 2 sets its error message. */
internal fun <T> MutableStateFlow<T>.k(expectedState: Any?, newState: T) = updateState(expectedState, newState)

/** Job.join under its minified name, called with the caller's continuation ([RepositorySuspendLambda] kind 0). */
internal fun Job.h(continuation: Continuation<Any?>): Any? = suspend { join() }.startCoroutineUninterceptedOrReturn(continuation)
