/*
 * Uploads one file as an end-to-end encrypted share link for an account, resuming an earlier
 * attempt when a stored upload intent matches the same request. run validates the inputs, reads
 * the relay's upload limit, measures and hashes the file, then finds or creates an intent with
 * per-operation keys. It encrypts into a temporary file and either reuses a link the relay already
 * finished or begins (or resumes) a chunked upload and completes it. On success the intent and
 * keys are dropped. Once an operation id exists, a failure is recorded against its intent, and the
 * temp file and key bytes are cleared in finally whatever the outcome.
 */
package com.pritabex.app.data.repository

import android.net.Uri
import app.auth.Account
import com.pritabex.app.data.db.ShareLinkUploadIntent
import com.pritabex.app.data.model.ShareLinkUploadBeginResponse
import com.pritabex.app.data.model.ShareLinkUploadLimitsResponse
import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Holds one upload request; progressCallback receives the values reported by uploadChunks and
 * completeUpload, converted to Long.
 */
internal class ShareLinkUploadAction(
    private val repository: ShareLinkRepository,
    private val session: Account,
    private val name: String,
    private val expiryHours: Int,
    private val downloadLimit: Int?,
    private val fileUri: Uri,
    private val progressCallback: (Long) -> Unit,
) {
    /**
     * scope is used only for a cancellation check before encryption; every other failure is
     * returned as Result.failure instead of thrown.
     */
    suspend fun run(scope: CoroutineScope): Result<ShareLinkRequest> {
        val context = repository.context
        val tokenStore = repository.tokenStore
        val e2eKeyStore = repository.e2eKeyStore
        val uploadIntentDao = repository.uploadIntentDao
        var tempFile: File? = null
        // Kept outside the try so finally can zero both key arrays even when a later step fails.
        var keys: Pair<ByteArray, ByteArray>? = null
        // Set once an operation id exists, so a failure can be recorded against its intent.
        var failedOperationId: String? = null
        // Holds ownerAccountId, the same key the intent row is stored and looked up under.
        var failedServerUrl: String? = null

        return try {
            repository.validateSession(session)
            val safeName = ShareLinkBase64.safeFileName(name)
                ?: throw ShareLinksException("Choose a file with a valid name")
            // Allows 1 to 8760 hours; a value such as 8761 throws IllegalArgumentException, which
            // the generic catch turns into a failure with no intent error recorded, since no
            // operation id exists yet.
            require(expiryHours in 1..(365 * 24)) { "Expiry must be between 1 hour and 1 year" }
            require(downloadLimit == null || downloadLimit > 0) { "Download limit must be positive" }

            val serverUrl = session.relay
            // Intents are kept per account (ownerAccountId), where the revoke path looks for them.
            val ownerAccountId = session.id
            val description: String? = null
            val limitsResponse: ShareLinkUploadLimitsResponse =
                repository.retryWithBackoff("read this relay's share-link upload limit") {
                    repository.fetchUploadLimits(session)
                }
            // A zero or negative limit is rejected before it is passed to wireSize.
            if (limitsResponse.maxUploadBytes <= 0L) {
                throw ShareLinksException("The relay returned an invalid share-link upload limit")
            }
            // The plaintext size below is compared against this wireSize result, not against the
            // raw relay limit.
            val maxUploadBytes = ShareLinkCrypto.wireSize(limitsResponse.maxUploadBytes)
            val contentResolver = context.contentResolver

            // The session is re-checked between steps, so a change of account stops the work at
            // the next check.
            repository.validateSession(session)
            val sizeResult = repository.computeFileHash(session, contentResolver, fileUri)
            val plaintextBytes = sizeResult.size
            if (plaintextBytes <= 0L) throw ShareLinksException("Empty files cannot be shared as a link")
            if (plaintextBytes > maxUploadBytes) {
                throw ShareLinksException(
                    "This file is larger than this relay accepts for an encrypted share link ($maxUploadBytes bytes maximum)",
                )
            }
            // The size reported now must still match the size that was measured.
            val currentSize: Long? = tokenStore.runIfIdentity(session) {
                repository.queryReportedSize(contentResolver, fileUri)
            }
            // A null size skips the comparison; only a known size that differs from the hashed
            // size aborts.
            if (currentSize != null && currentSize != plaintextBytes) {
                throw ShareLinksException("The selected file changed before it was sent")
            }

            val batchFingerprint = sizeResult.hash
            repository.validateSession(session)
            // An earlier attempt is found only when account, content hash, name, size, expiry,
            // limit and description all match.
            val active = uploadIntentDao.findActive(
                serverUrl = ownerAccountId,
                batchFingerprint = batchFingerprint,
                filename = safeName,
                plaintextBytes = plaintextBytes,
                expiryHours = expiryHours,
                downloadLimit = downloadLimit,
                description = description,
            )
            repository.validateSession(session)
            val operationId = active?.operationId
                ?: UUID.randomUUID().toString().replace("-", "")
            failedOperationId = operationId
            failedServerUrl = ownerAccountId
            // An existing intent is resumed only when the key store reports isLegacyClear for its
            // id; otherwise the run stops and the user is asked to review it.
            if (active != null && !e2eKeyStore.isLegacyClear(operationId)) {
                throw ShareLinksException(
                    "A previous upload may have created a legacy link. Review and revoke it before retrying this file.",
                )
            }
            val now = Instant.now().toString()
            // A fresh intent starts in the "created" state with equal created and updated times.
            if (active == null) {
                val intent = ShareLinkUploadIntent(
                    operationId,
                    ownerAccountId,
                    batchFingerprint,
                    safeName,
                    plaintextBytes,
                    expiryHours,
                    downloadLimit,
                    description,
                    null,
                    null,
                    null,
                    "created",
                    now,
                    now,
                    null,
                )
                // Keys are created before the intent row is saved, in that order.
                ShareLinkBase64.runSequentially(
                    { keys = repository.createLinkKeys(session, operationId) },
                    { repository.saveUploadIntent(session, intent) },
                )
            } else {
                // Resuming an earlier attempt reuses its stored keys.
                keys = e2eKeyStore.loadKeys(operationId)
            }

            // Lives in the app cache directory and is deleted in finally.
            tempFile = File.createTempFile("share-link-e2e-", ".tbsl", context.cacheDir)
            // Stops before the costly encryption if the coroutine was cancelled.
            scope.coroutineContext.ensureActive()
            repository.validateSession(session)
            val encrypted = ShareLinkCrypto.encryptFile(
                resolver = contentResolver,
                source = fileUri,
                destination = tempFile,
                filename = safeName,
                plaintextBytes = plaintextBytes,
                batchFingerprint = batchFingerprint,
                keys!!.first,
                keys!!.second,
            )
            val encryptedBytes = encrypted.encryptedBytes
            val digest = encrypted.digest
            val header = encrypted.header
            repository.validateSession(session)
            // If the relay already holds a finished link for this operation and ciphertext, it is
            // remembered and the same cleanup as a normal success runs, skipping the upload.
            val completed = repository.findReusableLink(
                session,
                operationId,
                digest,
                header,
                safeName,
                plaintextBytes,
            )
            if (completed != null) {
                tokenStore.runIfIdentity(session) {
                    repository.rememberLink(serverUrl, completed, safeName, sizeResult)
                }
                repository.validateSession(session)
                uploadIntentDao.delete(operationId, ownerAccountId)
                e2eKeyStore.forget(operationId)
                return Result.success(completed)
            }

            // A stored intent that already began an upload continues with the same relay upload.
            val resumed = if (
                active != null &&
                active.uploadId != null &&
                active.chunkSizeBytes != null &&
                active.totalChunks != null &&
                active.chunkSizeBytes > 0L &&
                active.totalChunks > 0
            ) {
                ShareLinkUploadBeginResponse(active.uploadId, active.chunkSizeBytes, active.totalChunks)
            } else {
                null
            }
            val begin: ShareLinkUploadBeginResponse = resumed
                ?: repository.retryWithBackoff("start link upload") {
                    repository.beginUpload(
                        session,
                        encryptedBytes,
                        expiryHours,
                        downloadLimit,
                        description,
                        operationId,
                        digest,
                    )
                }

            val chunkSizeBytes = begin.chunkSizeBytes
            // Ceiling division: 10,000,001 encrypted bytes with 5,000,000-byte chunks gives
            // (10,000,001 + 4,999,999) / 5,000,000 = 3 chunks; a count outside 1..Int.MAX_VALUE
            // becomes null and is rejected.
            val expectedChunks = if (encryptedBytes > 0L && chunkSizeBytes > 0L) {
                ((encryptedBytes + chunkSizeBytes - 1L) / chunkSizeBytes)
                    .takeIf { it in 1L..Int.MAX_VALUE.toLong() }
                    ?.toInt()
            } else {
                null
            }
            if (expectedChunks == null) throw ShareLinksException("The relay returned an invalid chunk size")
            // The chunk size must itself fit in an Int before the upload proceeds.
            if (chunkSizeBytes > Int.MAX_VALUE) {
                throw ShareLinksException("The relay returned an unsupported chunk size")
            }
            // The relay's count must equal the locally computed one, including for a resumed
            // upload read from the intent.
            if (begin.totalChunks != expectedChunks) {
                throw ShareLinksException("The relay returned an invalid chunk count")
            }
            repository.validateSession(session)
            // Storing the upload id and chunk layout lets a later run with the same request
            // continue this relay upload.
            uploadIntentDao.markUploading(
                operationId,
                ownerAccountId,
                begin.uploadId,
                chunkSizeBytes,
                expectedChunks,
                Instant.now().toString(),
            )

            repository.validateSession(session)
            // Chunks are read from the encrypted temp file, and use closes the stream when
            // uploadChunks returns or throws.
            FileInputStream(tempFile).use { stream ->
                repository.uploadChunks(
                    session,
                    stream,
                    begin.uploadId,
                    chunkSizeBytes,
                    expectedChunks,
                    encryptedBytes,
                    digest,
                ) { progressCallback(it.toLong()) }
            }
            val entry = repository.completeUpload(
                session,
                begin.uploadId,
                tempFile,
                chunkSizeBytes,
                expectedChunks,
                encryptedBytes,
                digest,
                header,
                safeName,
                plaintextBytes,
            ) { progressCallback(it.toLong()) }
            // The link is remembered under the same identity check before the intent and keys are
            // dropped.
            tokenStore.runIfIdentity(session) {
                repository.rememberLink(serverUrl, entry, safeName, sizeResult)
            }
            repository.validateSession(session)
            // The intent row and stored keys are removed only after the link has been remembered.
            uploadIntentDao.delete(operationId, ownerAccountId)
            e2eKeyStore.forget(operationId)
            Result.success(entry)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it propagates, and no error is written to the intent.
            throw error
        } catch (error: Exception) {
            // The intent row is kept and marked "upload_failed" so a retry with the same request
            // can find it again.
            if (failedServerUrl != null && failedOperationId != null) {
                repository.validateSession(session)
                uploadIntentDao.recordError(
                    failedOperationId,
                    failedServerUrl,
                    "upload_failed",
                    Instant.now().toString(),
                )
            }
            Result.failure(error)
        } finally {
            // Runs on success, failure and cancellation; zeroing the arrays clears the key bytes
            // held in memory.
            tempFile?.delete()
            keys?.first?.fill(0)
            keys?.second?.fill(0)
        }
    }
}
