package app.clipboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pritabex.app.data.model.ClipboardRecentEvent

/** The text of a history item in its detail view; the preview when the full text is absent. */
@Composable
fun ClipboardPreviewBody(event: ClipboardRecentEvent) {
    Text(event.text ?: event.preview.orEmpty())
}
