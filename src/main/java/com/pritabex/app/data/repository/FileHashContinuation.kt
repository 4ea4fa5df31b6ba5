/*
 * Continuation passed to ShareLinkRepository.computeFileHash, with fields for an account, alias,
 * file, salt, algorithm, hash, a callback, timing, size, chunk counters, retries and flags. The
 * file-level suppression is what allows it to subclass the library-internal ContinuationImpl. Each
 * resumption saves the incoming result and then calls computeFileHash again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pritabex.app.data.repository

import app.auth.Account
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class FileHashContinuation(
    val service: ShareLinkRepository,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {
    var owner: ShareLinkRepository? = null
    var scope: Account? = null
    var alias: String? = null
    var file: File? = null
    var salt: String? = null
    var algorithm: String? = null
    var hash: String? = null
    var callback: ((String?) -> String?)? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var size: Long = 0
    var chunkIndex: Int = 0
    var chunkCount: Int = 0
    var retries: Int = 0
    var flags: Int = 0
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    @Throws(ShareLinkException::class, IOException::class, NoSuchAlgorithmException::class)
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Flags the call as a resumption.
        label = label or Int.MIN_VALUE
        // Passes null or zero for every argument except service and this continuation, and returns
        // whatever computeFileHash returns without change.
        val result = ShareLinkRepository.computeFileHash(service, null, null, null, 0L, 0, 0L, null, null, null, 0L, null, this)
        return result
    }
}
