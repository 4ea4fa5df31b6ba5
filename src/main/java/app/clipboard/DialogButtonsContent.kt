/*
 * Lays out the dialog's confirm and dismiss buttons in an end-aligned column, with the confirm
 * label drawn by FileSelectHandler from the busy flag.
 */
package app.clipboard

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

@Composable
fun DialogButtonsContent(
    onConfirm: () -> Unit,
    errorText: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.End) {
        // Both buttons are enabled only when errorText is non-null and busy is false, so a null
        // errorText disables both.
        val confirmEnabled = errorText != null && !busy
        Button(onClick = onConfirm, enabled = confirmEnabled) {
            FileSelectHandler(busy)
        }
        val dismissEnabled = errorText != null && !busy
        TextButton(onClick = onDismiss, enabled = dismissEnabled, content = ButtonLambdas.dismissButtonLabel)
    }
}
