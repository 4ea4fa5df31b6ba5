/*
 * Builds a link dialog's body as a column holding a note text and two single-line fields, one for
 * a URL and one for a note. Each field shows the value of its shared MutableState and writes edits
 * back through a StateUpdater, so the caller reads the typed text from those same states.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import app.ui.components.StateUpdater

internal class LinkDialogBodyContent(
  private val urlState: MutableState<String>,
  private val noteState: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
  /**
   * The ColumnScope argument goes unused because the inner Column supplies its own scope and 10dp
   * spacing.
   */
  @Composable
  override fun invoke(scope: ColumnScope) {
    Column(
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(stringResource(R.string.files_link_note))
      OutlinedTextField(
        value = urlState.value,
        onValueChange = remember { StateUpdater(urlState, 7) },
        singleLine = true,
        label = { LinkUrlLabel() },
      )
      OutlinedTextField(
        value = noteState.value,
        onValueChange = remember { StateUpdater(noteState, 8) },
        singleLine = true,
        label = { LinkNoteLabel() },
      )
    }
  }
}
