package app.ui.files

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.State
import app.clipboard.ClipboardSubscriptionHost
import app.navigation.BackStackEntry
import app.navigation.BackStackGroup
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

// Mode 0 copies a cached file to a content URI; any other mode prunes entries once a transition has settled.
class CopyFileJob(
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val fourth: Any,
    private val fifth: Any,
    private val mode: Int,
) {
    suspend fun invoke() {
        when (mode) {
            0 -> {
                val holder = first as FilesViewModel
                val target = second as DeviceEntry
                val context = third as Context
                val uri = fourth as Uri
                val source = fifth as File
                val tokenStore = holder.tokenStore
                // The session is checked before the destination is opened and again before every
                // chunk.
                tokenStore.requireCurrentAuthSession(target.account)
                // A null stream from openOutputStream becomes an IOException.
                val stream = (tokenStore.runIfCurrentAuthSession(target.account) {
                    context.contentResolver.openOutputStream(uri)
                } as OutputStream?) ?: throw IOException("Could not open destination")
                stream.use { os ->
                    source.inputStream().use { stream ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            // A cancelled coroutine or a changed session stops the copy between
                            // 8192-byte chunks, leaving the chunks written so far in place.
                            coroutineContext.ensureActive()
                            tokenStore.requireCurrentAuthSession(target.account)
                            val bytesRead = stream.read(buffer)
                            // A negative count marks end of file; an empty source writes nothing.
                            if (bytesRead < 0)
                                break
                            tokenStore.runIfCurrentAuthSession(target.account) {
                                // Writes only bytesRead bytes since the last read can fill part of
                                // the buffer, e.g. a 20000-byte file goes as 8192, 8192, 3616.
                                os.write(buffer, 0, bytesRead)
                            }
                        }
                    }
                }
            }

            else -> {
                val transition = first as Transition<*>
                val backPair = second as BackStackGroup
                @Suppress("UNCHECKED_CAST")
                val backstackColors = third as MutableMap<Any?, Any?>
                @Suppress("UNCHECKED_CAST")
                val backstack = fourth as State<List<BackStackEntry>>
                val state = fifth as ClipboardSubscriptionHost
                // Prunes only once the transition has settled and its target is the top entry of
                // backPair, or backPair is empty.
                if (transition.currentState == transition.targetState &&
                    (backPair.entries.lastOrNull() == null ||
                            transition.targetState == backPair.entries.lastOrNull())
                ) {
                    backstack.value.forEach { t ->
                        state.entryState().markComplete(t)
                    }
                    // Keeps only the target entry's key; throws if targetState is not a
                    // BackStackEntry. filterNot builds a separate map, so removing from
                    // backstackColors while looping over it is allowed.
                    val entriesToRemove =
                        backstackColors.filterNot { it.key == (transition.targetState as BackStackEntry).key }
                    for (entry in entriesToRemove.entries) {
                        backstackColors.remove(entry.key)
                    }
                }
            }
        }
    }

}
