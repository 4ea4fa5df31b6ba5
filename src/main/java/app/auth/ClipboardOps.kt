package app.auth

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import app.trust.ClipboardSnapshot

/** How a clipboard write ended, as the writer saw it. ClipboardWriter maps ordinals 2 and 4. */
enum class WriteOutcome { Applied, ForegroundRequired, WriteNotStarted, ReadbackMismatch, Unknown }

/** How applying a bundle to the clipboard ended; JournalWriteAction branches on the ordinal. */
enum class ApplyOutcome { RichApplied, PlainApplied, ForegroundRequired, WriteNotStarted, ReadbackMismatch, Unknown }

/** What the system clipboard held when read back: the clip as values and its first item's text. */
data class ClipboardReadback(val clip: ClipContent?, val plainText: String?)

data class ClipContent(val label: String?, val mimeTypes: List<String>, val items: List<ClipContentItem>) {
    /** An item that carries more than text and HTML (a URI or an intent). */
    fun hasUnsupportedContent(): Boolean = items.any { it.uri != null || it.intent != null }
}

data class ClipContentItem(val text: String?, val htmlText: String?, val uri: Uri?, val intent: Intent?)

/** Writes a clipboard bundle under a marker label and checks the clipboard afterwards. */
object ClipboardOps {
    /** The clipboard as ClipboardWriter reads it back, under the name CaseFunction0 case 25 uses. */
    fun readClip(clipboardManager: ClipboardManager): ClipboardReadback? = readSnapshot(clipboardManager)

    fun readSnapshot(clipboardManager: ClipboardManager): ClipboardReadback? =
        clipboardManager.primaryClip?.let { clip ->
            val items = (0 until clip.itemCount).map { clip.getItemAt(it) }
                .map { ClipContentItem(it.text?.toString(), it.htmlText, it.uri, it.intent) }
            val description = clip.description
            ClipboardReadback(
                ClipContent(description.label?.toString(), (0 until description.mimeTypeCount).map(description::getMimeType), items),
                items.firstOrNull()?.text,
            )
        }

    /** The write happens only in the foreground and once beforeWrite agrees; then the clipboard is read back. */
    fun writeToClipboard(
        clipboardManager: ClipboardManager,
        bundle: ClipboardSnapshot,
        isForeground: () -> Boolean,
        beforeWrite: () -> Boolean,
        marker: String,
    ): WriteOutcome {
        if (!isForeground()) return WriteOutcome.ForegroundRequired
        if (!beforeWrite()) return WriteOutcome.WriteNotStarted
        val rich = bundle.richText
        return try {
            clipboardManager.setPrimaryClip(
                if (rich == null) ClipData.newPlainText(marker, bundle.sourceLabel) else ClipData.newHtmlText(marker, bundle.sourceLabel, rich),
            )
            if (matchesSnapshot(readSnapshot(clipboardManager), marker, bundle, rich != null)) WriteOutcome.Applied else WriteOutcome.ReadbackMismatch
        } catch (_: RuntimeException) {
            WriteOutcome.Unknown
        }
    }

    /** An Applied write counts only while the operation is current and the clipboard still holds the bundle. */
    fun applyOutcome(
        outcome: WriteOutcome,
        clipboardManager: ClipboardManager,
        marker: String,
        bundle: ClipboardSnapshot,
        rich: Boolean,
        isForeground: () -> Boolean,
        isCurrent: () -> Boolean,
    ): ApplyOutcome = when (outcome) {
        WriteOutcome.Applied ->
            if (!isCurrent() || !matchesSnapshot(readSnapshot(clipboardManager), marker, bundle, rich)) {
                ApplyOutcome.Unknown
            } else if (rich) {
                ApplyOutcome.RichApplied
            } else {
                ApplyOutcome.PlainApplied
            }
        WriteOutcome.ForegroundRequired -> ApplyOutcome.ForegroundRequired
        WriteOutcome.WriteNotStarted -> ApplyOutcome.WriteNotStarted
        WriteOutcome.ReadbackMismatch -> ApplyOutcome.ReadbackMismatch
        WriteOutcome.Unknown -> ApplyOutcome.Unknown
    }

    fun matchesSnapshot(snapshot: ClipboardReadback?, marker: String, bundle: ClipboardSnapshot, rich: Boolean): Boolean {
        val clip = snapshot?.clip ?: return false
        return clip.label == marker && clip.items.size == 1 &&
            snapshot.plainText == bundle.sourceLabel && (!rich || clip.items.single().htmlText == bundle.richText)
    }
}
