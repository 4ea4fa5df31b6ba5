/*
 * Resets a pair of Compose state holders when invoked, with kind choosing the values written.
 * Kinds 0 and 1 set valueState to null and listState to an empty list. Kind 2 sets valueState to
 * null and updates listState through MainScreenContent.setStateValue with true. Any other kind
 * sets valueState to true and listState to false.
 */
package app.ui.files;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.saveable.Saver;

import app.injection.MainScreenContent;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class ResetStateLambda implements Function0 {
    public final MutableState listState;
    public final int kind;
    public final MutableState valueState;

    /**
     * The holders must suit the kind used. The default branch writes Booleans into both, so a
     * list-typed holder would then give its readers a Boolean.
     */
    public ResetStateLambda(MutableState mutableState, MutableState mutableState2, int i) {
        this.kind = i;
        this.valueState = mutableState;
        this.listState = mutableState2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        MutableState mutableState = this.listState;
        MutableState mutableState2 = this.valueState;
        switch (this.kind) {
            case 0:
                // The value is cleared before the list in kinds 0 and 1, so both holders end up
                // empty after a single call.
                mutableState2.setValue(null);
                mutableState.setValue(CollectionsKt.emptyList());
                return Unit.INSTANCE;
            case 1: {
                Saver saver = FilesScreenKt.stateSaver;
                mutableState2.setValue(null);
                mutableState.setValue(CollectionsKt.emptyList());
                return Unit.INSTANCE;
            }
            case 2:
                mutableState2.setValue(null);
                MainScreenContent.setStateValue(mutableState, true);
                return Unit.INSTANCE;
            default:
                mutableState2.setValue(Boolean.TRUE);
                mutableState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
        }
    }
}
