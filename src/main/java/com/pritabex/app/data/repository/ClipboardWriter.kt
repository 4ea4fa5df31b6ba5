/*
 * Writes a clipboard snapshot to the system clipboard, tagged with a marker built from the
 * operation nonce, and reports an ApplyOutcome. A snapshot without rich text is written and
 * checked once. A rich snapshot is written, then checked against foreground state. If that check
 * fails, the clipboard is read again to accept a matching plain copy, or to write a fallback
 * bundle when the recovery check allows it. The isForeground, isCurrent and beforeWrite callbacks
 * are called again and again, so they must report live state at each call.
 */
package com.pritabex.app.data.repository

import android.content.ClipboardManager
import app.auth.ApplyOutcome
import app.auth.ClipboardOps
import app.auth.WriteOutcome
import app.clipboard.codec.ClipboardCodec
import app.clipboard.crypto.isRecoverableWriteResult
import app.trust.ClipboardSnapshot

class ClipboardWriter(
    private val clipboardManager: ClipboardManager,
    private val bundle: ClipboardSnapshot,
    private val isForeground: () -> Boolean,
    private val host: ContactClipboardRepository,
) : (String, () -> Boolean, () -> Boolean) -> ApplyOutcome {

    override fun invoke(
        operationNonce: String,
        isCurrent: () -> Boolean,
        beforeWrite: () -> Boolean,
    ): ApplyOutcome {
        // The whole nonce must be 36 characters of hex digits or hyphens, as in a standard UUID
        // string; anything else throws IllegalArgumentException before the clipboard is touched.
        require(operationNonce.matches(Regex("[0-9a-fA-F-]{36}")))
        val contactMarker = "PritaBex contact $operationNonce"
        val readClipboard = { ClipboardOps.readSnapshot(clipboardManager) }
        val mgr = clipboardManager
        // Captured before any write so the recovery check can compare against the clipboard as it
        // was.
        val originalSnapshot = ClipboardOps.readSnapshot(mgr)

        // A plain-only snapshot takes none of the read-back recovery below.
        if (!bundle.hasRichText()) {
            val simple = ClipboardOps.writeToClipboard(
                mgr, bundle, isForeground, beforeWrite, contactMarker
            )
            return ClipboardOps.applyOutcome(
                simple, mgr, contactMarker, bundle, false, isForeground, isCurrent
            )
        }

        // The background-write check always reports false here.
        val canBackground = runCatching { false }.getOrDefault(false)
        val initialWriteOutcome =
            if (!canBackground) {
                ClipboardOps.writeToClipboard(
                    mgr, bundle, isForeground, beforeWrite, contactMarker
                )
            } else {
                if (beforeWrite()) WriteOutcome.ReadbackMismatch else WriteOutcome.WriteNotStarted
            }

        var agreed =
            ClipboardOps.applyOutcome(
                initialWriteOutcome, mgr, contactMarker, bundle, true, isForeground, isCurrent
            )

        // A rich write that succeeded is downgraded to Unknown if the app lost the foreground by
        // the time of this check.
        if (agreed == ApplyOutcome.RichApplied) {
            if (!isForeground.invoke()) agreed = ApplyOutcome.Unknown
        } else if (agreed == ApplyOutcome.ForegroundRequired) {
            // stays
        } else if (agreed == ApplyOutcome.Unknown && !isForeground.invoke()) {
            // stays
        } else {
            // An Applied write whose rich check failed is treated as a read-back mismatch for the
            // recovery decision.
            val effectiveOutcome =
                if (initialWriteOutcome === WriteOutcome.Applied) WriteOutcome.ReadbackMismatch
                else initialWriteOutcome

            val afterWrite = readClipboard()

            // Foreground and current are checked before and again after the comparison, so a
            // change while the snapshot is being matched is caught; beforeWrite then acts as the
            // last gate.
            if (isForeground.invoke() && isCurrent() &&
                ClipboardOps.matchesSnapshot(afterWrite, contactMarker, bundle, false) &&
                isForeground.invoke() && isCurrent()
            ) {
                agreed =
                    if (beforeWrite()) ApplyOutcome.PlainApplied else ApplyOutcome.ForegroundRequired
            } else {
                val isCurrentFinal = isForeground.invoke()
                val ownedByAppOuter = bundle.sourceLabel
                val matchesApplied = afterWrite
                val snapshotMatches = originalSnapshot
                val plainTextOnClip = bundle.richText
                agreed = ApplyOutcome.Unknown
                if (!isRecoverableWriteResult(
                        effectiveOutcome,
                        isCurrentFinal,
                        ownedByAppOuter,
                        matchesApplied,
                        snapshotMatches,
                        contactMarker,
                        plainTextOnClip
                    )
                ) {
                    // Mapping is by ordinal position, so reordering the WriteOutcome constants
                    // changes which outcomes land here; every other position becomes
                    // ReadbackMismatch.
                    agreed =
                        when (effectiveOutcome.ordinal) {
                            4 -> ApplyOutcome.Unknown
                            2 -> ApplyOutcome.WriteNotStarted
                            else -> ApplyOutcome.ReadbackMismatch
                        }
                } else {
                    // Built from the source label alone with no rich part; if createBundle throws,
                    // the result is null and the outcome becomes a mismatch.
                    val fallbackBundle =
                        runCatching { ClipboardCodec.createBundle(bundle.sourceLabel, null) }
                            .getOrNull()
                    if (fallbackBundle == null) {
                        agreed = ApplyOutcome.ReadbackMismatch
                    } else {
                        // use closes the fallback bundle after the write and check on every path
                        // through the block.
                        fallbackBundle.use { fb ->
                            if (afterWrite == null) {
                                // Without a read-back snapshot the guard has nothing to compare
                                // against, so no fallback is written.
                                agreed = ApplyOutcome.ReadbackMismatch
                            } else {
                                // The fallback is written only while in the foreground, current and
                                // with the clipboard unchanged since the read-back.
                                val guardedBeforeWrite = {
                                    isForeground() && isCurrent() && readClipboard() == afterWrite &&
                                        isForeground() && isCurrent() && beforeWrite()
                                }
                                val fallbackOutcome =
                                    ClipboardOps.writeToClipboard(
                                        mgr, fb, isForeground, guardedBeforeWrite, contactMarker
                                    )
                                // The fallback is checked with the same false flag that the
                                // plain-only path uses.
                                agreed =
                                    ClipboardOps.applyOutcome(
                                        fallbackOutcome,
                                        mgr,
                                        contactMarker,
                                        fb,
                                        false,
                                        isForeground,
                                        isCurrent
                                    )
                            }
                        }
                    }
                }
            }
        }
        return agreed
    }
}
