package capture

import app.clipboard.ClipboardPayload
import java.io.Closeable

/** A clip read from the clipboard, held until it is sent or given up; closing it releases what it holds. */
interface CapturedClip : Closeable {
    /** What the clip sends as. */
    val payload: ClipboardPayload

    /** Whether the clip is too large to send inline. */
    fun isLarge(): Boolean
}
