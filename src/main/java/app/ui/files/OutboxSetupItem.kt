/*
 * Shows a dismissible transfer-issue card for a lazy list row. The card carries the localized
 * error text, and it offers a set-up action label only when the code pulled from the error is one
 * of the setup-required codes.
 */
package app.ui.files

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import com.pritabex.app.data.repository.ApiErrors
import app.ui.components.TransferIssueCard

@Composable
fun LazyItemScope.OutboxSetupItem(
    error: String?,
    onDismiss: () -> Unit,
    onSetUp: () -> Unit,
) {
    // The composition's context lets ApiErrors resolve localized strings. A null error is
    // localized as empty text rather than skipped.
    val context = LocalContext.current
    val message = ApiErrors.localizeErrorMessage(
        context,
        error.orEmpty(),
    )
    val modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    val setUpLabel = stringResource(
        R.string.files_set_up_action,
    )
    // The first capture group of the error holds the code that decides whether setup is offered
    val errorCode = error?.let { ApiErrors.errorCodePattern.find(it)?.groupValues?.get(1) }
    TransferIssueCard(
        message = message,
        onDismiss = onDismiss,
        modifier = modifier,
        actionLabel = if (errorCode in ApiErrors.setupRequiredCodes) {
            setUpLabel
        } else {
            null
        },
        onAction = onSetUp,
    )
}
