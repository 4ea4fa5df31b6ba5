/*
 * Manages share links on the relay for one signed-in account: it creates them, lists and looks
 * them up, and revokes them. Creation hashes a picked file, encrypts it into a temporary file, and
 * sends it in chunks. It first asks the relay for a finished link with the same content hash. If
 * none exists, it starts an upload, sends each chunk through retryWithBackoff, and finalizes with
 * completeUpload, which re-sends chunks the relay reports missing. Most steps call validateSession
 * before and after their network or storage call, so a change of stored identity or server stops
 * the work. Revocation clears the local upload intent and key only after the relay confirms it.
 */
package com.pritabex.app.data.repository

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.JsonParser
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.ShareLinkUploadIntent
import com.pritabex.app.data.db.ShareLinkUploadIntentDao
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.model.ShareLinkUploadBeginResponse
import com.pritabex.app.data.model.ShareLinkResponse
import com.pritabex.app.data.model.ShareLinkUploadCompleteRequest
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.Response
import app.auth.Account
import app.auth.ClipMismatchException
import app.auth.SecureUrls
import app.trust.ManualTransferCrypto
import app.auth.EncryptedSessionStore

// Creates, finalizes, loads and revokes share links for the signed-in account.
class ShareLinkRepository(
    internal val api: PritaBexApi,
    internal val tokenStore: EncryptedSessionStore,
    internal val uploadIntentDao: ShareLinkUploadIntentDao,
    @JvmField internal val e2eKeyStore: E2eKeyStore,
    internal val context: Context
) {
    /**
     * Runs request up to five times. A success with a body returns that body. A success with no
     * body, or any 4xx other than 408 or 429, fails at once with ShareLinksException. 5xx, 408 and
     * 429 responses, and thrown exceptions other than cancellation, are retried. An exception on
     * the fifth attempt becomes a ShareLinksException that carries its message.
     */
    internal suspend fun <T : Any> retryWithBackoff(
        operation: String,
        request: suspend () -> Response<T>
    ): T {
        repeat(5) { attempt ->
            currentCoroutineContext().ensureActive()
            try {
                val response = request()
                if (response.isSuccessful) {
                    return response.body() ?: throw ShareLinksException(
                        "The relay returned an empty response while trying to $operation"
                    )
                }
                val code = response.code()
                if (code < 500 && code != 408 && code != 429) {
                    // The error body is closed on both the failing and the retrying path, so the
                    // connection is released before throwing or waiting.
                    response.errorBody()?.close()
                    throw ShareLinksException("Could not $operation (${response.code()})")
                }
                response.errorBody()?.close()
            } catch (error: CancellationException) {
                // Cancellation and this method's own ShareLinksException pass through untouched,
                // so the generic branch below retries only other failures, such as network errors.
                throw error
            } catch (error: ShareLinksException) {
                throw error
            } catch (error: Exception) {
                if (attempt == 4) {
                    throw ShareLinksException("Could not $operation: ${error.message ?: "network error"}")
                }
            }
            // Waits 500 ms shifted left by the attempt number, with the shift capped at 3, so
            // attempts 0 to 4 wait 500, 1000, 2000, 4000 and 4000 ms. This line is reached after a
            // retryable status on any attempt, or after a caught exception on attempts 0 to 3.
            delay(minOf(500L shl minOf(attempt, 3), 8_000L))
        }
        // Reached only when all five attempts ended in a retryable status.
        throw ShareLinksException("Could not $operation")
    }

    /** Uploads the selected file and returns the created link with its browser URL. */
    suspend fun createShareLink(
        uri: Uri,
        recipient: String,
        session: Account?,
        ttlSeconds: Int,
        maxDownloads: Int?,
        onProgress: (Int) -> Unit
    )
            : Result<ShareLinkRequest> =
        session?.let { owner ->
            withContext(Dispatchers.IO) {
                // A null session fails at once without switching dispatcher. Otherwise the upload
                // runs on Dispatchers.IO and its Result is returned as is.
                ShareLinkUploadAction(this@ShareLinkRepository, owner, recipient, ttlSeconds, maxDownloads, uri) {
                    onProgress(it.toInt())
                }.run(this)
            }
        } ?: Result.failure(
            ShareLinksException("Sign in before creating a share link"),
        )

    /** Loads share links for the signed-in account. */
    suspend fun loadShareLinks(limit: Int, account: Account?): Result<List<ShareLinkResponse>> =
        account?.let { owner ->
            withContext(Dispatchers.IO) {
                try {
                    // Checked on both sides of the retried request, so links fetched after the
                    // session changed are not returned for the old account.
                    validateSession(owner)
                    val links = retryWithBackoff("load share links") { api.listShareLinks(owner, limit) }
                    validateSession(owner)
                    Result.success(links)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Any failure other than cancellation, including a session mismatch, comes
                    // back as Result.failure instead of being thrown.
                    Result.failure(error)
                }
            }
        } ?: Result.failure(
            ShareLinksException("Sign in before loading share links"),
        )

    /** Revokes one link and forgets its local upload intent and key. */
    suspend fun revokeShareLink(token: String): Result<Unit> = try {
        val owner = tokenStore.currentIdentity()
            ?: throw ShareLinksException("Sign in before revoking a share link")
        validateSession(owner)
        // Finds the local intent before revoking, so its activity id is known for cleanup once the
        // relay confirms.
        val localActivityId = resumePendingUpload(token, owner)
        validateSession(owner)
        // Sent once, without retryWithBackoff; any non-success status fails the revoke.
        val response = api.revokeShareLink(token, owner)
        validateSession(owner)
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            throw ShareLinksException("Could not revoke this link")
        }
        val body = response.body()
            ?: throw ShareLinksException("The relay returned an empty revoke response")
        // The reply must echo the same token and report revoked or already_revoked. Both statuses
        // count as success, so revoking twice still clears local state.
        if (body.id != token || body.status !in setOf("revoked", "already_revoked")) {
            throw ShareLinksException("The relay returned an invalid revoke response")
        }
        // The local intent and key are removed only after a confirmed revoke, and only when a
        // matching intent was found.
        if (localActivityId != null) {
            uploadIntentDao.delete(localActivityId, owner.id)
            e2eKeyStore.deleteKey(localActivityId)
        }
        Result.success(Unit)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

    /**
     * Hashes the plaintext and encrypts it to a temporary file. It then either reuses a finished
     * link or starts, sends and finalizes a chunked upload. Failures other than cancellation are
     * recorded as a breadcrumb and returned as Result.failure.
     */
    private suspend fun uploadShareLink(
        account: Account,
        uri: Uri,
        fileName: String,
        schedule: Int,
        retryCount: Int?,
        callback: (Int) -> Unit
    ): Result<ShareLinkRequest> = withContext(Dispatchers.IO) {
        try {
            validateSession(account)
            val resolver = context.contentResolver
            val fingerprint = computeFileHash(account, resolver, uri)
            // The plaintext hash from the previous step is passed into encrypt. The returned
            // activityId, contentHash and keyFragment feed every later relay call.
            val encrypted = e2eKeyStore.encrypt(account, resolver, uri, fingerprint.hash)
            try {
                // Returning from inside this try still runs the finally block, so the temporary
                // encrypted file is deleted on reuse as well.
                findReusableLink(
                    account,
                    encrypted.activityId,
                    encrypted.contentHash,
                    encrypted.keyFragment,
                    fileName,
                    fingerprint.size
                )?.let { return@withContext Result.success(it) }
                // The size is taken from the encrypted file, not the original, because the
                // encrypted bytes are what the relay receives.
                val encryptedSize = encrypted.file.length()
                val upload = retryWithBackoff("start the upload") {
                    validateSession(account)
                    api.startShareLinkUpload(
                        account,
                        encrypted.activityId,
                        encrypted.contentHash,
                        encryptedSize,
                        schedule,
                        retryCount
                    )
                }
                // use closes this stream before completeUpload runs, since completeUpload may
                // reopen the file by path to re-send missing chunks.
                FileInputStream(encrypted.file).use { stream ->
                    uploadChunks(
                        account,
                        stream,
                        upload.uploadId,
                        upload.chunkSizeBytes,
                        upload.totalChunks,
                        encryptedSize,
                        encrypted.contentHash,
                        callback
                    )
                }
                Result.success(
                    completeUpload(
                        account,
                        upload.uploadId,
                        encrypted.file,
                        upload.chunkSizeBytes,
                        upload.totalChunks,
                        encryptedSize,
                        encrypted.contentHash,
                        encrypted.keyFragment,
                        fileName,
                        fingerprint.size,
                        callback
                    )
                )
            } finally {
                // Runs on success, failure and reuse alike, so no encrypted copy is left behind.
                encrypted.file.delete()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            reportBreadcrumb("share link upload failed")
            Result.failure(error)
        }
    }

    // Finalizes the upload; a 409 lists chunks the relay is missing, which are sent again.
    internal suspend fun completeUpload(
        account: Account,
        uploadId: String,
        file: File,
        chunkSizeBytes: Long,
        chunkCount: Int,
        totalBytes: Long,
        contentHash: String,
        keyFragment: String,
        fileName: String,
        sizeBytes: Long,
        onProgress: (Int) -> Unit
    ): ShareLinkRequest {
        // Makes up to five finalize attempts. A success returns the link with the local file name,
        // the local size and encryptionVersion 1 written over the relay's values. A 409 whose body
        // lists valid missing chunk indexes re-sends those chunks and retries without waiting.
        for (attempt in 0 until 5) {
            currentCoroutineContext().ensureActive()
            validateSession(account)
            val response = api.completeShareLinkUpload(
                uploadId,
                ShareLinkUploadCompleteRequest(contentHash),
                account
            )
            validateSession(account)
            if (response.isSuccessful) {
                val link = response.body()?.copy(
                    fileName = fileName,
                    sizeBytes = sizeBytes,
                    encryptionVersion = 1
                ) ?: throw ShareLinksException("The relay returned an empty link")
                return ShareLinkRequest(link, buildShareUrl(link.token, keyFragment, account))
            }
            if (response.code() == 409) {
                val body = response.errorBody()?.string() ?: ""
                // Example: with chunkCount 3 and a body listing 1, 1 and 5, only index 1 survives
                // the range filter and distinct. A body that is not JSON, or has no missingChunks
                // array, yields an empty list.
                val missingChunks = if (chunkCount <= 0) {
                    emptyList()
                } else {
                    runCatching {
                        JsonParser.parseString(body).asJsonObject
                            .getAsJsonArray("missingChunks")!!
                            .mapNotNull { element -> element.asInt.takeIf { it in 0 until chunkCount } }
                            .distinct()
                    }.getOrDefault(emptyList())
                }
                // An empty list falls through to the status check below. There 409 counts as a
                // non-retryable 4xx and ends with ShareLinksException.
                if (missingChunks.isNotEmpty()) {
                    reuploadMissingChunks(
                        account,
                        file,
                        uploadId,
                        chunkSizeBytes,
                        totalBytes,
                        contentHash,
                        missingChunks,
                        onProgress
                    )
                    continue
                }
            }
            val code = response.code()
            if (code < 500 && code != 408 && code != 429) {
                throw ShareLinksException("Could not finalize the share link")
            }
            // Retryable statuses wait 500, 1000, 2000, 4000 and 4000 ms by attempt. After the
            // fifth wait, the throw below ends the loop.
            delay(minOf(500L shl minOf(attempt, 3), 8_000L))
        }
        throw ShareLinksException("The link upload could not be finalized")
    }

    // Reuses a link the relay already finished for the same content, or returns null.
    internal suspend fun findReusableLink(
        account: Account,
        activityId: String,
        contentHash: String,
        keyFragment: String,
        fileName: String,
        sizeBytes: Long
    ): ShareLinkRequest? {
        // Any failure of the lookup, including a failed session check, means "no reusable link"
        // rather than an error, so the caller goes on to upload.
        val response = try {
            validateSession(account)
            val result = api.lookupShareLink(
                account,
                activityId,
                "chunked",
                contentHash = contentHash,
                requireReady = true
            )
            validateSession(account)
            result
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return null
        }
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return null
        }
        val body = response.body()
        // A link is reused only if it is link-ready, has encryptionVersion 1, has a non-blank
        // activity id and token, and its content hash equals the local one ignoring case.
        if (body == null || body.status != "link-ready" || body.encryptionVersion != 1) {
            return null
        }
        val linkActivityId = body.activityId
        if (linkActivityId.isNullOrBlank()) return null
        val token = body.token
        if (token.isNullOrBlank() || !body.contentHash.equals(contentHash, ignoreCase = true)) return null
        // The local file name and size replace the relay's values, and missing timestamps become
        // empty strings.
        val link = ShareLinkResponse(
            linkActivityId,
            token,
            fileName,
            sizeBytes,
            body.contentHash ?: contentHash,
            null,
            0,
            body.createdAtUtc ?: "",
            body.expiresAtUtc ?: "",
            body.recipientEmail,
            encryptionVersion = body.encryptionVersion
        )
        return ShareLinkRequest(link, buildShareUrl(link.token, keyFragment, account))
    }

    /**
     * Reads the whole stream in 81,920-byte buffers, checking cancellation and the session before
     * each read. Returns the SHA-256 digest, encoded by ManualTransferCrypto.base64, together with
     * the byte count. If opening the stream returns null, it fails with ShareLinksException.
     */
    internal suspend fun computeFileHash(account: Account, resolver: ContentResolver, uri: Uri): BatchSizeInfo {
        val digest = MessageDigest.getInstance("SHA-256")
        val stream = tokenStore.runIfIdentity(account) { resolver.openInputStream(uri) }
            ?: throw ShareLinksException("Could not read the selected file")
        var size = 0L
        stream.use {
            val buffer = ByteArray(81_920)
            while (true) {
                currentCoroutineContext().ensureActive()
                validateSession(account)
                val read = it.read(buffer)
                if (read <= 0) break
                // addExact throws on Long overflow instead of letting the size wrap.
                size = Math.addExact(size, read.toLong())
                digest.update(buffer, 0, read)
            }
        }
        return BatchSizeInfo(ManualTransferCrypto.base64(digest.digest()), size)
    }

    /** Records in the error reports that the revocation of [linkId] was settled. */
    fun reportRevokeResolution(linkId: String) = reportBreadcrumb("share link revoke resolved: $linkId")

    /**
     * Sets a single Sentry scope tag, so a later message replaces an earlier one. runCatching
     * keeps any reporting failure away from the caller.
     */
    private fun reportBreadcrumb(message: String) {
        runCatching {
            io.sentry.Sentry.configureScope { scope -> scope.setTag("share_link", message) }
        }
    }

    /**
     * Reads chunkCount chunks of chunkSizeBytes, the last one possibly shorter, sends each through
     * retryWithBackoff, and reports progress. Example: totalBytes 10, chunkSizeBytes 4 and
     * chunkCount 3 give chunk sizes 4, 4 and 2, with progress 33, 66 and 100.
     */
    internal suspend fun uploadChunks(
        account: Account,
        stream: FileInputStream,
        uploadId: String,
        chunkSizeBytes: Long,
        chunkCount: Int,
        totalBytes: Long,
        expectedHash: String,
        onProgress: (Int) -> Unit
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        var sent = 0L
        for (index in 0 until chunkCount) {
            currentCoroutineContext().ensureActive()
            val size = minOf(chunkSizeBytes, totalBytes - sent).toInt()
            // A size of zero or less means the relay's chunk count asks for more bytes than
            // totalBytes holds.
            if (size <= 0) {
                throw ShareLinksException("The selected file changed while it was being sent")
            }
            // A short read means the file shrank while it was being sent.
            val bytes = ByteArray(size)
            var offset = 0
            while (offset < size) {
                val read = stream.read(bytes, offset, size - offset)
                if (read <= 0) break
                offset += read
            }
            if (offset < size) {
                throw ShareLinksException("The selected file changed while it was being sent")
            }
            sent += bytes.size.toLong()
            digest.update(bytes)
            retryWithBackoff("upload chunk") {
                ShareLinkChunkUploader(this, account, uploadId, index, bytes)()
            }
            onProgress((index + 1) * 100 / chunkCount)
        }
        // After the loop, the bytes sent must equal totalBytes and the stream must be at its end.
        // The running hash must then match expectedHash ignoring case, so a file that grew or
        // changed is rejected once sending ends.
        if (sent != totalBytes || stream.read() != -1) {
            throw ShareLinksException("The selected file changed while it was being sent")
        }
        if (!ManualTransferCrypto.base64(digest.digest()).equals(expectedHash, ignoreCase = true)) {
            throw ShareLinksException("The selected file changed while it was being sent")
        }
    }

    /**
     * Joins the relay address with trailing slashes removed, the /s/ path, the URL-encoded token,
     * and the key fragment appended unchanged. A blank relay or token fails.
     */
    private fun buildShareUrl(token: String, keyFragment: String, account: Account): String {
        validateSession(account)
        val serverUrl = account.relay
        if (serverUrl.isBlank() || token.isBlank()) {
            throw ShareLinksException("The server address is not available")
        }
        return serverUrl.trimEnd('/') + "/s/" + Uri.encode(token) + keyFragment
    }

    // Fails when the stored session no longer belongs to this account's server.
    internal fun validateSession(account: Account) {
        // requireIdentity runs first. Then the stored server URL, once normalized, must equal the
        // account's relay exactly.
        tokenStore.requireIdentity(account)
        if (SecureUrls.normalizeUrl(tokenStore.serverUrl) != account.relay) {
            throw ClipMismatchException()
        }
    }

    // Re-reads the file and sends only the chunks the relay reported missing.
    private suspend fun reuploadMissingChunks(
        account: Account,
        file: File,
        uploadId: String,
        chunkSizeBytes: Long,
        totalBytes: Long,
        expectedHash: String,
        missingChunks: List<Int>,
        onProgress: (Int) -> Unit
    ) {
        FileInputStream(file).use { stream ->
            val digest = MessageDigest.getInstance("SHA-256")
            // The chunk count is recomputed here by ceiling division instead of taken from the
            // relay: totalBytes 10 and chunkSizeBytes 4 give (10 + 3) / 4 = 3. A size or chunk
            // size of zero or less, or a count above Int.MAX_VALUE, is rejected.
            val chunkCount = (
                if (totalBytes > 0L && chunkSizeBytes > 0L) {
                    ((totalBytes + chunkSizeBytes - 1L) / chunkSizeBytes)
                        .takeIf { it in 1L..Int.MAX_VALUE.toLong() }
                        ?.toInt()
                } else {
                    null
                }
                ) ?: throw ShareLinksException("The relay returned an invalid chunk size")
            var sent = 0L
            // Every chunk is read and hashed so the whole file is verified, but only indexes
            // listed in missingChunks are sent.
            for (index in 0 until chunkCount) {
                currentCoroutineContext().ensureActive()
                val size = minOf(chunkSizeBytes, totalBytes - sent).toInt()
                if (size <= 0) {
                    throw ShareLinksException("The selected file changed while it was being sent")
                }
                val bytes = ByteArray(size)
                var offset = 0
                while (offset < size) {
                    val read = stream.read(bytes, offset, size - offset)
                    if (read <= 0) break
                    offset += read
                }
                if (offset < size) {
                    throw ShareLinksException("The selected file changed while it was being sent")
                }
                sent += bytes.size.toLong()
                digest.update(bytes)
                if (index in missingChunks) {
                    retryWithBackoff("upload chunk") {
                        ShareLinkChunkUploader(this, account, uploadId, index, bytes)()
                    }
                }
            }
            // Progress jumps to 100 only when the full re-read matches totalBytes, reaches the end
            // of the stream, and matches expectedHash.
            if (sent == totalBytes && stream.read() == -1 &&
                ManualTransferCrypto.base64(digest.digest()).equals(expectedHash, ignoreCase = true)
            ) {
                onProgress(100)
            } else {
                throw ShareLinksException("The selected file changed while it was being sent")
            }
        }
    }

    suspend fun fetchUploadLimits(session: Account) = api.getShareLinkUploadLimits(session)

    /** The size the file's provider reports now, or null when it reports none. */
    fun queryReportedSize(resolver: ContentResolver, uri: Uri): Long? =
        resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }

    /**
     * Checks the session, creates keys with ShareLinkCrypto.newKeys, and saves them in e2eKeyStore
     * under operationId before returning them.
     */
    fun createLinkKeys(session: Account, operationId: String): Pair<ByteArray, ByteArray> {
        validateSession(session)
        return ShareLinkCrypto.newKeys().also { e2eKeyStore.saveKeys(operationId, it) }
    }

    /**
     * The session is checked before the intent is written.
     */
    suspend fun saveUploadIntent(session: Account, intent: ShareLinkUploadIntent) {
        validateSession(session)
        uploadIntentDao.upsert(intent)
    }

    /**
     * Makes a single startShareLinkUpload call after a session check and returns the raw response.
     * Status handling and retries are left to the caller.
     */
    suspend fun beginUpload(
        session: Account,
        encryptedBytes: Long,
        expiryHours: Int,
        downloadLimit: Int?,
        description: String?,
        operationId: String,
        digest: String,
    ): Response<ShareLinkUploadBeginResponse> {
        validateSession(session)
        return api.startShareLinkUpload(session, operationId, digest, encryptedBytes, expiryHours, downloadLimit)
    }

    fun rememberLink(serverUrl: String, entry: ShareLinkRequest, fileName: String, size: BatchSizeInfo) {
        // Does nothing unless a current identity exists and its relay equals serverUrl exactly.
        val owner = tokenStore.currentIdentity()?.takeIf { it.relay == serverUrl } ?: return
        ShareLinkCleanupStep(this, owner.id, entry, fileName, size, 0).invoke()
    }

    /** Lists the account's links with the browser URLs this device still holds. */
    suspend fun listShareLinks(limit: Int, session: Account): Result<List<ShareLinkSummary>> =
        ShareLinksFetchLambda(limit, this)(session)

    // Finds the local upload intent that belongs to the given link token, if any.
    private suspend fun resumePendingUpload(token: String, account: Account): String? {
        // A blank token never matches a local intent.
        if (token.isBlank()) return null
        validateSession(account)
        // Searches at most 33 active intents of this account.
        val intents = uploadIntentDao.listActiveForAccount(account.id, 33)
        validateSession(account)
        // The search is limited to five seconds. A timeout and a missing match both give null, and
        // in that case the session is checked again.
        val activityId = withTimeoutOrNull(5_000L) {
            ManualTransferSuspendAction(intents, this@ShareLinkRepository, account, token).invoke(this) as String?
        }
        if (activityId == null) {
            validateSession(account)
        }
        return activityId
    }
}
