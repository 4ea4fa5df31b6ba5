/*
 * Shows a snackbar for each of three one-shot results in the clipboard UI state: a publish, a sent
 * notice and a copy to the phone. Each result has its own LaunchedEffect keyed on the field that
 * signals it. After the snackbar is dismissed, the effect posts a copy of the state with that
 * field reset through postState. The reset changes the key again, so the effect relaunches, sees
 * the field cleared and returns at once.
 */
package app.clipboard

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.pritabex.app.R

@Composable
internal fun ClipboardFeedbackEffect(
    uiState: State<ClipboardUiState>,
    viewModel: ClipboardViewModel,
    context: Context,
    snackbarHostState: SnackbarHostState
) {
    // Setting publishSuccess back to false in postState relaunches this effect, and the early
    // return below stops a second snackbar.
    LaunchedEffect(uiState.value.publishSuccess) {
        if (!uiState.value.publishSuccess) return@LaunchedEffect
        // The combined case is checked first, so that fallback true and unconfirmed true gives the
        // combined text rather than the fallback-only one.
        val message = when {
            uiState.value.publishPlainTextFallback && uiState.value.publishFormatUnconfirmed ->
                context.getString(R.string.clipboard_plain_fallback_and_unconfirmed_sent)
            uiState.value.publishPlainTextFallback ->
                context.getString(R.string.clipboard_plain_fallback_sent)
            uiState.value.publishFormatUnconfirmed ->
                context.getString(R.string.clipboard_format_unconfirmed_sent)
            else -> context.getString(R.string.clipboard_sent_selected)
        }
        snackbarHostState.showSnackbar(message)
        // The copy is built from the view model's current state rather than the uiState passed in.
        viewModel.postState(
            viewModel.uiState.value.copy(
                publishSuccess = false,
                publishPlainTextFallback = false,
                publishFormatUnconfirmed = false
            )
        )
    }
    LaunchedEffect(uiState.value.sentNotice) {
        val notice = uiState.value.sentNotice ?: return@LaunchedEffect
        // Any notice that is not ToDevice, ToDevicesEvent or OfflineDevice gets the generic
        // offline-devices text, which takes no argument.
        val message = when (notice) {
            is ClipboardSentNotice.ToDevice -> context.getString(
                R.string.clipboard_sent_to_device,
                notice.name
            )
            is ToDevicesEvent -> context.getString(
                R.string.clipboard_sent_to_devices,
                notice.count
            )
            is OfflineDevice -> context.getString(
                R.string.clipboard_sent_offline_device,
                notice.name
            )
            else -> context.getString(
                R.string.clipboard_sent_offline_devices
            )
        }
        snackbarHostState.showSnackbar(message)
        viewModel.postState(viewModel.uiState.value.copy(sentNotice = null))
    }
    LaunchedEffect(uiState.value.copySuccess) {
        if (!uiState.value.copySuccess) return@LaunchedEffect
        // Only the exact string "plain" selects the fallback text; null or any other format shows
        // the generic copied message.
        val message = if (uiState.value.copyAppliedFormat == "plain") {
            context.getString(R.string.clipboard_plain_fallback_copied)
        } else {
            context.getString(R.string.clipboard_copied_to_phone)
        }
        snackbarHostState.showSnackbar(message)
        viewModel.postState(
            viewModel.uiState.value.copy(
                copySuccess = false,
                copyAppliedFormat = null
            )
        )
    }
}
