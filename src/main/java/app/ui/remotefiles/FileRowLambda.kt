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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.vector.ImageVector
import com.pritabex.app.data.model.BrowseEntry
import java.util.Locale
import kotlin.text.W

/**
 * Mode 0: the entry's name as text. Other modes: an icon chosen by the entry's file extension.
 */
public class FileRowLambda(
    public val entry: BrowseEntry,
    public val mode: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (mode == 0) {
            val composer = p1 as Composer
            val changed = (p2 as Number).toInt()
            // A low two bits value of 2 means nothing changed. The body is skipped only when the
            // composer also allows skipping.
            if (changed and 3 == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(-37123212, changed, -1, "com.pritabex.app.ui.remotefiles.FileListContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RemoteFilesScreen.kt:799)")
                }
                Text(entry.name)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
            return Unit
        }
        val composer = p1 as Composer
        val changed = (p2 as Number).toInt()
        if (changed and 3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(356121537, changed, -1, "com.pritabex.app.ui.remotefiles.FileListContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RemoteFilesScreen.kt:839)")
            }
            // Locale.ROOT keeps matching independent of the device locale, so "PNG" becomes "png".
            val extension: String = W(entry.name).lowercase(Locale.ROOT)
            // Values not listed, including an empty one, fall back to the same Description icon
            // used for text documents.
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
            // No content description is given, so the icon gives accessibility services no label.
            Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
        return Unit
    }
}
