/*
 * Wraps one notification channel row as a lazy-list item body. invoke returns a composable lambda
 * that uses the integer variant to pass one of six title and channel-id pairs to
 * NotificationChannelRow. The checked state and badge-count state are read inside that lambda
 * during composition, so a change to either recomposes the row with the new values.
 */
package app.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/** Notification channel toggle rows; [variant] selects the channel. */
class ChannelRowComposable(
    val context: Context,
    val checkedState: MutableState<Boolean>,
    val badgeCountState: MutableIntState,
    val variant: Int,
) {
    /**
     * Each call returns a new lambda, but variant is a val, so one instance always renders the
     * same channel. Any value outside 0..4, negatives included, falls to the else branch: the
     * progress title on channel "transfers".
     */
    operator fun invoke(): @Composable LazyItemScope.() -> Unit = {
        when (variant) {
            // Variant 0 pairs the paused title with channel id "transfer_paused". Only the title
            // and channel id differ between branches.
            0 -> NotificationChannelRow(
                title = stringResource(R.string.settings_ch_paused),
                channelId = "transfer_paused",
                context = context,
                notificationsEnabled = checkedState.value,
                refreshKey = badgeCountState.intValue,
            )

            // Variant 1 maps to "transfer_problems".
            1 -> NotificationChannelRow(
                title = stringResource(R.string.settings_ch_problems),
                channelId = "transfer_problems",
                context = context,
                notificationsEnabled = checkedState.value,
                refreshKey = badgeCountState.intValue,
            )

            // The security title goes with channel id "devices". Context, enabled flag and refresh key
            // are passed the same way in every branch.
            2 -> NotificationChannelRow(
                title = stringResource(R.string.settings_ch_security),
                channelId = "devices",
                context = context,
                notificationsEnabled = checkedState.value,
                refreshKey = badgeCountState.intValue,
            )

            // Variant 3 uses the incoming title with channel id "new_files", so a string key and
            // its channel id need not share a name.
            3 -> NotificationChannelRow(
                title = stringResource(R.string.settings_ch_incoming),
                channelId = "new_files",
                context = context,
                notificationsEnabled = checkedState.value,
                refreshKey = badgeCountState.intValue,
            )

            // Variant 4 maps to "clipboard".
            4 -> NotificationChannelRow(
                title = stringResource(R.string.settings_ch_clipboard),
                channelId = "clipboard",
                context = context,
                notificationsEnabled = checkedState.value,
                refreshKey = badgeCountState.intValue,
            )

            else -> NotificationChannelRow(
                title = stringResource(R.string.settings_ch_progress),
                channelId = "transfers",
                context = context,
                notificationsEnabled = checkedState.value,
                refreshKey = badgeCountState.intValue,
            )
        }
    }
}
