/*
 * Stores every argument of one ClipboardHistoryItem call so the composable can run again with
 * identical inputs. When the runtime invokes it with a fresh Composer, the incoming changed
 * argument is ignored. The stored mask is used instead.
 */
package app.clipboard;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.pritabex.app.data.model.ClipboardRecentEvent;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// Restarts ClipboardHistoryItem with the captured arguments when its recompose scope is invalidated.
public final class ClipboardItemContentWrapper implements Function2 {
    public final ClipboardRecentEvent event;
    public final ArrayList entries;
    public final boolean enabled;
    public final List items;
    public final Function0 onClick;
    public final Function0 onLongClick;
    public final Function0 onPrimaryAction;
    public final Function0 onSecondaryAction;
    /**
     * This is the changed mask from the original call. invoke reuses it rather than the value the
     * runtime passes in.
     */
    public final int changed;

    public ClipboardItemContentWrapper(ClipboardRecentEvent event, ArrayList entries, boolean enabled, List items, Function0 onClick, Function0 onLongClick, Function0 onPrimaryAction, Function0 onSecondaryAction, int changed) {
        this.event = event;
        this.entries = entries;
        this.enabled = enabled;
        this.items = items;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        this.onPrimaryAction = onPrimaryAction;
        this.onSecondaryAction = onSecondaryAction;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        // ORing in bit 1 sets the force flag, so the restarted call recomposes instead of being
        // skipped. updateChangedFlags then adjusts the stored mask for reuse.
        ClipboardScreenKt.ClipboardHistoryItem(this.event, this.entries, this.enabled, this.items, this.onClick, this.onLongClick, this.onPrimaryAction, this.onSecondaryAction, composer, RecomposeScopeImplKt.updateChangedFlags(this.changed | 1));
        return Unit.INSTANCE;
    }
}
