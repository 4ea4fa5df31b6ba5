/*
 * Stores the arguments of FilesScreenKt.ScreenRecompose and calls it again with them when invoked,
 * serving as that composable's restart block.
 */
package app.ui.files;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ScreenRecomposeContent implements Function2 {
    public final boolean $isTransferActive;
    public final Function0 $onClick;
    public final boolean $selectionMode;
    public final int $$changed;

    public ScreenRecomposeContent(boolean z, Function0 function0, boolean z2, int i) {
        this.$isTransferActive = z;
        this.$onClick = function0;
        this.$selectionMode = z2;
        this.$$changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // The stored change flags get their lowest bit set and pass through updateChangedFlags
        // before reuse. That forces the call to run rather than be treated as unchanged.
        FilesScreenKt.ScreenRecompose(this.$isTransferActive, this.$onClick, this.$selectionMode, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
        return Unit.INSTANCE;
    }
}
