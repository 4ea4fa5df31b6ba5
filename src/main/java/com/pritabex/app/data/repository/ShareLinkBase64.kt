package com.pritabex.app.data.repository

import java.io.File

/** Small helpers of the resumable share-link upload. */
object ShareLinkBase64 {
    /** The file name without directories, or null when nothing usable is left. */
    fun safeFileName(name: String): String? =
        File(name.trim()).name.takeIf {
            it.isNotBlank() && it != "." && it != ".." && it.none(Char::isISOControl) &&
                it.toByteArray(Charsets.UTF_8).size <= 255
        }

    /** Runs [steps] one after another; a failing step stops the rest. */
    suspend fun runSequentially(vararg steps: suspend () -> Unit) {
        for (step in steps) step()
    }
}
