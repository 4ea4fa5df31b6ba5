/*
 * Answers a yes-or-no question about a LazyListState's scroll position, chosen by kind: kind 0
 * asks whether the list can scroll backward, and any other kind asks whether it has moved off the
 * very top.
 */
package app.ui.compose;

import androidx.compose.foundation.lazy.LazyListState;

import kotlin.jvm.functions.Function0;

public final class ListScrollStateLambda implements Function0 {
    public final int kind;
    public final LazyListState listState;

    public ListScrollStateLambda(LazyListState listState, int kind) {
        this.kind = kind;
        this.listState = listState;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(this.listState.getCanScrollBackward());
            default:
                {
                    // Scrolled away from the top of the list
                    LazyListState listState = this.listState;
                    int firstVisibleItemIndex = listState.getFirstVisibleItemIndex();
                    int firstVisibleItemScrollOffset = listState.getFirstVisibleItemScrollOffset();
                    // Either a later first item or a partly scrolled item 0 counts; for example,
                    // index 0 with offset 12 gives true, and index 0 with offset 0 gives false.
                    return Boolean.valueOf(firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset > 0);
                }
        }
    }
}
