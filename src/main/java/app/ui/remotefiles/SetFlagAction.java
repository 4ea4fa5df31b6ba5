/*
 * Deferred action that writes a fixed boolean into a Compose state holder. Variant 0 stores true,
 * and any other variant stores false, so composables reading the state see the new value.
 */
package app.ui.remotefiles;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SetFlagAction implements Function0 {
    public final int variant;
    public final MutableState state;

    public SetFlagAction(MutableState mutableState, int i) {
        this.variant = i;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        // Because the default branch covers every value except 0, a variant of 1 or -1 both store
        // false.
        switch (this.variant) {
            case 0:
                this.state.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
            default:
                this.state.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
        }
    }
}
