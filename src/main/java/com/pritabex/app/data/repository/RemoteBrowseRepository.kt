package com.pritabex.app.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.webkit.MimeTypeMap
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import app.auth.ErrorMessages
import app.auth.sessionFingerprint
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.BrowseRequestBody
import com.pritabex.app.data.model.BrowseStatus
import com.pritabex.app.data.model.RemoteDeviceInfo
import app.ui.remotefiles.Analytics
import com.pritabex.app.R
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * RemoteBrowseRepository — owns the auth and download layer for remote file browsing.
 *
 * This class is responsible for:
 * - Authentication: verifying the session is valid and current.
 * - Folder lookup: finding and caching a folder the relay grants access to.
 * - Download: streaming remote files to local storage with checksum verification.
 *
 * Session invalidation is enforced across all network operations:
 * 1. [requireAuthSession] is called at the start of each sequential step.
 * 2. Download work is wrapped in [runWithSession] so that it only runs while the
 *    given session is still the current one.
 * 3. Sequential operations rely on [requireAuthSession] before and after any network boundary.
 */
class RemoteBrowseRepository(
    internal val api: PritaBexApi,
    private val tokenStore: EncryptedSessionStore,
    /** Application context used for storage paths and connectivity inspection. */
    internal val context: Context,
) {

    /**
     * Cached folder ID and the full bound credentials of the last successful browse operation.
     * The cached folder is only reused for a session with the same credentials.
     */
    private data class CachedFolderIdBinding(
        val folderId: String,
        val session: AuthSessionSnapshot,
    )
    /**
     * Volatile so that a binding written by findAccessibleFolder is seen by requestBrowse on
     * another thread. It is only ever replaced or cleared as a whole, never changed in place.
     */
    @Volatile private var cachedFolderId: CachedFolderIdBinding? = null

    /**
     * Discovers a folder with approved browse access and loads the remote devices through it.
     *
     * Strategy:
     * 1. Try the session's device ID directly.
     * 2. When that is denied, list all accessible folder IDs via [PritaBexApi.getFolders] and
     *    try each until one succeeds.
     * 3. Return the original denial outcome if every option is denied.
     *
     * The folder list call is best-effort: if it fails, the original outcome is returned.
     *
     * @return The outcome of the successful lookup, or the outcome of the direct lookup.
     * @throws ClipMismatchException if the authentication session rotates.
     */
    suspend fun findAccessibleFolder(session: AuthSessionSnapshot): TransferComponent {
        requireAuthSession(session)
        // requireAuthSession has already rejected a null or blank device ID, so this cannot throw.
        val clipDeviceId = requireNotNull(session.deviceId)

        val direct = fetchRemoteDevices(clipDeviceId, session)
        if (direct is PrimaryTransferState) {
            cachedFolderId = CachedFolderIdBinding(clipDeviceId, session)
        }
        // Success and non-denial failures stop here. Only a denial goes on to the folder
        // scan.
        if (direct !is SecondaryTransferState) return direct.repository

        // Direct lookup was denied — try each accessible folder (best-effort)
        val folderIds = fetchFolderIds(session) ?: return direct.repository
        for (folderId in folderIds) {
            // The direct ID was already tried, and blank IDs cannot name a folder.
            if (folderId == clipDeviceId || folderId.isBlank()) continue
            val result = fetchRemoteDevices(folderId, session)
            if (result is PrimaryTransferState) {
                cachedFolderId = CachedFolderIdBinding(folderId, session)
                return result.repository
            }
        }

        // No accessible folders found — do not cache, surface the original 403 message
        cachedFolderId = null
        Analytics.report("remote_browse_no_accessible_folder")
        return direct.repository
    }

    /**
     * Lists the distinct accessible folder IDs via [PritaBexApi.getFolders].
     * Returns null on (auth/network) failure.
     */
    private suspend fun fetchFolderIds(session: AuthSessionSnapshot): List<String>? {
        return try {
            val resp = api.getFolders()
            try {
                requireAuthSession(session)
                if (resp.isSuccessful) {
                    resp.body().orEmpty().map { it.folderId }.distinct()
                } else null
            } finally {
                // The error body is closed on every path, including when the session check throws.
                resp.errorBody()?.close()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Retrieves the list of remote devices for which a browse request can be initiated.
     *
     * @param deviceId Identifier of the target device or folder.
     * @param session Active authentication session snapshot.
     */
    suspend fun fetchRemoteDevices(
        deviceId: String,
        session: AuthSessionSnapshot,
    ): ServiceHolder {
        return try {
            val resp = api.getRemoteDevices(deviceId, session)
            try {
                requireAuthSession(session)
                if (!resp.isSuccessful) {
                    val rawError = resp.errorBody()?.string()
                    val msg = when (resp.code()) {
                        401 -> "Session expired. Sign in again before browsing this computer."
                        403 -> Analytics.forbiddenDevicesMessage(rawError)
                        else -> "Could not load devices (HTTP ${resp.code()})"
                    }
                    val failure = Failure(msg)
                    // Only a 403 with error code "folder_access_denied" counts as a denial that
                    // triggers the folder fallback. Every other failure is returned as is.
                    if (resp.code() == 403 &&
                        Analytics.errorCode(rawError) == "folder_access_denied"
                    ) {
                        return SecondaryTransferState(failure)
                    }
                    return DevicesFailed(failure)
                }
                // Exclude revoked devices and this device itself
                val ownDeviceId = session.deviceId
                PrimaryTransferState(
                    BrowseSuccess(
                        resp.body()?.devices
                            .orEmpty()
                            .filter { !it.isRevoked && it.deviceId != ownDeviceId }
                    )
                )
            } finally {
                resp.errorBody()?.close()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DevicesFailed(
                Failure(ErrorMessages.throwableErrorMessage(context, e, "remote_devices")),
            )
        }
    }

    /**
     * Orchestrates the remote file download process.
     *
     * Concurrent operations are aborted if the passed [session] snapshot is invalidated.
     */
    suspend fun downloadFile(
        deviceId: String,
        remotePath: String,
        localName: String,
        session: AuthSessionSnapshot,
    ): TransferComponent {
        // Session invalidation must be checked before any network activity or connectivity inspection
        requireAuthSession(session)
        if (tokenStore.isWifiOnlyTransfers) {
            val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
            val activeNetwork = connectivityManager.activeNetwork
            val capabilities = activeNetwork?.let(connectivityManager::getNetworkCapabilities)
            // If there is no active network, or its capabilities are unknown, it is treated as
            // metered. The transfer is refused before any request is made.
            if (activeNetwork == null || capabilities == null ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            ) {
                return Failure("Waiting for Wi-Fi. You can allow mobile data in Settings.")
            }
        }
        val result = requestBrowse(
            deviceId = deviceId,
            path = remotePath,
            operation = "fetch",
            timeoutMs = 240_000L,
            session = session,
        )
        val status = when (result) {
            is Failure -> return result
            else -> (result as BrowseSuccess<*>).value as BrowseStatus
        }
        if (!status.ok) return Failure(status.error ?: "The device rejected the request")
        // Bound-check on the host-provided file size for integrity
        if (status.fileSizeBytes != null && status.fileSizeBytes < 0) {
            Analytics.report("remote_browse_download_size_invalid")
            return Failure("The relay provided invalid file integrity metadata")
        }
        val requestId = status.requestId
        var downloadPath: File? = null
        return try {
            withContext(Dispatchers.IO) {
                try {
                    // Downloads require a paired device ID in the store, in addition to a current
                    // session.
                    if (tokenStore.getDeviceId() == null) {
                        Analytics.deleteTempFile(downloadPath)
                        return@withContext Failure("Please pair with PritaBex Desktop first")
                    }
                    requireAuthSession(session)
                    val tempDir = File(context.cacheDir, "downloads").apply { mkdirs() }
                    // A random UUID file name keeps concurrent downloads in the shared cache
                    // directory from overwriting each other.
                    val target = File(tempDir, "dl_${UUID.randomUUID()}.tmp")
                    downloadPath = target
                    var bytesReceived = 0L
                    // A hash that is not exactly 64 hex characters is treated as absent, so it is
                    // never compared as if it were valid.
                    val expectedSha256 = status.fileSha256?.takeIf { SHA256_HEX.matches(it) }
                    // Use an inner MessageDigest to verify integrity during the streaming download
                    val sha256Digest = MessageDigest.getInstance("SHA-256")
                    val blob = api.downloadBrowseBlob(requestId, session)
                    blob.use { body ->
                        runWithSession(session) {
                            body.byteStream().use { input ->
                                target.outputStream().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    while (true) {
                                        // Cancellation and session rotation are checked once per
                                        // 64 KiB chunk, so a 10 MiB file gets 160 checks. A
                                        // rotation mid-stream throws ClipMismatchException, and
                                        // the handler below deletes the partial temp file.
                                        ensureActive()
                                        requireAuthSession(session)
                                        val read = input.read(buffer)
                                        if (read == -1) break
                                        if (read > 0) {
                                            output.write(buffer, 0, read)
                                            sha256Digest.update(buffer, 0, read)
                                            bytesReceived += read.toLong()
                                        }
                                    }
                                }
                            }
                            // If verification fails, the temp file is removed and never finalized. The
                            // failure message depends on whether a usable expected hash was supplied.
                            if (!isFullFileTransfer(bytesReceived, status, expectedSha256, target, sha256Digest)) {
                                Analytics.deleteTempFile(target)
                                return@runWithSession Failure(checksumFailureMessage(expectedSha256))
                            }
                            // Clearing the path before finalizing means finalizeTempDownload owns the
                            // file from here on. After this, the cancellation and I/O handlers no
                            // longer delete it.
                            downloadPath = null
                            BrowseSuccess(Analytics.finalizeTempDownload(target, localName, mimeTypeFor(localName)))
                        }
                    }
                } catch (e: ClipMismatchException) {
                    Analytics.deleteTempFile(downloadPath)
                    Failure(e.message ?: "Session changed")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: SecurityException) {
                    Analytics.deleteTempFile(downloadPath)
                    Failure(context.getString(R.string.error_storage))
                } catch (e: java.io.IOException) {
                    Analytics.deleteTempFile(downloadPath)
                    Failure(ErrorMessages.throwableErrorMessage(context, e, "remote_browse_download"))
                } catch (e: Exception) {
                    Analytics.deleteTempFile(downloadPath)
                    Failure(ErrorMessages.throwableErrorMessage(context, e, "remote_browse_download"))
                }
            }
        } catch (e: CancellationException) {
            // The inner handler rethrows cancellation without cleanup, so the temp file is deleted
            // here instead.
            Analytics.deleteTempFile(downloadPath)
            throw e
        }
    }

    /**
     * Retrieves the file/folder listing for a requested path on a remote device.
     *
     * Retries once after a short delay when the device reports that no browse roots are approved
     * while it is online.
     */
    suspend fun browseDevice(
        device: RemoteDeviceInfo,
        remotePath: String,
        session: AuthSessionSnapshot,
    ): TransferComponent {
        requireAuthSession(session)
        val targetId = device.deviceId
        val result = listEntries(targetId, remotePath, session)
        if (result is Failure) {
            val msg = result.message
            val hasNoApprovedRootsError = msg.startsWith("BROWSE_NO_APPROVED_ROOTS:") ||
                msg.contains("no folders approved") ||
                msg.contains("no approved browse roots")
            // One retry on 'NO_APPROVED_ROOTS' when the device is browse-online, or online without a browse listener
            val shouldRetry = (device.isBrowseOnline == true && hasNoApprovedRootsError) ||
                (device.isOnline && device.isBrowseOnline != true && hasNoApprovedRootsError)
            if (shouldRetry) {
                // Only one retry is made. The second result is returned whether it succeeds or
                // fails.
                delay(1000L)
                return listEntries(targetId, remotePath, session)
            }
        }
        return result
    }

    /**
     * Requests the folder listing for [remotePath] on the device and unwraps its entries.
     */
    private suspend fun listEntries(
        deviceId: String,
        remotePath: String,
        session: AuthSessionSnapshot,
    ): TransferComponent {
        val result = requestBrowse(
            deviceId = deviceId,
            path = remotePath,
            operation = "list",
            timeoutMs = 45_000L,
            session = session,
        )
        val status = when (result) {
            is Failure -> return result
            else -> (result as BrowseSuccess<*>).value as BrowseStatus
        }
        if (!status.ok) return Failure(status.error ?: "The device rejected the request")
        return BrowseSuccess(status.entries.orEmpty())
    }

    /**
     * Validates that the provided session snapshot matches the repository's current session state.
     *
     * Should be called:
     * - Immediately before initiating network calls.
     * - Immediately after receiving network response or I/O file operations.
     */
    fun requireAuthSession(expectedSession: AuthSessionSnapshot) {
        try {
            val expectedDeviceId = expectedSession.deviceId
            // A snapshot without a fingerprint, or with a null or blank device ID, is rejected
            // before the token store is consulted.
            if (expectedSession.sessionFingerprint() == null || expectedDeviceId == null || expectedDeviceId.isBlank()) {
                throw ClipMismatchException()
            }
            tokenStore.requireCurrentAuthSession(expectedSession)
        } catch (e: ClipMismatchException) {
            Analytics.report("remote_browse_session_stale")
            throw e
        }
    }

    /**
     * Runs [action] through the token store, which only executes it while [expectedSession]
     * is still the current session.
     */
    fun <T> runWithSession(
        expectedSession: AuthSessionSnapshot,
        action: () -> T,
    ): T =
        try {
            tokenStore.runIfCurrentAuthSession(expectedSession, action)
        } catch (e: ClipMismatchException) {
            Analytics.report("remote_browse_session_stale")
            throw e
        }

    /**
     * Maps the extension of [fileName] to a MIME type, falling back to a generic binary type.
     */
    internal fun mimeTypeFor(fileName: String): String {
        // For example, "Report.TAR.GZ" gives "gz". A name with no dot gives an empty extension,
        // which falls back to octet-stream.
        val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    /**
     * Helper to create a browse request, poll its status endpoint, and handle timeouts.
     */
    private suspend fun requestBrowse(
        deviceId: String,
        path: String,
        operation: String,
        timeoutMs: Long,
        session: AuthSessionSnapshot,
    ): TransferComponent {
        requireAuthSession(session)
        // A cached folder from a different session is ignored, and the request falls back to the
        // session's device ID.
        val cachedBrowse = cachedFolderId?.takeIf { cached -> cached.session.sameCredentials(session) }
        // The cached folder is only used when it was bound to the same session credentials
        val requestId = try {
            val response = api.createBrowseRequest(
                deviceId,
                BrowseRequestBody(
                    folderId = cachedBrowse?.folderId ?: requireNotNull(session.deviceId),
                    relativePath = path,
                    operation = operation,
                ),
                session,
            )
            val created = try {
                requireAuthSession(session)
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    return Failure(
                        Analytics.browseErrorMessage(response.code(), response.errorBody()?.string())
                    )
                }
                body
            } finally {
                // The error body is closed even when returning early or when the session check
                // throws.
                response.errorBody()?.close()
            }
            created
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Failure(ErrorMessages.throwableErrorMessage(context, e, "remote_browse"))
        }
        val requestDeviceId = requestId.requestId
        val startedAt = SystemClock.elapsedRealtime()

        // Polling waits before the first status call. A 45 s list timeout allows about 60 polls at
        // 750 ms, and a 240 s fetch allows about 320.
        while (SystemClock.elapsedRealtime() - startedAt < timeoutMs) {
            requireAuthSession(session)
            // The session is checked on both sides of the sleep, so a rotation during the 750 ms
            // wait is caught before the next status request.
            delay(POLL_INTERVAL_MS)
            requireAuthSession(session)
            try {
                val resp = api.getBrowseStatus(requestDeviceId, session)
                try {
                    requireAuthSession(session)
                    // 404, 401 and 403 end polling at once. Any other code, a missing body or a
                    // status other than "done" keeps polling until the timeout.
                    when (resp.code()) {
                        404 -> return Failure("The request expired before the device answered")
                        401, 403 -> return Failure(
                            Analytics.browseErrorMessage(resp.code(), resp.errorBody()?.string())
                        )
                    }
                    val status = resp.body()
                    if (status?.status == "done") {
                        return BrowseSuccess(status)
                    }
                } finally {
                    resp.errorBody()?.close()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch below does not swallow it as a transient
                // error.
                throw e
            } catch (_: Exception) {
                // Transient network errors are retried until the timeout limit is reached
            }
        }

        // The message starts with a code prefix in the same form as the
        // "BROWSE_NO_APPROVED_ROOTS:" prefix checked in browseDevice.
        val errorMsg = buildString {
            append("BROWSE_HEARTBEAT_UNCONFIRMED: The browse listener did not answer. ")
            append("On the computer, check Remote access, the signed-in session and the folder status in Settings, then retry. ")
            append("An online device indicator alone does not confirm remote access.")
        }
        return Failure(errorMsg)
    }

    /**
     * The download counts as whole only when the relay gave a usable hash that the received bytes
     * match, and the byte count equals the declared size when one was given.
     */
    private fun isFullFileTransfer(
        bytesReceived: Long,
        status: BrowseStatus,
        expectedSha256: String?,
        target: File,
        digest: MessageDigest,
    ): Boolean {
        if (expectedSha256 == null || !target.isFile) return false
        if (status.fileSizeBytes != null && status.fileSizeBytes != bytesReceived) return false
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(expectedSha256, ignoreCase = true)
    }

    private fun checksumFailureMessage(expectedSha256: String?): String =
        if (expectedSha256 == null) {
            "The relay did not provide file integrity metadata"
        } else {
            "The downloaded remote file failed its integrity check"
        }

    internal companion object {
        const val POLL_INTERVAL_MS = 750L

        /** A SHA-256 digest written as 64 hexadecimal characters. */
        val SHA256_HEX = Regex("[0-9a-fA-F]{64}")
    }
}
