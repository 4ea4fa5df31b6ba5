package app.ui.files

import com.pritabex.app.data.db.CachedFile

// The names FileListItemContent reads from a cached-file row, over the entity's own columns.
internal val CachedFile.name: String get() = originalFileName ?: relativePath ?: id
internal val CachedFile.sizeBytes: Long get() = size
internal val CachedFile.merkleRoot: String? get() = contentHash
internal val CachedFile.localUri: String? get() = localPath

/** A byte count in B, KB, MB or GB (steps of 1024), one decimal above bytes. */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    var value = bytes.toDouble()
    for (unit in listOf("KB", "MB", "GB")) {
        value /= 1024
        if (value < 1024 || unit == "GB") return String.format(java.util.Locale.US, "%.1f %s", value, unit)
    }
    return "$bytes B"
}
