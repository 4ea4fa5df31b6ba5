/*
 * Holds the arguments of ContactClipboardActionsKt.ContactClipboardActions so that composable can
 * be run again with the same copy flags, callbacks, modifier and label. invoke takes the Composer
 * from its first argument, ignores the second, and derives the changed flags from the captured
 * $viewer.
 */
package app.clipboard;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RecomposeWrapper implements Function2 {
    public final boolean $copyEnabled;
    public final Function0 $onCopy;
    public final Function0 $onTrustAndCopy;
    public final boolean $trustAndCopyEnabled;
    public final Modifier $modifier;
    public final String $label;
    /**
     * Despite the name, this value is used as the changed flags for the restart call.
     */
    public final int $viewer;

    public RecomposeWrapper(boolean copyEnabled, Function0 onCopy, Function0 onTrustAndCopy, boolean trustAndCopyEnabled, Modifier modifier, String label, int viewer) {
        this.$copyEnabled = copyEnabled;
        this.$onCopy = onCopy;
        this.$onTrustAndCopy = onTrustAndCopy;
        this.$trustAndCopyEnabled = trustAndCopyEnabled;
        this.$modifier = modifier;
        this.$label = label;
        this.$viewer = viewer;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        // The low bit is set before updateChangedFlags runs, as in the other restart wrappers
        // here.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$viewer | 1);
        ContactClipboardActionsKt.ContactClipboardActions(this.$copyEnabled, this.$onCopy, this.$onTrustAndCopy, this.$trustAndCopyEnabled, this.$modifier, this.$label, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
