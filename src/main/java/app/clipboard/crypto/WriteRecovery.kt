/*
 * Decides whether a clipboard write that ended as WriteNotStarted, ReadbackMismatch or Unknown may
 * still count as done. It needs preAttemptRead, then one of two readback checks. The first is a
 * clip equal to the primary outcome's clip. The second is the expected plain text, with no
 * unsupported content and, when mimeHtml is set, a clip of one exact shape.
 */
package app.clipboard.crypto

import app.auth.ClipboardReadback
import app.auth.WriteOutcome

fun isRecoverableWriteResult(
    richResult: WriteOutcome,
    preAttemptRead: Boolean,
    expectedPlainText: String,
    readback: ClipboardReadback?,
    primaryOutcome: ClipboardReadback?,
    mimeHtml: String?,
    originalUri: String?
): Boolean =
    preAttemptRead &&
        richResult in setOf(
            WriteOutcome.WriteNotStarted,
            WriteOutcome.ReadbackMismatch,
            WriteOutcome.Unknown,
        ) &&
        (
            readback != null &&
                primaryOutcome != null &&
                readback.clip == primaryOutcome.clip
            || readback != null &&
                readback.plainText == expectedPlainText &&
                readback.clip?.hasUnsupportedContent() != true &&
                (
                    mimeHtml == null ||
                        readback.clip?.let { clip ->
                            clip.label == mimeHtml &&
                                clip.mimeTypes.toSet() in setOf(
                                    setOf("text/plain"),
                                    setOf("text/html"),
                                    setOf("text/plain", "text/html"),
                                ) &&
                                clip.items.size == 1 &&
                                clip.items.single().let {
                                    // The single item must hold exactly the expected text, with
                                    // originalUri as its HTML and no URI or intent. A null clip
                                    // makes this check yield null, which fails == true.
                                    it.text == expectedPlainText && it.htmlText == originalUri && it.uri == null && it.intent == null
                                }
                        } == true
                    )
            )

