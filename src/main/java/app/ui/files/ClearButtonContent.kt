/*
 * Draws the body of a clear button in a row: a cleaning icon, a 6dp gap, then a label chosen from
 * the shared clear-mode integer.
 */
package app.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

internal class ClearButtonContent(
  private val clearMode: MutableIntState,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    Icon(imageVector = Icons.Default.CleaningServices, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // Mode 0 picks the inbox label, and any other value, such as 1, picks the history label.
    // Reading intValue during composition makes the label recompose when the mode changes.
    val textRes = if (clearMode.intValue == 0) R.string.files_clear_inbox else R.string.files_clear_history
    Text(stringResource(textRes))
  }
}
