/*
 * Each call casts its argument to the type its index expects, so an argument of any other type
 * throws ClassCastException. Indices 10 and 23 return constants without reading the argument, and
 * every index above 28 reads it as a PostHogEvent and returns its uuid.
 */
package app.ui.files

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.testTagsAsResourceId
import com.posthog.PostHogEvent
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import java.io.File
import records.RecordEntry

/** Key selectors, formatters and small callbacks; [index] picks which one runs. */
@OptIn(ExperimentalComposeUiApi::class)
internal class MultiSelector(private val index: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (index) {
        0 -> (value as OutboxItem).fileRecordId
        1 -> (value as OutboxItem).fileRecordId
        2 -> (value as CachedFile).id
        3 -> (value as OutboxItem).fileRecordId
        4 -> (value as CachedFile).id
        // Indices 5 and 19 only check the argument's type and return Unit.
        5 -> {
            value as File
            Unit
        }
        6 -> (value as OutboxItem).fileRecordId
        7 -> (value as OutboxItem).fileRecordId
        // A polite live region makes accessibility services announce content changes without
        // interrupting current speech.
        8 -> {
            (value as SemanticsPropertyReceiver).liveRegion = LiveRegionMode.Polite
            Unit
        }
        // Exposes Compose test tags as resource ids to UI automation tools.
        9 -> {
            (value as SemanticsPropertyReceiver).testTagsAsResourceId = true
            Unit
        }
        10 -> true
        11 -> {
            val cause = value as String
            // Failures while reporting are ignored.
            try {
                io.sentry.Sentry.withScope(ErrorReportAction(cause, 20))
            } catch (e: Exception) {
            }
            Unit
        }
        // Joining the directory flag to the path keeps a file and a directory at the same path
        // apart, as in true:/docs and false:/docs.
        12 -> (value as BrowseEntry).let { "${it.isDirectory}:${it.path}" }
        13 -> (value as RemoteDeviceInfo).deviceId
        14 -> (value as RemoteDeviceInfo).deviceId
        15 -> (value as RemoteDeviceInfo).deviceId
        16 -> (value as SavedClip).id
        // Formatting a Byte with %02x prints it unsigned, so indices 17, 18 and 22 give the same
        // text as the masked 20 and 21: byte -1 becomes ff, byte 10 becomes 0a.
        17 -> "%02x".format(value as Byte)
        18 -> "%02x".format(value as Byte)
        19 -> {
            value as Set<*>
            Unit
        }
        20 -> "%02x".format((value as Byte).toInt() and 0xff)
        21 -> "%02x".format((value as Byte).toInt() and 0xff)
        22 -> "%02x".format(value as Byte)
        23 -> false
        24 -> (value as RecordEntry).name
        25 -> (value as RecordEntry).category
        26 -> (value as RecordEntry).key
        27 -> {
            value as PostHogEvent
            "snapshot"
        }
        28 -> (value as PostHogEvent).isFatalExceptionEvent()
        else -> (value as PostHogEvent).uuid
    }
}
