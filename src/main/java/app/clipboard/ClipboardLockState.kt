package app.clipboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import com.pritabex.app.data.model.ClipboardRecentEvent

/**
 * Lock state of the clipboard history: [Unlocked] (INITIAL before the history loaded, EMPTY once it
 * loaded with nothing locked), [Locked] with the count of clips this phone can't open, [Restoring]
 * with the count of clips kept while the history is loaded again.
 */
interface ClipboardActions {
    companion object {
        val EMPTY: ClipboardActions get() = Unlocked.EMPTY
    }
}

typealias ClipboardLockState = ClipboardActions

typealias ClipboardHistoryHealth = ClipboardActions

/** A history item with the account it belongs to. */
typealias ClipboardItem = OwnedClipboardItem

/** A row of the clipboard history list that draws itself. */
interface ClipboardListEntry {
    @Composable
    fun LazyItemScope.Content()
}

/** The lock state of a loaded history: the clips this phone could not open are locked. */
fun historyLockState(events: List<ClipboardRecentEvent>): ClipboardActions {
    val locked = events.count { it.encrypted }
    return if (locked > 0) Locked(locked) else Unlocked.EMPTY
}

@Composable
fun lockedClipboardHeadline(count: Int): String =
    pluralStringResource(R.plurals.clipboard_locked_headline, count, count)

@Composable
fun localizedLockedClipboardHeadline(count: Int): String =
    pluralStringResource(R.plurals.clipboard_locked_status, count, count)

/** The history's status row: the lock icon while clips are locked, else a spinner, with the state's headline. */
@Composable
fun LazyItemScope.DetailState(health: ClipboardHistoryHealth) {
    ClipboardStatusRow(health as? Locked, health)
}

/** Row contents of the history list (ComposableSingletons lambda6 and lambda7 hold them in the first commit). */
object ButtonLambdas {
    val lambdaF: @Composable LazyItemScope.() -> Unit = {
        with(PreparingImageItem) { Content() }
    }

    /** The poll-paused row (lambda8): [errorBannerContent] on the error container. */
    val lambdaH: @Composable LazyItemScope.() -> Unit = { ErrorContainerItem() }

    /** The poll-paused notice (lambda7, ClipboardSyncPausedContent). */
    val errorBannerContent: @Composable () -> Unit = {
        Text(
            stringResource(R.string.clipboard_sync_paused),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /** The dismiss button's label of DialogButtonsContent. */
    val dismissButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.clipboard_dismiss))
    }
}
