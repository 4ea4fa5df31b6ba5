package observers

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.settings.SettingsViewModel

/**
 * The settings screen's resume observer as the first commit's `a_2` builds it: kind 1 of the merged
 * observer class, which is [com.pritabex.app.clipboard.lifecycle.ClipboardLifecycleObserver] (the
 * only kind the tree has).
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun ClipboardLifecycleObserver(
    kind: Int,
    context: Context,
    viewModel: SettingsViewModel,
    canPostNotifications: MutableState<*>,
    notificationSettingsRefresh: MutableIntState,
): com.pritabex.app.clipboard.lifecycle.ClipboardLifecycleObserver =
    com.pritabex.app.clipboard.lifecycle.ClipboardLifecycleObserver(
        context, viewModel, canPostNotifications as MutableState<Boolean>, notificationSettingsRefresh,
    )
