/*
 * Converts clipboard text and optional HTML to and from a framed byte bundle, and deletes emoji
 * spans around an input cursor. The companion holds the bundle logic. createBundle normalizes
 * newlines, sanitizes and checks the HTML, then writes a 16-byte big-endian header followed by the
 * UTF-8 text and HTML. parseBundle checks every header field, the length framing, newline form and
 * HTML canonical form before returning a snapshot. The class instance adapts four interfaces: it
 * discards log messages, builds KeyFactory and SQLite helpers, and reads and writes ANR stack
 * traces.
 */
package app.clipboard.codec

import android.text.Editable
import android.text.Selection
import app.trust.ClipboardException
import app.trust.ClipboardSnapshot
import app.trust.HtmlClipboardUtil
import android.view.inputmethod.InputConnection
import androidx.emoji2.text.EmojiSpan
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.google.crypto.tink.subtle.EngineWrapper
import io.sentry.android.core.anr.AnrStackTrace
import io.sentry.cache.tape.ObjectQueue
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.OutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.Provider
import kotlin.math.max
import kotlin.math.min
import replay.LogSink

/**
 * Instance members carry no state; each override either delegates or performs a self-contained
 * conversion.
 */
class ClipboardCodec : EngineWrapper<KeyFactory>, SupportSQLiteOpenHelper.Factory, LogSink, ObjectQueue.Converter<AnrStackTrace> {
    /**
     * Drops every message; nothing is recorded.
     */
    override fun log(
        message: String,
    ): Unit = Unit

    /**
     * Writing is delegated to obj.serialize, then both streams are flushed; closing the
     * DataOutputStream through use also closes out.
     */
    override fun toStream(
        obj: AnrStackTrace,
        out: OutputStream,
    ) {
        val stream = obj
        DataOutputStream(out).use { s ->
            stream.serialize(s)
            s.flush()
            out.flush()
        }
    }

    /**
     * Reads a version short that must be 1, a timestamp, a frame count, then each frame's class,
     * method, null flag, file name and line number. A wrong version, an out-of-range count or
     * truncated input gives null; other IOExceptions, such as malformed modified UTF-8, propagate.
     */
    override fun from(bytes: ByteArray): AnrStackTrace? {
        val stream = ByteArrayInputStream(bytes)
        val s = DataInputStream(stream)
        return try {
            if (s.readShort() != 1.toShort()) return null
            val timestamp = s.readLong()
            val len = s.readInt()
            // Bounds the count before Array allocates, so a corrupt length cannot request a huge
            // array.
            if (len < 0 || len > 1000) return null
            val frames = Array(len) {
                val declaringClass = s.readUTF()
                val methodName = s.readUTF()
                val fileNameIsNull = s.readBoolean()
                // The file name is always written, even when it is flagged as null.
                val fileName = s.readUTF()
                StackTraceElement(
                    declaringClass,
                    methodName,
                    if (fileNameIsNull) null else fileName,
                    s.readInt()
                )
            }
            AnrStackTrace(timestamp, frames)
        } catch (e: EOFException) {
            null
        }
    }

    /**
     * Uses the given provider when there is one, otherwise the default provider lookup.
     */
    override fun getInstance(
        algorithm: String,
        provider: Provider?,
    ): KeyFactory =
        provider?.let { KeyFactory.getInstance(algorithm, it) } ?: KeyFactory.getInstance(algorithm)

