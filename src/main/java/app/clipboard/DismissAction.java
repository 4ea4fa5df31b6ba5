/*
 * Runs a confirm callback after hiding a piece of UI held in a MutableState. $id$ only picks how
 * the state is hidden: ids 0 to 2 and all ids above 7 write Boolean.FALSE directly, while ids 3 to
 * 7 go through SavedClipsTabKt.setMenuVisible with false. In every branch the state is updated
 * before onConfirm runs, so the callback sees the UI already hidden.
 */
package app.clipboard;

import androidx.compose.runtime.MutableState;

import java.util.List;

import app.injection.MainContentKt;
import app.ui.savedclips.SavedClipsTabKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DismissAction implements Function0 {
    public final int $id$;
    public final Function0 $onConfirm;
    /**
     * State holding visibility, written to false or hidden on every invoke before the callback.
     */
    public final MutableState visibleState;

    public DismissAction(Function0 onConfirm, MutableState mutableState, int id) {
        this.$id$ = id;
        this.$onConfirm = onConfirm;
        this.visibleState = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.$id$;
        MutableState mutableState = this.visibleState;
        Function0 onConfirm = this.$onConfirm;
        // Each branch returns Unit.INSTANCE after onConfirm completes.
        switch (i) {
            case 0:
                // Hides first, then confirms; if onConfirm throws, the state has already been set
                // to false.
                mutableState.setValue(Boolean.FALSE);
                onConfirm.invoke();
                return Unit.INSTANCE;
            case 1:
                mutableState.setValue(Boolean.FALSE);
                onConfirm.invoke();
                return Unit.INSTANCE;
            case 2:
                mutableState.setValue(Boolean.FALSE);
                onConfirm.invoke();
                return Unit.INSTANCE;
            case 3:
                // Ids 3 to 7 hide the state through setMenuVisible, not through a direct setValue.
                SavedClipsTabKt.setMenuVisible(mutableState, false);
                onConfirm.invoke();
                return Unit.INSTANCE;
            case 4:
                SavedClipsTabKt.setMenuVisible(mutableState, false);
                onConfirm.invoke();
                return Unit.INSTANCE;
            case 5:
                SavedClipsTabKt.setMenuVisible(mutableState, false);
                onConfirm.invoke();
                return Unit.INSTANCE;
            case 6:
                SavedClipsTabKt.setMenuVisible(mutableState, false);
                onConfirm.invoke();
                return Unit.INSTANCE;
            case 7:
                SavedClipsTabKt.setMenuVisible(mutableState, false);
                onConfirm.invoke();
                return Unit.INSTANCE;
            default: {
                List tabs = MainContentKt.SavedTabSaver;
                // Ids above 7 act the same as ids 0 to 2.
                mutableState.setValue(Boolean.FALSE);
                onConfirm.invoke();
                return Unit.INSTANCE;
            }
        }
    }
}
