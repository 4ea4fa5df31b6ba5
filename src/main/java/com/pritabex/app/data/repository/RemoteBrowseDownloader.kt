/*
 * Fetches a browse file over the repository's API and streams it into a temp file under the
 * cache's remote_browse folder. The body is accepted only if the relay gave a size and a
 * well-formed hash. The byte count must stay within the declared size and then match it, and the
 * file must then pass the hash check. The temp file is kept in a caller-shared reference, so it
 * can be deleted on any failure, or handed back inside BrowseSuccess. The transfer token's session
 * and coroutine cancellation are rechecked before reading, on every chunk, and before returning
 * success.
 */
package com.pritabex.app.data.repository

import app.auth.AuthSessionSnapshot
import app.auth.ErrorMessages
import com.pritabex.app.data.model.BrowseStatus
import app.ui.remotefiles.Analytics
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Downloads a remote-browse file into a private cache file, enforcing the declared size and checking
 * the relay's integrity metadata, and hands back the verified temp file. On failure the partial temp
 * file is deleted.
 */
class RemoteBrowseDownloader(
    private val repository: RemoteBrowseRepository,
    private val browseFileId: String,
    private val transferToken: AuthSessionSnapshot,
    private val tempFileRef: Ref.ObjectRef<File?>,
    private val browseStatus: BrowseStatus,
    private val fileName: String,
) {
    /**
     * Cancellation and other non-Exception throwables delete the temp file and are rethrown.
     * Ordinary exceptions, including a failed require, are reported and become a Failure with a
     * readable message.
     */
    suspend fun execute(): TransferComponent {
        val outcome: TransferComponent = try {
            download()
        } catch (exception: CancellationException) {
            deleteTempFile()
            throw exception
        } catch (exception: Exception) {
            Analytics.report("remote_browse_download_failed")
            val message = ErrorMessages.throwableErrorMessage(repository.context, exception, "remote_download")
            deleteTempFile()
            Failure(message)
        } catch (throwable: Throwable) {
            deleteTempFile()
            throw throwable
        }
        // download can also return a Failure without throwing, such as on an integrity mismatch,
        // so the temp file is removed here too.
        if (outcome is Failure) {
            deleteTempFile()
        }
        return outcome
    }

    private suspend fun download(): TransferComponent {
        val context = repository.context
        val downloadResponse = repository.api.downloadBrowseFile(browseFileId, transferToken)
        // Only the status code is used on error, so the error body is closed at once.
        downloadResponse.errorBody()?.close()
        val body = downloadResponse.body()
            ?: return Failure(ErrorMessages.httpErrorMessage(context, downloadResponse.code()))
        // use closes the body on every exit, including the non-local return when the size is
        // exceeded.
        return body.use { responseBody ->
            repository.requireAuthSession(transferToken)
            if (!downloadResponse.isSuccessful) {
                return@use Failure(ErrorMessages.httpErrorMessage(context, downloadResponse.code()))
            }
            val expectedSize = browseStatus.fileSizeBytes
            // A hash that does not match SHA256_HEX counts as missing.
            val expectedSha256 = browseStatus.fileSha256?.trim()
                ?.takeIf { RemoteBrowseRepository.SHA256_HEX.matches(it) }
            if (expectedSize == null || expectedSha256 == null) {
                return@use Failure("The relay did not provide file integrity metadata")
            }
            val tempRoot = File(context.cacheDir, "remote_browse")
            tempRoot.mkdirs()
            val fileExtension = Analytics.safeExtension(fileName)
                ?: return@use Failure("Downloaded file name is invalid")
            // The checked extension becomes the suffix, and createTempFile inserts a random part
            // after the prefix.
            val tempFile = File.createTempFile("remote-", "-$fileExtension", tempRoot)
            // Stored before the path check, so a failing require still leaves the file reachable
            // for deletion.
            tempFileRef.element = tempFile
            // Canonical paths resolve links and relative segments, so a file outside remote_browse
            // fails here.
            require(tempFile.canonicalFile.parentFile == tempRoot.canonicalFile) {
                "Downloaded file path escaped the remote browse cache"
            }
            var bytesWritten = 0L
            responseBody.byteStream().use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(81920)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        repository.requireAuthSession(transferToken)
                        val remainingAllowance = expectedSize - bytesWritten
                        // Each read is capped at one byte past the remaining allowance, so an
                        // overrun shows up without reading further. With a size of 100 and 90
                        // bytes written, 11 bytes are allowed, and a read of 11 fails below. At
                        // the limit, 1 byte is allowed and any extra byte fails.
                        val allowed = if (remainingAllowance >= buffer.size) {
                            buffer.size
                        } else {
                            (remainingAllowance.coerceAtLeast(0L) + 1L).toInt()
                        }
                        val read = input.read(buffer, 0, allowed)
                        if (read < 0) break
                        // A zero-byte read loops again, rechecking cancellation and the session.
                        if (read == 0) continue
                        if (read.toLong() > remainingAllowance) {
                            Analytics.report("remote_browse_download_size_exceeded")
                            // Returns from download directly, while both use blocks still close
                            // their streams.
                            return Failure("The downloaded remote file exceeded its declared size")
                        }
                        bytesWritten += read.toLong()
                        output.write(buffer, 0, read)
                    }
                }
            }
            currentCoroutineContext().ensureActive()
            repository.requireAuthSession(transferToken)
            // The exact count catches bodies shorter than declared before the file is checked
            // against size and hash.
            val integrityVerified = bytesWritten == expectedSize &&
                Analytics.verifyIntegrity(tempFile, expectedSize, expectedSha256)
            if (!integrityVerified) {
                return@use Failure("The downloaded remote file failed its integrity check")
            }
            currentCoroutineContext().ensureActive()
            repository.requireAuthSession(transferToken)
            // On success the file is not deleted, so whoever holds the ref is responsible for it
            // afterwards.
            BrowseSuccess(requireNotNull(tempFileRef.element))
        }
    }

    private fun deleteTempFile() {
        Analytics.deleteTempFile(tempFileRef.element)
        // Clearing the ref keeps callers from using a deleted file, and a second call passes null.
        tempFileRef.element = null
    }
}
