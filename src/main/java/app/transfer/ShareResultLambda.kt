/*
 * Sends shared imports to one device for the session captured in owner, then ends the share
 * activity with a result code and one Toast. invoke checks the caller's account and takes one of
 * two paths: zero or one item is sent by kind and counted, while two or more are all uploaded as
 * files on an all-or-nothing basis. Each file upload runs in sendFile under a foreground lease
 * from ForegroundLeases, which is released in a finally block. Progress percentages from the
 * upload are passed to ForegroundLeases.releaseLeaseFrom.
 */
package app.transfer

import android.app.Activity
import android.widget.Toast
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.ErrorMessages
import app.auth.toSessionKey
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.ClipboardItemType
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.service.ShareReceiverActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Sends shared imports to a device and reports the outcome with one Toast.
 */
class ShareResultLambda(
    private val device: CachedDevice,
    private val activity: ShareReceiverActivity,
    private val uploadListener: (List<SecureShareImportMetadata>) -> Unit,
    private val files: List<SecureShareImportMetadata>,
    private val owner: AuthSessionSnapshot
) {
    /**
     * Sends the imports on the IO dispatcher, then sets the activity result,
     * shows a Toast and finishes the activity.
     */
    suspend operator fun invoke(account: Account) {
        // A different account throws before anything is sent, so no result is set and the activity
        // is not finished here.
        if (account != owner.toSessionKey()) throw ClipMismatchException()
        val outcome: ShareUploadOutcome
        var externalError: Throwable? = null
        // An empty list also takes this path and yields 0 sent and 0 failed.
        if (files.size <= 1) {
            var sentSingle = 0
            var failedSingle = 0
            withContext(Dispatchers.IO) {
                for (meta in files) {
                    val sent = try {
                        when (meta.kind) {
                            ClipboardItemType.Text -> {
                                // The payload is decoded as UTF-8 and then re-encoded. A non-null
                                // return from sendEncrypted counts as sent.
                                val text = activity.secureShareImportStore.readPayload(meta).toString(Charsets.UTF_8)
                                activity.clipboardRepository.sendEncrypted(
                                    contentType = "text/plain",
                                    payload = text.toByteArray(Charsets.UTF_8),
                                    recipients = listOf(device.deviceId),
                                    clientEventId = null,
                                    richPayload = null,
                                ) != null
                            }
                            ClipboardItemType.Image -> {
                                activity.clipboardRepository.sendEncrypted(
                                    contentType = "image/png",
                                    payload = activity.secureShareImportStore.readPayload(meta),
                                    recipients = listOf(device.deviceId),
                                    clientEventId = null,
                                    richPayload = null,
                                ) != null
                            }
                            // Files go through sendFile, so each one holds its own foreground
                            // lease while it uploads.
                            ClipboardItemType.File -> sendFile(meta)
                        }
                    } catch (c: CancellationException) {
                        // Cancellation is rethrown so it stops the coroutine instead of being
                        // counted. Any other exception marks the item failed.
                        throw c
                    } catch (e: Exception) {
                        false
                    }

                    if (sent) {
                        // A failing listener also counts the item as failed.
                        try {
                            uploadListener(listOf(meta))
                            sentSingle++
                        } catch (c: CancellationException) {
                            throw c
                        } catch (e: Exception) {
                            failedSingle++
                        }
                    } else {
                        failedSingle++
                    }
                }
            }
            outcome = ShareUploadOutcome(sent = sentSingle, failed = failedSingle)
        } else {
            // check throws on the first upload that returns false, which ends the loop, and
            // runCatching turns that into a failure. For example, with three files where the
            // second returns false, the third is never tried and the outcome is 0 sent and 3
            // failed.
            val uploadResult = withContext(Dispatchers.IO) { runCatching { files.forEach { check(sendFile(it)) } } }
            if (uploadResult.isSuccess) {
                // The listener gets the whole list, and only after every upload has succeeded.
                withContext(Dispatchers.IO) { uploadListener(files) }
            }
            // Only this path sets externalError, so the failure's own message can replace the
            // outcome text.
            externalError = uploadResult.exceptionOrNull()
            outcome = ShareUploadOutcome(
                sent = if (uploadResult.isSuccess) files.size else 0,
                failed = if (uploadResult.isSuccess) 0 else files.size
            )
        }

        // RESULT_OK is set only when the outcome reports every item as sent.
        activity.setResult(if (outcome.isAllSent) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        val message = externalError?.let { t ->
            ErrorMessages.throwableErrorMessageOrDefault(
                activity,
                t,
                "share_upload",
                R.string.share_outcome_failed_one
            )
        } ?: outcome.toMessage(activity)
        // A partial or total failure keeps the Toast on screen longer.
        Toast.makeText(activity, message, if (outcome.isAllSent) Toast.LENGTH_SHORT else Toast.LENGTH_LONG).show()
        activity.finish()
    }

    /** Uploads one file import to the device under a foreground lease; true when it was taken. */
    private suspend fun sendFile(meta: SecureShareImportMetadata): Boolean {
        val displayName = meta.fileName ?: "shared_file"
        // The lease is acquired before the payload stream is opened, so a failed acquire leaves no
        // stream or lease to clean up.
        val lease = ForegroundLeases.acquireLease(activity, activity.tokenStore, owner, displayName)
        try {
            // When the device is offline, the upload is only queued. Every progress percent is
            // forwarded with the lease.
            return activity.secureShareImportStore.openPayloadStream(meta).use { stream ->
                activity.fileRepository.uploadFile(
                    inputStream = stream,
                    fileName = displayName,
                    targetDeviceId = device.deviceId,
                    senderDeviceName = device.deviceName,
                    queueOnly = !device.isOnline,
                    progressListener = { percent -> ForegroundLeases.releaseLeaseFrom(activity, activity.tokenStore, lease, percent) }
                ).isSuccess
            }
        } finally {
            // Runs on success, on a false result and on an exception. It drops the lease and asks
            // the service to stop.
            ForegroundLeases.releaseLease(activity, lease)
        }
    }
}
