/*
 * Holds every argument of ClipboardScreenKt.ClipboardList so that composable can be called again
 * with the same items, selection, pin and expand sets, callbacks and modifier. invoke takes the
 * Composer from its first argument, ignores the second, sets the low bit of the captured $changed
 * flags, and passes them through updateChangedFlags.
 */
package app.clipboard;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Both branches of invoke make the same call, so $id$ does not change the result.
 */
public final class ClipboardListUpdater implements Function2 {
    public final int $id$;
    public final List $items;
    public final boolean $selectionMode;
    public final Set $selectedIds;
    public final Set $pinnedIds;
    public final Set $expandedIds;
    public final Function1 $onSelect;
    public final Function1 $onPin;
    public final Function1 $onExpand;
    public final Modifier $modifier;
    /**
     * Changed flags recorded at capture time, reused on every invoke.
     */
    public final int $changed;

    public ClipboardListUpdater(List items, boolean selectionMode, Set selectedIds, Set pinnedIds, Set expandedIds, Function1 onSelect, Function1 onPin, Function1 onExpand, Modifier modifier, int changed, int id) {
        this.$id$ = id;
        this.$items = items;
        this.$selectionMode = selectionMode;
        this.$selectedIds = selectedIds;
        this.$pinnedIds = pinnedIds;
        this.$expandedIds = expandedIds;
        this.$onSelect = onSelect;
        this.$onPin = onPin;
        this.$onExpand = onExpand;
        this.$modifier = modifier;
        this.$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        // Ids 0 and all others produce the same ClipboardList call with the same arguments.
        switch (this.$id$) {
            case 0: {
                Composer composer = (Composer) p1;
                // The low bit is set before updateChangedFlags runs, in the same way as the
                // default branch.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1);
                ClipboardScreenKt.ClipboardList(this.$items, this.$selectionMode, this.$selectedIds, this.$pinnedIds, this.$expandedIds, this.$onSelect, this.$onPin, this.$onExpand, this.$modifier, composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) p1;
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1);
                ClipboardScreenKt.ClipboardList(this.$items, this.$selectionMode, this.$selectedIds, this.$pinnedIds, this.$expandedIds, this.$onSelect, this.$onPin, this.$onExpand, this.$modifier, composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
