/*
 * Calls one of four functions chosen by b, with no argument of its own and only the captured c and
 * d, cast per kind. Kinds 0 and 1 go to a cursor job and a pointer-input helper. Kind 2 and every
 * other kind pass a TransformedTextFieldState with an output or codepoint transformation.
 */
package androidx.compose.foundation.text.input.internal

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class q_2(
    @JvmField val b: Int,
    @JvmField val c: Any?,
    @JvmField val d: Any?,
) : Function0<Any?> {
    /**
     * All casts are nullable, so null captures pass the casts and reach the called function.
     */
    override fun invoke(): Any? = when (b) {
        0 -> `TextFieldCoreModifierNode$startCursorJob$1`.h(
            c as TextFieldCoreModifierNode?,
            d as Ref.IntRef?,
        )
        1 -> `TextFieldDecoratorModifierNode$pointerInputNode$1$1`.h(
            c as TextFieldSelectionState?,
            d as TextFieldDecoratorModifierNode?,
        )
        2 -> TransformedTextFieldState.a(
            c as TransformedTextFieldState?,
            d as OutputTransformation?,
        )
        else -> TransformedTextFieldState.c(
            c as TransformedTextFieldState?,
            d as CodepointTransformation?,
        )
    }
}
