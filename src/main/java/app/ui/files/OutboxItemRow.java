/*
 * Holds the arguments of one outbox transfer row so Compose can redraw that row on recomposition.
 * invoke calls FilesScreenKt.OutboxTransferRow with the stored item, the active flag and the four
 * callbacks. It also passes the stored change flags, with their lowest bit set, through
 * updateChangedFlags.
 */
package app.ui.files;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.pritabex.app.data.db.OutboxItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class OutboxItemRow implements Function2 {
    public final int $$changed;
    public final OutboxItem outboxItem;
    public final boolean isActive;
    public final Function0 onCancel;
    public final Function0 onDelete;
    public final Function0 onOpen;
    public final Function0 onRetry;

    /**
     * Callbacks arrive in the order retry, cancel, open, delete, and invoke forwards them in that
     * order. Swapping arguments at a call site would wire a row button to the wrong action.
     */
    public OutboxItemRow(OutboxItem item, boolean z, Function0 function0, Function0 function02, Function0 function03, Function0 function04, int $$changed) {
        this.outboxItem = item;
        this.isActive = z;
        this.onRetry = function0;
        this.onCancel = function02;
        this.onOpen = function03;
        this.onDelete = function04;
        this.$$changed = $$changed;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        Composer composer = (Composer) composerObj;
        ((Integer) changedObj).intValue();
        FilesScreenKt.OutboxTransferRow(this.outboxItem, this.isActive, this.onRetry, this.onCancel, this.onOpen, this.onDelete, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
        return Unit.INSTANCE;
    }
}
