package com.pritabex.app.queue

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile

/**
 * The queue file that [app.transfer.TransferJob.openOrCreate] opens: the file, its open handle and
 * whether its header is the legacy one. Closing it closes the handle.
 */
class LockedFile(
    val file: File,
    private val raf: RandomAccessFile,
    val legacy: Boolean,
) : Closeable {
    override fun close() = raf.close()
}
