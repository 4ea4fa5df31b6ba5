/*
 * Composable content, passed around as a Function2, that draws the pending device approval banner
 * from the stored item list and action. It takes the Composer from the first argument and ignores
 * the second.
 */
package app.injection;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ComposableContentWithFlags implements Function2 {
    public ComposableContentWithFlags(List items, Function0 onAction, int changedFlags, int arity) {
        this.arity = arity;
        this.items = items;
        this.onAction = onAction;
        this.changedFlags = changedFlags;
    }
    public final int arity;
    public final List items;
    public final Function0 onAction;
    public final int changedFlags;
    @Override
    public final Object invoke(Object obj, Object obj1) {
        Composer composer = (Composer) obj;
        // Every arity value leads to the same banner call, so arity does not change the output.
        switch (this.arity) {
            case 0:
                // The stored flags are ORed with 1 before updateChangedFlags, so the low bit is
                // always set; with changedFlags 0 the banner receives updateChangedFlags(1).
                MainContentsKt.pendingDeviceApprovalBanner(this.items, this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
            default:
                MainContentsKt.pendingDeviceApprovalBanner(this.items, this.onAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
                return Unit.INSTANCE;
        }
    }
}
