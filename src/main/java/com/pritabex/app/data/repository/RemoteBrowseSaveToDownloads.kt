/*
 * Copies a finished download into the shared Downloads collection through the content resolver. It
 * inserts a pending entry, streams the file in 81920-byte chunks, then clears the pending flag.
 * Any failure after the insert leaves completed false, so the finally block discards the partial
 * entry. Cancellation is rethrown rather than turned into a Failure.
 */
package com.pritabex.app.data.repository

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import app.auth.AuthSessionSnapshot
import app.ui.remotefiles.Analytics
import com.pritabex.app.R
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Copies a downloaded remote file into the shared Downloads collection (Android 10+). */
internal suspend fun RemoteBrowseRepository.saveToDownloads(
    auth: AuthSessionSnapshot,
    fileName: String,
    source: File,
): TransferComponent {
    val resolver = context.contentResolver
    val values = ContentValues()
    // Set once the entry exists, so finally knows there is a partial entry to discard.
    var published: Uri? = null
    var completed = false
    try {
        val safeName = Analytics.sanitizeFileName(fileName)
            ?: return Failure("Downloaded file name is invalid")
        // The entry stays pending until the copy has finished.
        values.apply {
            put(MediaStore.Downloads.DISPLAY_NAME, safeName)
            put(MediaStore.Downloads.MIME_TYPE, mimeTypeFor(safeName))
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val entry = runWithSession(auth) {
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        } ?: run {
            Analytics.report("remote_browse_save_failed")
            return Failure("Could not create the download entry")
        }
        published = entry
        val output: OutputStream = resolver.openOutputStream(entry)
            ?: run {
                Analytics.report("remote_browse_save_failed")
                return Failure("Could not open the download for writing")
            }
        output.use { destination ->
            FileInputStream(source).use { input ->
                val buffer = ByteArray(81920)
                while (true) {
                    // Cancellation and the auth session are checked before every read, so a long
                    // copy stops between chunks rather than only at the end.
                    currentCoroutineContext().ensureActive()
                    requireAuthSession(auth)
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) destination.write(buffer, 0, read)
                }
            }
        }
        currentCoroutineContext().ensureActive()
        requireAuthSession(auth)
        // Cleared so the update changes only the pending flag, not the name and MIME type put
        // earlier.
        values.clear()
        values.put(MediaStore.Downloads.IS_PENDING, 0)
        val updated = runWithSession(auth) {
            resolver.update(entry, values, null, null)
        }
        // Anything other than exactly one updated row counts as failure, and the entry is then
        // discarded in finally.
        if (updated != 1) {
            Analytics.report("remote_browse_save_failed")
            return Failure(context.getString(R.string.remote_file_save_failed))
        }
        completed = true
        return BrowseSuccess("Downloads/$safeName")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Analytics.report("remote_browse_save_failed")
        return Failure(context.getString(R.string.remote_file_save_failed))
    } finally {
        if (!completed) published?.let { partial ->
            Analytics.discardPendingEntry(resolver, partial)
        }
    }
}
