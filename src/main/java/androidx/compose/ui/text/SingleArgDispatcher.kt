/*
 * Implements a one-argument function whose result is chosen by selector. It can trim a string,
 * format a byte as two hex digits, check a Float, or return a Throwable's cause. Any other
 * selector treats the value as a message and passes it to Sentry.withScope.
 */
package androidx.compose.ui.text

import androidx.compose.ui.text.input.TextFieldValue
import com.pritabex.app.data.api.ErrorReportAction
import io.sentry.Sentry

/**
 * Single-argument function whose behaviour is chosen by [selector].
 */
class SingleArgDispatcher(@JvmField val selector: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? =
        when (selector) {
            22 -> (value as String).trim()
            // Formatting a Byte with %02x uses its two's-complement byte value, so -1 gives "ff".
            23 -> "%02x".format(value as Byte)
            24 -> "%02x".format(value as Byte)
            25 -> {
                value as Float
                Unit
            }

            // Masking with 0xff first maps the byte to 0..255, so -1 becomes 255 and formats as
            // "ff".
            26 -> "%02x".format((value as Byte).toInt() and 0xff)
            27 -> {
                // toString(16) drops leading zeros, so 10 gives "a", which is then padded and
                // uppercased to "0A".
                val hex = ((value as Byte).toInt() and 0xff).toString(16)
                hex.padStart(2, '0').uppercase()
            }

            28 -> (value as Throwable).cause
            else -> {
                // This cast sits outside the try, so a non-String value throws ClassCastException
                // to the caller.
                val message = value as String
                try {
                    Sentry.withScope(ErrorReportAction(message, 7))
                } catch (e: Exception) {
                    // Failures here are ignored.
                }
                Unit
            }
        }
}
