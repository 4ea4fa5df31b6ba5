/*
 * A single suspend lambda class serves several coroutine bodies; kind selects the body, and
 * receiver holds the object that body works on. invoke builds a fresh instance through create and
 * runs it immediately with a Unit result. Kind 0 calls h on a SnapshotSyncController's job. Kind 2
 * asks a DeviceViewModel's link repository for a new link and then tries to update that link. Any
 * kind that reaches invokeSuspend other than 0 or 2 throws IllegalStateException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlinx.coroutines.CoroutineScope
import app.ui.compose.DeviceViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import androidx.compose.animation.core.f_2

// kind selects which block this lambda runs.
internal class RepositorySuspendLambda(
    val receiver: Any,
    completion: Continuation<Any?>?,
    val kind: Int
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Builds a fresh instance per start; the value argument is ignored, kind is kept, and any kind
     * other than 0 and 2 keeps its number (kinds 1 and 3 are in RepositorySuspendLambdaLibraryCases).
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // For kinds 0 and 2 the receiver is cast to its expected type, so a wrong receiver fails
        // here with ClassCastException rather than later inside invokeSuspend.
        return when (kind) {
            0 -> RepositorySuspendLambda(receiver as SnapshotSyncController, completion as Continuation<Any?>, kind)
            2 -> RepositorySuspendLambda(receiver as DeviceViewModel, completion as Continuation<Any?>, kind)
            else -> RepositorySuspendLambda(receiver, completion as Continuation<Any?>, kind)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val p1 = p1 as CoroutineScope
                val p2 = p2 as Continuation<*>
                return (create(p1, p2) as RepositorySuspendLambda).invokeSuspend(Result.success(Unit))
            }

            2 -> {
                val p1 = p1 as CoroutineScope
                val p2 = p2 as Continuation<*>
                return (create(p1, p2) as RepositorySuspendLambda).invokeSuspend(Result.success(Unit))
            }
            else -> return (create(p1, p2 as Continuation<*>) as RepositorySuspendLambda).invokeSuspend(Result.success(Unit))
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (kind) {
            0 -> {
                val self = receiver as SnapshotSyncController
                val result = self.job.h(this)
                // When h finishes without suspending, its value is discarded and Unit is returned.
                // A suspension marker is passed back so that the caller suspends as well.
                return if (result !== COROUTINE_SUSPENDED) Unit else result
            }

            2 -> {
                val self = receiver as DeviceViewModel
                val linkResult = self.linkRepository.createLink(this)
                if (linkResult === COROUTINE_SUSPENDED) return linkResult
                // A Result.Failure becomes a null link. Anything else is cast to DeviceLink, so a
                // value of an unexpected type throws at this point.
                val link = (if (linkResult is Result.Failure) null else linkResult) as DeviceLink?
                if (link != null) {
                    self.linkRepository.tryUpdateLink(link, f_2(27, self, link))
                }
                // Only a failed creation reaches the error message; a successful link skips this
                // branch.
                if (linkResult is Result.Failure) {
                    val _uiState = self.errorMessage
                    _uiState.k(null, "Could not create a device link")
                }
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
