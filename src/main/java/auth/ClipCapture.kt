package auth

import capture.CapturedClip

/** What reading the clipboard gave. */
sealed interface ClipCaptureResult

/** A readable clip, and whether the clipboard marked it sensitive. */
class ClipCapture(val clip: CapturedClip, val isSensitive: Boolean) : ClipCaptureResult

/** An image read from the clipboard: its PNG bytes are sent as they are. */
class RawClipCapture(val data: CapturedClip) : ClipCaptureResult
