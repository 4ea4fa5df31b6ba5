/*
 * Holds the saved state of one suspended call to SavedClipStore.saveClip: its string and flag
 * arguments, the last result and a label. Resuming re-enters saveClip with this object in place of
 * a fresh continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Suspend state of [SavedClipStore.saveClip]. */
class SaveClipContinuation(
    val owner: SavedClipStore,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var transferer: SavedClipStore? = null
    var sessionId: String? = null
    var recipientId: String? = null
    var transferId: String? = null
    var allowRetry: Boolean = false
    var forceUpload: Boolean = false
    var result: Result<Any?>? = null
    var label: Int = 0

    override fun invokeSuspend(continuationResult: Result<Any?>): Any? {
        result = continuationResult
        // The sign bit on label marks a resumption, so saveClip reads its arguments from these
        // fields rather than from the null and false values passed.
        label = label or Int.MIN_VALUE
        return owner.saveClip(null, null, null, false, false, this)
    }
}
