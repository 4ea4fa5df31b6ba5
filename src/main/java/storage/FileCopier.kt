package storage

import app.clipboard.crypto.atomicCopyToFile
import java.io.File
import java.io.InputStream

/** Copies picked content into app storage. */
object FileCopier {
    /** Copies [source] into [destination] whole or not at all and closes it ([atomicCopyToFile]). */
    fun copy(destination: File, source: InputStream) = atomicCopyToFile(destination, source)
}
