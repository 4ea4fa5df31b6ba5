/*
 * Re-runs startupLoadingScreen as a two-argument Compose function, keeping only the changed flags
 * captured at creation.
 */
package app.injection;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class RecomposeLambda implements Function2 {
    public final int changedFlags;

    public RecomposeLambda(int changedFlags) {
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        // The incoming Integer is unboxed and dropped; the stored flags, with bit 0 set, go
        // through updateChangedFlags instead.
        MainContentKt.startupLoadingScreen(composer, RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1));
        return Unit.INSTANCE;
    }
}
