package app.clipboard

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

@Composable
fun DetailDialogButtons(onCopyText: () -> Unit, onDismiss: () -> Unit, image: Bitmap?, onSaveImage: () -> Unit) {
    // The buttons appear in a fixed order: copy, dismiss, then save.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        TextButton(onClick = onCopyText) {
            Text(stringResource(R.string.clipboard_copy_to_clipboard))
        }
        TextButton(onClick = onDismiss) {
            Text(stringResource(R.string.clipboard_dismiss))
        }
        // Save is offered only when there is an image to save.
        if (!(image == null)) {
            TextButton(onClick = onSaveImage) {
                Text(stringResource(R.string.clipboard_save_image))
            }
        }
    }
}
