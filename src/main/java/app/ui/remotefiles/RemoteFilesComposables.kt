package app.ui.remotefiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The remote files list's fixed rows. */
internal object RemoteFilesComposables {
    /** The heading above the desktops that can be browsed now (remoteEntryItems). */
    val header: @Composable LazyItemScope.() -> Unit = { with(RemoteOnlineLabel) { invoke() } }
}
