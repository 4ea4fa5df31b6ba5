package clipboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import app.auth.ClipboardOps
import app.auth.PngImage
import app.auth.RichText
import app.auth.readClipPayload
import app.clipboard.ImageContent
import app.clipboard.RichContent
import auth.ClipCapture
import auth.RawClipCapture
import capture.HeldClip
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Kind 1: reads [clip] as the clipboard send reads it (ClipboardOps.readClipPayload) and hands back a
 * Result: an image as a [RawClipCapture], text as a [ClipCapture] marked sensitive when the clip's
 * description says so; an empty clip is a failure.
 */
class CaptureClipTask(
    private val context: Context,
    private val clip: ClipData?,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        1 -> runCatching {
            when (val payload = ClipboardOps.readClipPayload(context, clip)) {
                is PngImage -> RawClipCapture(HeldClip(ImageContent(payload.pngBytes)))
                is RichText -> ClipCapture(
                    HeldClip(RichContent(payload.bundle)),
                    clip?.description?.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true,
                )
            }
        }
        else -> throw IllegalStateException("CaptureClipTask has no kind $kind")
    }
}
