// Library cases of androidx.compose.ui.text.PairArgDispatcher (selectors 0-8, 10, 11, 13-17, moved verbatim, with the imports only they use): compose ui-text 1.9.4 savers
// (SaversKt, Savers_androidKt, TextFieldValue.Saver), kotlinx-coroutines 1.10.2 ThreadContextKt folds, kotlinx-serialization 1.7.3 SerializersCache lambdas, kotlin-stdlib CoroutineContext folds.
package androidx.compose.ui.text

import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextMotion
import b8.c0
import serialization.g_2
import serializers.a_2
import k8.d_2
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import app.join.a0_2
import w7.ThreadContextElement

            /**
             * Cases 0 to 5 each cast the first argument to SaverScope and the second to the type
             * that case handles, then delegate. An argument of any other type throws
             * ClassCastException before the call is made.
             */
            0 -> SaversKt.G(
                    arg1 as SaverScope,
                    arg2 as SpanStyle
            )

            1 -> SaversKt.L(
                    arg1 as SaverScope,
                    arg2 as TextLinkStyles
            )

            2 -> Savers_androidKt.d(
                    arg1 as SaverScope,
                    arg2 as PlatformParagraphStyle
            )

            3 -> Savers_androidKt.b(
                    arg1 as SaverScope,
                    arg2 as LineBreak
            )

            4 -> Savers_androidKt.f(
                    arg1 as SaverScope,
                    arg2 as TextMotion
            )

            5 -> TextFieldValue.a(
                    arg1 as SaverScope,
                    arg2 as TextFieldValue
            )

            // Counts thread context elements; a zero count yields the element itself.
            6 -> {
                // In a fold that starts at 0, the first thread context element turns the 0 into
                // that element. The second finds no Int, takes 1 and gives 2, and the third gives
                // 3. Any other kind of element leaves the running value as it was.
                val elem = arg2 as CoroutineContext.Element
                if (elem is ThreadContextElement<*>) {
                    val acc = arg1 as? Int ?: 1
                    if (acc == 0) elem else acc + 1
                } else {
                    arg1
                }
            }

            // Keeps the first thread context element found.
            7 -> {
                val result = arg1 as ThreadContextElement<*>?
                val elem = arg2 as CoroutineContext.Element
                // Once a thread context element is held it is kept, so later ones are ignored.
                // Elements of other kinds leave a null result null.
                result ?: elem as? ThreadContextElement<*>
            }

            // Updates each thread context element and records its previous state.
            8 -> {
                val state = arg1 as c0
                val element = arg2 as CoroutineContext.Element
                if (element is ThreadContextElement<*>) {
                    val oldState = element.updateThreadContext(state.a)
                    // The slot index is read from d before d is raised. The previous state lands
                    // in b and the element in c at the same position, so the two arrays stay
                    // paired by index.
                    val top = state.d
                    state.b[top] = oldState
                    state.d = top + 1
                    @Suppress("UNCHECKED_CAST")
                    state.c[top] = element as ThreadContextElement<Any?>
                }
                state
            }

            10 -> {
                val clazz = arg1 as KClass<*>
                val types = arg2 as List<*>
                // The !! makes a null from a0_2.N throw NullPointerException. Cases 10 and 11
                // differ only in the g_2 kind passed to a0_2.C, and in 11 wrapping a non-null
                // result with a_2.c while a null result stays null.
                val serializers = a0_2.N(d_2.a, types, true)!!
                a0_2.C(clazz, serializers, g_2(types, 0))
            }

            11 -> {
                val clazz = arg1 as KClass<*>
                val types = arg2 as List<*>
                val serializers = a0_2.N(d_2.a, types, true)!!
                val serializer = a0_2.C(clazz, serializers, g_2(types, 1))
                if (serializer != null) a_2.c(serializer) else null
            }

            13 -> CombinedContext.a(
                    arg1 as String,
                    arg2 as CoroutineContext.Element
            )

            14 -> CoroutineContext.DefaultImpls.a(
                    arg1 as CoroutineContext,
                    arg2 as CoroutineContext.Element
            )

            15 -> {
                // Only the first argument comes back. The cast of the second still checks its type
                // and throws ClassCastException when it is not a context element.
                val result = arg1 as Boolean
                arg2 as CoroutineContext.Element
                result
            }

            /**
             * Cases 16 and 17 do the same thing: they add the element to the context with plus.
             */
            16 -> (arg1 as CoroutineContext).plus(arg2 as CoroutineContext.Element)

            17 -> (arg1 as CoroutineContext).plus(arg2 as CoroutineContext.Element)