    /**
     * Delegates to a new framework factory on every call.
     */
    override fun create(
        configuration: SupportSQLiteOpenHelper.Configuration,
    ): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)

    companion object {
        // Mutable holder that starts null.
        var instance: ClipboardCodec? = null

        // Throws ClipboardException on a NUL character, invalid Unicode, size limits or
        // inconsistent HTML, and ArithmeticException if a length sum overflows Int.
        fun createBundle(
            plainText: String,
            sanitizedHtml: String?,
        ): ClipboardSnapshot {
            val text = normalizeNewlines(plainText)
            val rawLength = Math.addExact(
                encodeUtf8(text).size,
                sanitizedHtml?.let { encodeUtf8(it).size } ?: 0,
            )
            // The raw limit is measured on the normalized text and the unsanitized HTML, so
            // oversized input is rejected before sanitizing.
            if (rawLength > 4194304) {
                throw ClipboardException("Clipboard capture exceeds the 4194304 byte raw limit.")
            }
            // Empty HTML is stored as absent, so a present HTML section is never zero-length at
            // this point.
            val storedHtml = sanitizedHtml?.takeIf { it.isNotEmpty() }?.let { raw ->
                val sanitized = HtmlClipboardUtil.sanitize(raw)
                if (!HtmlClipboardUtil.isConsistent(text, sanitized)) {
                    throw ClipboardException("Clipboard HTML and plain text representations are inconsistent.")
                }
                sanitized.html
            }
            val textBytes = encodeUtf8(text)
            val htmlBytes = storedHtml?.let { encodeUtf8(it) }
            // For text "a\r\nb" without HTML, the text becomes "a\nb" (3 bytes), so the frame is
            // 16 + 3 = 19 bytes.
            val frameLength = Math.addExact(
                16,
                Math.addExact(textBytes.size, htmlBytes?.size ?: 0),
            )
            val buffer =
                ByteBuffer.allocate(frameLength)
            buffer.order(ByteOrder.BIG_ENDIAN)
            // Header: magic, version, flags, two reserved bytes, text length, HTML length (-1 when absent).
            buffer.put(ClipboardConstants.CLIPBOARD_MAGIC)
            buffer.put(1.toByte())
            buffer.put(if (htmlBytes == null) FLAG_NONE else FLAG_HTML)
            buffer.putShort(0)
            buffer.putInt(textBytes.size)
            // -1 is written as 0xFFFFFFFF, which parseBundle reads as the no-HTML marker.
            buffer.putInt(htmlBytes?.size ?: -1)
            buffer.put(textBytes)
            if (htmlBytes != null) buffer.put(htmlBytes)
            // The buffer was allocated at exactly frameLength, so the backing array is the
            // complete bundle with no slack.
            val canonicalBytes = buffer.array()
            // Output is capped at 1048576 bytes, the largest size parseBundle accepts.
            if (canonicalBytes.size > 1048576) {
                throw ClipboardException("Clipboard bundle exceeds the 1048576 byte canonical limit.")
            }
            return ClipboardSnapshot(
                sourceLabel = text,
                richText = storedHtml,
                bundleBytes = canonicalBytes,
            )
        }

        // Accepts only a bundle that createBundle could have produced, and rejects any deviation
        // with ClipboardException.
        fun parseBundle(canonicalBytes: ByteArray): ClipboardSnapshot {
            // 16 is the bare header, and 1048576 is the inclusive upper bound.
            if (canonicalBytes.size < 16 || canonicalBytes.size >= 1048577) {
                throw ClipboardException("Clipboard bundle framing is outside the supported bounds.")
            }
            if (!canonicalBytes.copyOfRange(0, 4).contentEquals(ClipboardConstants.CLIPBOARD_MAGIC)) {
                throw ClipboardException("Clipboard bundle magic is invalid.")
            }
            // Masking with 0xFF reads the version as unsigned.
            if ((canonicalBytes[4].toInt() and 0xFF) != 1) {
                throw ClipboardException("Clipboard bundle version is unsupported.")
            }
            if (canonicalBytes[6] != 0.toByte() || canonicalBytes[7] != 0.toByte()) {
                throw ClipboardException("Clipboard bundle reserved bytes are non-zero.")
            }
            // Only the low bit, the HTML flag, may be set.
            val flags = canonicalBytes[5]
            if ((flags.toInt() and 0xFE) != 0) {
                throw ClipboardException("Clipboard bundle flags are invalid.")
            }
            val buffer = ByteBuffer.wrap(canonicalBytes)
            buffer.order(ByteOrder.BIG_ENDIAN)
            (buffer as Buffer).position(8)
            // Both lengths are read as unsigned 32-bit values in a Long, so -1 becomes 0xFFFFFFFF
            // and no length is negative.
            val textLength = buffer.getInt().toLong() and 0xFFFFFFFFL
            val htmlLength = buffer.getInt().toLong() and 0xFFFFFFFFL
            // An HTML length of 0xFFFFFFFF marks a bundle without HTML.
            if (textLength > 1048576L || htmlLength != 0xFFFFFFFFL && htmlLength > 1048576L) {
                throw ClipboardException("Clipboard bundle lengths or flags are invalid.")
            }
            // Without the flag, HTML must be absent; with it, HTML must be present and non-empty.
            if (!((flags.toInt() and 1) == 0 && htmlLength == 0xFFFFFFFFL
                        || (flags.toInt() and 1) != 0 && htmlLength != 0L && htmlLength != 0xFFFFFFFFL)
            ) {
                throw ClipboardException("Clipboard bundle lengths or flags are invalid.")
            }
            // The sum is a Long, so it cannot overflow. For a 19-byte bundle with textLength 3 and
            // no HTML, 16 + 3 = 19 matches.
            val expectedSize =
                16L + textLength + if (htmlLength == 0xFFFFFFFFL) 0L else htmlLength
            if (expectedSize != canonicalBytes.size.toLong() || expectedSize > 1048576L) {
                throw ClipboardException("Clipboard bundle length framing is invalid.")
            }
            val textOffset = 16
            // The toInt conversions are within range because the lengths were already bounded by
            // the array size.
            val htmlOffset = textOffset + textLength.toInt()
            val plainText = decodeUtf8(
                canonicalBytes.copyOfRange(textOffset, htmlOffset),
            )
            // Text containing CR, or a CR LF pair, fails here because normalizing it would change
            // it.
            if (normalizeNewlines(plainText) != plainText) {
                throw ClipboardException("Clipboard bundle plain text is not canonically normalized.")
            }
            val html = if (htmlLength == 0xFFFFFFFFL) null else decodeUtf8(
                canonicalBytes.copyOfRange(
                    htmlOffset,
                    htmlOffset + htmlLength.toInt()
                )
            )
            // The stored HTML must already be a fixed point of sanitize and consistent with the
            // text, so the bytes stay canonical.
            html?.let {
                val resanitized = HtmlClipboardUtil.sanitize(it)
                if (
                    resanitized.html != it || !HtmlClipboardUtil.isConsistent(
                        plainText,
                        resanitized
                    )
                ) {
                    throw ClipboardException("Clipboard bundle HTML is not canonical or consistent.")
                }
            }
            // A copy is stored, so later changes to the caller's array do not reach the snapshot.
            return ClipboardSnapshot(
                sourceLabel = plainText,
                richText = html,
                bundleBytes = canonicalBytes.copyOf(),
            )
        }

        // With REPORT, an unpaired surrogate throws instead of being replaced, and the error is
        // wrapped as ClipboardException.
        fun encodeUtf8(
            text: String,
        ): ByteArray {
            return try {
                Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(text))
                    .let { buffer -> ByteArray(buffer.remaining()).also(buffer::get) }
            } catch (error: Exception) {
                throw ClipboardException("Clipboard text is not valid Unicode.", error)
            }
        }

        // Malformed byte sequences throw instead of becoming replacement characters.
        fun decodeUtf8(
            bytes: ByteArray,
        ): String = try {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (error: Exception) {
            throw ClipboardException("Clipboard bundle is not valid UTF-8.", error)
        }

        // CR LF is replaced before lone CR; the reverse order would turn "\r\n" into two newlines.
        // For example, "a\r\n\rb" becomes "a\n\nb".
        fun normalizeNewlines(text: String): String {
            if (text.contains('\u0000')) {
                throw ClipboardException("Clipboard text contains a NUL character.")
            }
            return text.replace("\r\n", "\n").replace('\r', '\n')
        }

        // Within each line, runs of space, tab, no-break space or form feed become one space.
        // Leading runs are dropped by the isNotEmpty check, trailing runs because no later
        // character appends them. For example, " a \t b \n\n\n c " gives "a b\n\n\nc": interior
        // blank lines stay.
        fun collapseWhitespace(value: String): String {
            val lines = normalizeNewlines(value).split('\n').map { line ->
                buildString {
                    var pendingWhitespace = false
                    for (character in line) {
                        val isWhitespace = character == ' ' || character == '\t' ||
                                character == '\u00A0' || character == '\u000C'
                        if (isWhitespace) pendingWhitespace = true else {
                            if (pendingWhitespace && isNotEmpty()) append(' ')
                            append(character)
                            pendingWhitespace = false
                        }
                    }
                }.trim()
            }.toMutableList()
            // Only blank lines at the start and end are removed.
            while (lines.firstOrNull()?.isEmpty() == true) lines.removeAt(0)
            while (lines.lastOrNull()?.isEmpty() == true) lines.removeAt(lines.lastIndex)
            return lines.joinToString("\n")
        }

        // Returns true only after deleting text. The deleted range is the cursor window widened to
        // cover every EmojiSpan the editable reports there; if no span is found, nothing is
        // deleted.
        fun deleteAroundCursor(
            ic: InputConnection,
            editable: Editable?,
            beforeLength: Int,
            afterLength: Int,
            preventCutIntoSurrogate: Boolean,
        ): Boolean {
            if (editable == null || beforeLength < 0 || afterLength < 0) return false
            val start = Selection.getSelectionStart(editable)
            val end = Selection.getSelectionEnd(editable)
            // Works only with a collapsed caret, not a selection.
            if (start == -1 || end == -1 || start != end) return false
            // In this mode the lengths count code points, and a walk that meets an unpaired
            // surrogate gives -1, which aborts the deletion.
            val (newStart, span) = if (preventCutIntoSurrogate) {
                // Walk back by code points; -1 marks an unpaired surrogate.
                var currentBefore = max(beforeLength, 0)
                var tmpStart = start
                if (tmpStart < 0 || editable.length < tmpStart || currentBefore < 0) {
                    tmpStart = -1
                } else {
                    var waitingForHighSurrogate = false
                    // For "ab😀" with the caret at 4 and beforeLength 1, index 3 is a low
                    // surrogate, so the walk waits, then finds the high surrogate at 2 and gives
                    // start 2.
                    while (currentBefore > 0) {
                        tmpStart--
                        if (tmpStart < 0) {
                            tmpStart = if (waitingForHighSurrogate) -1 else 0
                            break
                        }
                        val character = editable[tmpStart]
                        if (waitingForHighSurrogate) {
                            if (!character.isHighSurrogate()) {
                                tmpStart = -1
                                break
                            }
                            currentBefore--
                            waitingForHighSurrogate = false
                        } else if (!character.isSurrogate()) {
                            currentBefore--
                        } else if (character.isHighSurrogate()) {
                            tmpStart = -1
                            break
                        } else {
                            waitingForHighSurrogate = true
                        }
                    }
                }
                // Walk forward by code points; -1 marks an unpaired surrogate.
                var currentAfter = max(afterLength, 0)
                var tmpEnd = end
                val length = editable.length
                if (tmpEnd < 0 || length < tmpEnd || currentAfter < 0) {
                    tmpEnd = -1
                } else {
                    var waitingForLowSurrogate = false
                    // Reaching the end stops early with a clamped end, unless a high surrogate is
                    // still waiting for its low half.
                    while (currentAfter > 0) {
                        if (tmpEnd >= length) {
                            if (waitingForLowSurrogate) tmpEnd = -1
                            break
                        }
                        val character = editable[tmpEnd]
                        if (waitingForLowSurrogate) {
                            if (!character.isLowSurrogate()) {
                                tmpEnd = -1
                                break
                            }
                            currentAfter--
                            tmpEnd++
                            waitingForLowSurrogate = false
                        } else if (!character.isSurrogate()) {
                            currentAfter--
                            tmpEnd++
                        } else if (character.isLowSurrogate()) {
                            tmpEnd = -1
                            break
                        } else {
                            tmpEnd++
                            waitingForLowSurrogate = true
                        }
                    }
                }
                tmpStart to tmpEnd
            } else {
                // Here the lengths count chars and are clamped to the text bounds, so a surrogate
                // pair may be split.
                Pair(
                    max(start - beforeLength, 0),
                    min(end + afterLength, editable.length)
                )
            }
            if (newStart == -1 || span == -1) return false
            val spans = editable.getSpans(
                newStart,
                span,
                EmojiSpan::class.java
            )
            if (spans == null || spans.isEmpty()) return false
            // Widens the range to the union of the window and each span's extent, then clamps it
            // to the text.
            var min = newStart
            var max = span
            for (i in spans) {
                min = min(editable.getSpanStart(i), min)
                max = max(editable.getSpanEnd(i), max)
            }
            min = max(min, 0)
            max = min(max, editable.length)
            // The delete is wrapped in a batch edit on the InputConnection.
            ic.beginBatchEdit()
            editable.delete(min, max)
            ic.endBatchEdit()
            return true
        }

        // Bit 0 of header byte 5 marks HTML as present.
        private const val FLAG_HTML: Byte = 0x01
        private const val FLAG_NONE: Byte = 0x00
    }
}
