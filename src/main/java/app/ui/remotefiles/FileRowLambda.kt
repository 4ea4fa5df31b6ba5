/*
 * Draws one part of a file row: mode 0 shows the entry name, and every other mode shows an icon
 * chosen from the name's extension and tinted with the theme's onSurfaceVariant color.
 */
package app.ui.remotefiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.pritabex.app.data.model.BrowseEntry
import java.util.Locale

/**
 * Mode 0: the entry's name as text. Other modes: an icon chosen by the entry's file extension.
 */
public class FileRowLambda(
    public val entry: BrowseEntry,
    public val mode: Int,
) {
    @Composable
    public operator fun invoke() {
        if (mode == 0) {
            Text(entry.name)
            return
        }
        // Text after the last dot, lowercased with the root locale so matching ignores the device
        // language: 'Scan.Final.JPG' gives 'jpg', while a name without a dot, or ending in one,
        // gives the empty string and reaches else.
        val extension: String = entry.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // Unknown extensions fall back to the same document icon as text files.
        val icon: ImageVector = when (extension) {
            "7z", "gz", "rar", "tar", "zip" -> Icons.Default.FolderZip
            "md", "doc", "log", "txt", "docx" -> Icons.Default.Description
            "aac", "mp3", "ogg", "wav", "flac" -> Icons.Default.AudioFile
            "apk" -> Icons.Default.Android
            "avi", "mkv", "mp4", "mov", "webm" -> Icons.Default.VideoFile
            "bmp", "gif", "jpg", "png", "svg", "jpeg", "webp" -> Icons.Default.Image
            "csv", "xls", "xlsx" -> Icons.Default.TableChart
            "pdf" -> Icons.Default.PictureAsPdf
            else -> Icons.Default.Description
        }
        // A null content description marks the icon as decorative for accessibility.
        Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
