package androidx.compose.ui.text

import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontListFontFamilyTypefaceAdapter
import androidx.compose.ui.text.font.TypefaceRequest
import androidx.compose.ui.text.font.TypefaceResult
import androidx.compose.ui.text.input.TextFieldValue
import com.pritabex.app.data.api.ErrorReportAction
import io.sentry.k4_2
import kotlin.text.StringsKt

/**
 * Single-argument function whose behaviour is chosen by [selector].
 */
class SingleArgDispatcher(@JvmField val selector: Int) : (Any?) -> Any? {
    /**
     * A selector with no case falls to the else branch; an argument of the wrong type throws
     * ClassCastException.
     */
    override fun invoke(value: Any?): Any? =
        when (selector) {
            0 -> SaversKt.M(value)
            1 -> SaversKt.i(value)
            2 -> SaversKt.I(value)
            3 -> SaversKt.K(value)
            4 -> SaversKt.C(value)
            5 -> SaversKt.h(value)
            6 -> SaversKt.r(value)
            7 -> SaversKt.x(value)
            8 -> SaversKt.t(value)
            9 -> SaversKt.s(value)
            10 -> SaversKt.R(value)
            11 -> SaversKt.z(value)
            12 -> SaversKt.H(value)
            13 -> SaversKt.f(value)
            14 -> SaversKt.q(value)
            15 -> Savers_androidKt.e(value)
            16 -> Savers_androidKt.c(value)
            17 -> Savers_androidKt.a(value)
            18 -> FontFamilyResolverImpl.c(value as TypefaceResult.Immutable)
            19 -> FontFamilyResolverImpl.b(value as TypefaceResult.Immutable)
            20 -> FontListFontFamilyTypefaceAdapter.a(value as TypefaceRequest)
            21 -> TextFieldValue.b(value)
            22 -> (value as String).trim()
            23 -> "%02x".format(value as Byte)
            24 -> "%02x".format(value as Byte)
            25 -> {
                // Only checks the argument type; the result is always Unit.
                value as Float
                Unit
            }

            26 -> "%02x".format((value as Byte).toInt() and 0xff)
            27 -> {
                val hex = ((value as Byte).toInt() and 0xff).toString(16)
                StringsKt.A(2, hex).uppercase()
            }

            // Null when the throwable has no cause.
            28 -> (value as Throwable).cause
            else -> {
                // The cast sits outside the try, so a non-String argument still throws; only
                // failures of the report call are ignored.
                val message = value as String
                try {
                    k4_2.i(ErrorReportAction(message, 7))
                } catch (e: Exception) {
                    // Failures here are ignored.
                }
                Unit
            }
        }
}
