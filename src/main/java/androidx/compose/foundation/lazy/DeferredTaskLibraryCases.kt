// Library cases of DeferredTask: compose-foundation 1.9.4 LazyListItemProviderKt (rememberLazyListItemProviderLambda), LazyLayoutPagerKt
// (rememberPagerItemProviderLambda), BringIntoViewResponderNode (bringIntoView); compose-runtime 1.9.4 OperationKt (attachComposeStackTrace).
package androidx.compose.foundation.lazy

import androidx.compose.foundation.pager.LazyLayoutPagerKt
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.runtime.Anchor
import androidx.compose.runtime.SlotWriter
import androidx.compose.runtime.State
import androidx.compose.runtime.changelist.OperationErrorContext
import androidx.compose.runtime.changelist.OperationKt
import androidx.compose.ui.layout.LayoutCoordinates

      /**
       * Each case casts the three captured values to the exact types its callee takes, so a task
       * built with values in the wrong order fails here with ClassCastException rather than inside
       * the callee.
       */
      0 -> LazyListItemProviderKt.b(first as State<*>, second as LazyListState, third as LazyItemScopeImpl)
      1 -> LazyLayoutPagerKt.c(first as State<*>, second as State<*>, third as Function0<*>)
      /**
       * The node itself travels as first, because the callee takes it as an explicit argument
       * alongside the coordinates and the Function0 in third.
       */
      2 -> BringIntoViewResponderNode.a(first as BringIntoViewResponderNode, second as LayoutCoordinates, third as Function0<*>)
      3 -> OperationKt.a(first as Anchor, second as SlotWriter, third as OperationErrorContext)
