/*
 * A job object whose untyped handler is read as a File, a CancellationSignal or an import callback
 * depending on the method, and whose legacy flag is both a header-format switch and a one-way done
 * flag. openOrCreate builds the file through a temp file and a rename, then opens it. cancel sets
 * the flag once under the monitor and then cancels the signal outside it. processAll feeds each
 * import to the callback.
 */
package app.transfer

import android.os.CancellationSignal
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.queue.LockedFile
import com.pritabex.app.service.ShareReceiverActivity
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class TransferJob {
    // Legacy header flag for openOrCreate(); cancel() and processAll() use it as their "already done" flag.
    var legacy: Boolean = false

    var handler: Any? = null

    @Throws(IOException::class)
    fun openOrCreate(): LockedFile {
        val path = handler as File
        // Only a missing file is initialised; an existing one is opened as it is.
        if (!path.exists()) {
            val tmpFile = File(path.path + ".tmp")
            RandomAccessFile(tmpFile, "rwd").use {
                // The new file is sized to 4096 bytes before the header is written at offset 0.
                it.setLength(4096L)
                it.seek(0L)
                if (legacy) {
                    it.writeInt(4096)
                } else {
                    // Versioned header, followed by the file length.
                    it.writeInt(-2147483647)
                    it.writeLong(4096L)
                }
            }
            // The header goes into the .tmp file first, so the real path only appears once the
            // header is written; a failed rename throws.
            if (!tmpFile.renameTo(path)) {
                throw IOException("Rename failed!")
            }
        }
        // In "rwd" mode, content writes reach the device synchronously. If building the LockedFile
        // throws, the handle is closed before the error propagates.
        val raf = RandomAccessFile(path, "rwd")
        try {
            return LockedFile(path, raf, legacy)
        } catch (e: Throwable) {
            raf.close()
            throw e
        }
    }

    fun cancel() {
        val signalToCancel: CancellationSignal?
        synchronized(this) {
            // After the first call, later calls return at once, so the signal is cancelled at most
            // once.
            if (legacy) {
                return
            }
            legacy = true
            signalToCancel = handler as CancellationSignal?
        }
        try {
            signalToCancel?.cancel()
        } finally {
            // notifyAll sits in finally, so waiters wake even if cancelling the signal throws.
            synchronized(this) {
                (this as java.lang.Object).notifyAll()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun processAll(imports: Iterable<SecureShareImportMetadata>) {
        for (entry in imports) {
            try {
                (handler as (SecureShareImportMetadata) -> Unit).invoke(entry)
            } catch (ex: Exception) {
                // A failed entry does not stop the loop. Only the first failure triggers cleanup,
                // and any error from the cleanup is swallowed.
                if (!legacy) {
                    legacy = true
                    runCatching {
                        ShareReceiverActivity.sendImportsCleanup()
                    }
                }
            }
        }
    }
}
