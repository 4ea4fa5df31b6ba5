/*
 * Shows the detail of one clipboard event in a column capped at 520 dp that scrolls past that
 * height. A supplied bitmap fills the top slot as an image with its dimensions and size; without
 * one, the event's text preview appears in a selectable container. Under a divider come the
 * source, the platform and the local creation time, each with fallbacks.
 */
package app.clipboard

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.ClipboardRecentEvent
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun ClipboardDetailContent(bitmap: Bitmap?, imageBytes: ByteArray?, device: CachedDevice?, event: ClipboardRecentEvent) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the bitmap decides the branch: image bytes with no bitmap still fall through to the
        // text preview.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.clipboard_image_preview),
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
            )
            // Size is whole kilobytes by integer division, so 1,536,000 bytes shows 1500 KB, while
            // 1023 bytes or missing bytes both show 0 KB.
            Text("${bitmap.width} × ${bitmap.height} · ${(imageBytes?.size ?: 0) / 1024} KB")
        } else {
            SelectionContainer {
                ClipboardPreviewBody(event)
            }
        }
        HorizontalDivider()
        // With no cached device, the event's origin platform stands in for the name, so one value
        // can fill both this line and the next.
        Text(stringResource(R.string.clipboard_from, device?.deviceName ?: event.originPlatform ?: stringResource(R.string.clipboard_former_device)))
        Text(stringResource(R.string.clipboard_platform, device?.platform ?: event.originPlatform ?: stringResource(R.string.clipboard_unknown)))
        Text(
            stringResource(
                R.string.clipboard_time,
                runCatching {
                    // A null or non-ISO-8601 timestamp makes the parse throw, and runCatching then
                    // shows the raw string, or the literal Unknown when it is null.
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")
                        .format(Instant.parse(event.createdAtUtc).atZone(ZoneId.systemDefault()))
                }.getOrElse { event.createdAtUtc ?: "Unknown" },
            ),
        )
    }
}
