/*
 * Acts as a function from an import directory to its metadata, and returns the metadata only when
 * it reads and passes validation for this time, generation and scope.
 */
package com.pritabex.app.data.repository

import java.io.File

class ImportMetadataReader(
    val store: SecureShareImportStore,
    val now: Long,
    val scope: ImportScope,
) : (File) -> SecureShareImportMetadata? {
    override operator fun invoke(continuation: File): SecureShareImportMetadata? {
        val current = runCatching {
            store.readMetadata(continuation).also { it.checkValidAt(now, scope.generation, scope.scopeId) }
        }.getOrNull()
        if (current == null) {
            // If the strict read or check fails but the loose read shows this scope, the whole
            // directory is deleted; directories of other scopes stay.
            val fallback = store.readMetadataOrNull(continuation)
            if (fallback != null && fallback.scopeId == scope.scopeId) continuation.deleteRecursively()
        }
        return current
    }
}
