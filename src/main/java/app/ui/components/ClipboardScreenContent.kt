/*
 * Shows the Clipboard screen as a padded column: a header, a Recent/Sent/Saved tab row, a hero
 * card and a full-width copy action.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.theme.Spacing

@Composable
internal fun ClipboardScreenContent(padding: PaddingValues) {
    // The scaffold padding is applied first, then the theme's content inset inside it.
    Column(modifier = Modifier.padding(padding).padding(Spacing.contentPadding), verticalArrangement = Arrangement.spacedBy(Spacing.itemSpacing),horizontalAlignment = Alignment.Start) {
        val feedOpts = listOf("Recent", "Sent", "Saved")
        PritaBexScreenHeader(title = "Clipboard", subtitle = "Your latest copy, ready on this device.", eyebrow = "RECENT")
        // Selection is fixed at index 0, so Recent always shows as chosen.
        PritaBexPillTabs(labels = feedOpts, selectedIndex = 0, onSelected = { })
        PritaBexHeroCard { }
        PritaBexPrimaryAction("Copy to phone", { }, modifier = Modifier.fillMaxWidth())
    }
}
