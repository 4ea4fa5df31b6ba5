/*
 * Dispatches on b to one of three functions, each getting the captured c and d plus the argument
 * cast to that kind's type. Kinds 0 and 1 pass two IntRefs and a regex MatchResult. Any other kind
 * passes a semantics node, a receiver and an AnnotatedString.
 */
package androidx.compose.foundation.text.input.internal

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.AnnotatedString
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

class l_2(
    @JvmField val b: Int,
    @JvmField val c: Any?,
    @JvmField val d: Any?,
) : Function1<Any?, Any?> {
    /**
     * A wrong argument type fails its cast with ClassCastException only when invoked.
     */
    override fun invoke(p1: Any?): Any? = when (b) {
        0 -> HandwritingGestureApi34.a(
            c as Ref.IntRef,
            d as Ref.IntRef,
            p1 as kotlin.text.MatchResult,
        )
        1 -> HandwritingGestureApi34.c(
            c as Ref.IntRef,
            d as Ref.IntRef,
            p1 as kotlin.text.MatchResult,
        )
        else -> CoreTextFieldSemanticsModifierNode.d(
            c as CoreTextFieldSemanticsModifierNode,
            d as SemanticsPropertyReceiver,
            p1 as AnnotatedString,
        )
    }
}
