/*
 * Describes one secure-share import and checks it against the scope and generation the caller
 * expects, throwing IllegalArgumentException from require on the first broken rule. checkValidAt
 * adds an expiry check to validate. hashCode and toString fold in a version of 1 and a chunk size
 * of 1048576 that are not stored as properties.
 */
package com.pritabex.app.data.repository

import app.data.support.ClipboardSupport

data class SecureShareImportMetadata(
    val importId: String,
    val scopeId: String,
    val generation: Long,
    val createdAtUnixMs: Long,
    val expiresAtUnixMs: Long,
    val kind: ClipboardItemType,
    val fileName: String?,
    val payloadLength: Long,
    val payloadSha256: String,
    val chunkCount: Int,
) {
    fun checkValidAt(
        nowUnixMs: Long,
        expectedGeneration: Long,
        expectedScopeId: String,
    ) {
        validate(expectedScopeId, expectedGeneration)
        // Expiry is exclusive: at nowUnixMs equal to expiresAtUnixMs the metadata is already
        // invalid.
        require(nowUnixMs < expiresAtUnixMs)
    }

    fun validate(expectedScopeId: String, expectedGeneration: Long) {
        require(ClipboardSupport.isUuid(importId))
        require(scopeId == expectedScopeId)
        require(generation == expectedGeneration && generation > 0)
        require(createdAtUnixMs > 0 && expiresAtUnixMs > createdAtUnixMs)
        // The lifetime may be at most ten minutes, 600000 ms.
        require(expiresAtUnixMs - createdAtUnixMs <= 10 * 60 * 1_000)
        require(payloadLength in 1..(1024L * 1024L * 1024L))
        // Ceiling division by the 1 MiB chunk size: 1 byte or 1048576 bytes give 1 chunk, 1048577
        // give 2, and the 1 GiB maximum gives 1024.
        val expectedChunkCount = ((payloadLength + 1_048_576L - 1) /
            1_048_576L).toInt()
        require(chunkCount == expectedChunkCount)
        // Uppercase hex digits are accepted as well as lowercase.
        require(payloadSha256.length == 64 && payloadSha256.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' })
        if (kind == ClipboardItemType.File) {
            require(fileName != null && ClipboardSupport.isValidFileName(fileName))
        } else {
            require(fileName == null || ClipboardSupport.isValidFileName(fileName))
        }
    }

    // The payload version (1) and the fixed chunk size (1048576) are part of the hash.
    override fun hashCode(): Int {
        // Equal instances still hash alike, since the added constants are the same for each.
        var result = 1.hashCode()
        result = result * 31 + importId.hashCode()
        result = result * 31 + scopeId.hashCode()
        result = result * 31 + generation.hashCode()
        result = result * 31 + createdAtUnixMs.hashCode()
        result = result * 31 + expiresAtUnixMs.hashCode()
        result = result * 31 + kind.hashCode()
        result = result * 31 + (fileName?.hashCode() ?: 0)
        result = result * 31 + payloadLength.hashCode()
        result = result * 31 + payloadSha256.hashCode()
        result = result * 31 + 1_048_576.hashCode()
        result = result * 31 + chunkCount.hashCode()
        return result
    }

    override fun toString(): String =
        "SecureShareImportMetadata(version=1, " +
            "importId=$importId, scopeId=$scopeId, generation=$generation, " +
            "createdAtUnixMs=$createdAtUnixMs, expiresAtUnixMs=$expiresAtUnixMs, " +
            "kind=$kind, fileName=$fileName, payloadLength=$payloadLength, " +
            "payloadSha256=$payloadSha256, chunkSize=1048576, " +
            "chunkCount=$chunkCount)"
}
