/*
 * Holds the arguments of ClipboardScreenKt.ClipboardPanel so that composable can be run again with
 * the same items, selected id, enabled and busy flags, message and four callbacks. invoke takes
 * the Composer from its first argument and ignores the second.
 */
package app.clipboard;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ClipboardPanelContent implements Function2 {
    public final List $items;
    public final String $selectedId;
    public final boolean $enabled;
    public final String $message;
    public final boolean $busy;
    public final Function1 $onRetry;
    public final Function0 $onItem;
    public final Function0 $onDismiss;
    public final Function0 $onRefresh;
    /**
     * Changed flags from the original call; invoke sets their low bit and passes them through
     * updateChangedFlags.
     */
    public final int $changed;

    public ClipboardPanelContent(List items, String selectedId, boolean enabled, String message, boolean busy, Function1 onRetry, Function0 onItem, Function0 onDismiss, Function0 onRefresh, int changed) {
        this.$items = items;
        this.$selectedId = selectedId;
        this.$enabled = enabled;
        this.$message = message;
        this.$busy = busy;
        this.$onRetry = onRetry;
        this.$onItem = onItem;
        this.$onDismiss = onDismiss;
        this.$onRefresh = onRefresh;
        this.$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1);
        // onRetry is the only callback here that takes an argument; the other three take none.
        ClipboardScreenKt.ClipboardPanel(this.$items, this.$selectedId, this.$enabled, this.$message, this.$busy, this.$onRetry, this.$onItem, this.$onDismiss, this.$onRefresh, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
