/*
 * Lays out a contact offer's two text buttons side by side, accept first and decline second. Both
 * buttons are disabled while the shared pending flag is true. Each click runs a
 * ContactClickHandler built from the view model and repository, with kind 0 for accept and 1 for
 * decline.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pritabex.app.data.repository.TransferRecord as AccountRepository

internal class ContactOfferRowContent(
  private val viewModel: FilesViewModel,
  private val repository: AccountRepository,
  private val isPending: State<Boolean>,
) : @Composable () -> Unit {
  /**
   * Reading isPending.value here recomposes the row when the flag flips, so both buttons enable or
   * disable together.
   */
  @Composable
  override fun invoke() {
    Row(
      verticalAlignment = Alignment.Top,
      horizontalArrangement = Arrangement.Start,
    ) {
      // The handler is remembered with the view model and repository as keys, so it is built again
      // only when one of them changes. The test tag lets UI tests find each button.
      TextButton(
        onClick = remember(viewModel, repository) { ContactClickHandler(viewModel, repository, 0) },
        enabled = !isPending.value,
        modifier = Modifier.testTag("files_contact_offer_accept"),
        content = { AcceptOfferLabel() },
      )
      TextButton(
        onClick = remember(viewModel, repository) { ContactClickHandler(viewModel, repository, 1) },
        enabled = !isPending.value,
        modifier = Modifier.testTag("files_contact_offer_decline"),
        content = { DeclineOfferLabel() },
      )
    }
  }
}
