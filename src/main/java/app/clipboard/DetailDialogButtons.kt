package app.clipboard

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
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
            ComposableSingletons.copyTextContent()
        }
        TextButton(onClick = onDismiss) {
            ComposableSingletons.dismissContent()
        }
        // Save is offered only when there is an image to save.
        if (!(image == null)) {
            TextButton(onClick = onSaveImage) {
                ComposableSingletons.saveImageContent()
            }
        }
    }
}
