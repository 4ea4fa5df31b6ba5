/*
 * Combines a condition on a Compose State with the list's ability to scroll backward into one
 * Boolean, returned from a no-argument function; the result is true only when both hold. The
 * lambdaIdentity fixed at construction picks how the state's value is tested.
 */
package app.ui.contacts;

import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.State;

import kotlin.jvm.functions.Function0;

public final class CanScrollBackwardCondition implements Function0 {
    public final int lambdaIdentity;
    public final LazyListState listState;
    public final State state;

    public CanScrollBackwardCondition(LazyListState listState, State state, int lambdaIdentity) {
        this.lambdaIdentity = lambdaIdentity;
        this.listState = listState;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        boolean matches;
        boolean canScrollBackward;
        // Each branch reads both values before the && so the list state is read even when the
        // state test is false; identity 1 and any other value share the same Boolean test.
        switch (this.lambdaIdentity) {
            case 0:
                // Branch 0 tests for Content. The other branches expect a Boolean and throw
                // ClassCastException for any other value.
                matches = this.state.getValue() instanceof Content;
                canScrollBackward = this.listState.getCanScrollBackward();
                return matches && canScrollBackward;
            case 1:
                matches = ((Boolean) this.state.getValue()).booleanValue();
                canScrollBackward = this.listState.getCanScrollBackward();
                return matches && canScrollBackward;
            default:
                matches = ((Boolean) this.state.getValue()).booleanValue();
                canScrollBackward = this.listState.getCanScrollBackward();
                return matches && canScrollBackward;
        }
    }
}
