/*
 * Draws the app's top bar, with the brand title on the left and a settings button on the right.
 * The caller supplies the window insets to pad for and the action to run when settings is tapped.
 * The bar keeps no state of its own.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import app.ui.theme.AppColors2
import app.ui.theme.Spacing

@Composable
fun PritaBexTopBar(
    windowInsets: WindowInsets,
    onSettingsClick: () -> Unit
) {
    // The insets padding comes before heightIn, so the 64dp minimum applies to the content inside
    // the insets and the bar grows by the inset height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(windowInsets)
            .heightIn(min = 64.dp)
            .padding(horizontal = Spacing.horizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap)
    ) {
        // Weight 1f makes this row take all width the settings button leaves over, which pushes
        // the button to the trailing edge.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.gap),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f)
        ) {
            // The title also has weight 1f and one line with an ellipsis, so a long title is cut
            // short instead of crowding out the settings button.
            Text(
                text = "PritaBex",
                style = MaterialTheme.typography.titleMedium,
                color = AppColors2.titleColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .testTag("top_bar_brand")
            )
        }
        // The string is read here because stringResource is composable and cannot be called inside
        // the semantics block below.
        val settingsDescription = stringResource(R.string.components_open_settings)
        IconButton(
            onClick = onSettingsClick,
            modifier = Modifier
                .testTag("profile_settings")
                .semantics {
                    // The button carries the spoken label, and the icon has a null description, so
                    // a screen reader announces the control once and not twice.
                    contentDescription = settingsDescription
                }
        ) {
            Icon(
                imageVector = Icons.Rounded.Settings,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
