/*
 * Stores resumable share-link upload intents keyed by operation and owner account. An intent
 * counts as active while its status is created or uploading, and findActive and
 * listActiveForAccount return only those rows. markUploading moves a row to uploading with the
 * server's upload figures and clears lastError, while recordError notes a failure without changing
 * the status, and delete removes the row. The update and delete calls return how many rows
 * changed, so 0 means no intent with that operation and owner exists.
 */
package com.pritabex.app.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

/**
 * An intent is active from its creation until it is deleted after the upload completes or is
 * given up.
 */
@Dao
interface ShareLinkUploadIntentDao {
    @Upsert
    suspend fun upsert(intent: ShareLinkUploadIntent)

    /**
     * The stored intent for the same file, size and link settings, if one is still active.
     */
    @Query(
        "SELECT * FROM share_link_upload_intents WHERE ownerAccountId = :serverUrl " +
            "AND contentHash = :batchFingerprint AND fileName = :filename AND sizeBytes = :plaintextBytes " +
            "AND expiresInHours = :expiryHours AND maxDownloads IS :downloadLimit " +
            "AND recipientEmail IS :description AND status IN ('created', 'uploading') LIMIT 1",
    )
    /**
     * IS instead of = lets a null download limit or null email match a null column, where = would
     * match no row; LIMIT 1 returns only one of several matches.
     */
    suspend fun findActive(
        serverUrl: String,
        batchFingerprint: String,
        filename: String,
        plaintextBytes: Long,
        expiryHours: Int,
        downloadLimit: Int?,
        description: String?,
    ): ShareLinkUploadIntent?

    @Query(
        "SELECT * FROM share_link_upload_intents WHERE ownerAccountId = :ownerAccountId " +
            "AND status IN ('created', 'uploading') ORDER BY updatedAtUtc DESC LIMIT :limit",
    )
    /**
     * Most recently updated first, at most limit rows.
     */
    suspend fun listActiveForAccount(ownerAccountId: String, limit: Int): List<ShareLinkUploadIntent>

    @Query(
        """
        UPDATE share_link_upload_intents
        SET uploadId = :uploadId, chunkSizeBytes = :chunkSizeBytes, totalChunks = :totalChunks,
            status = 'uploading', updatedAtUtc = :updatedAtUtc, lastError = NULL
        WHERE operationId = :operationId AND ownerAccountId = :ownerAccountId
        """,
    )
    suspend fun markUploading(
        operationId: String,
        ownerAccountId: String,
        uploadId: String,
        chunkSizeBytes: Long,
        totalChunks: Int,
        updatedAtUtc: String,
    ): Int

    @Query(
        """
        UPDATE share_link_upload_intents
        SET lastError = :lastError, updatedAtUtc = :updatedAtUtc
        WHERE operationId = :operationId AND ownerAccountId = :ownerAccountId
        """,
    )
    /**
     * The status stays as it is, so the intent remains active after an error.
     */
    suspend fun recordError(operationId: String, ownerAccountId: String, lastError: String, updatedAtUtc: String): Int

    @Query("DELETE FROM share_link_upload_intents WHERE operationId = :operationId AND ownerAccountId = :ownerAccountId")
    suspend fun delete(operationId: String, ownerAccountId: String): Int
}
