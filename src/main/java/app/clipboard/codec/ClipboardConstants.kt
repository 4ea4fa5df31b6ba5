package app.clipboard.codec

object ClipboardConstants {
    /** First four bytes of every canonical clipboard bundle. */
    val CLIPBOARD_MAGIC: ByteArray = "PBXC".toByteArray(Charsets.US_ASCII)
}
