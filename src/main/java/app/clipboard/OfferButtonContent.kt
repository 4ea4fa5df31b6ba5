package app.clipboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The copy button's label of a contact's clipboard offer: copy, or retry the confirmation. */
@Composable
fun OfferButtonContent(state: ContactClipboardActionState) {
    Text(stringResource(state.copyLabelRes))
}
