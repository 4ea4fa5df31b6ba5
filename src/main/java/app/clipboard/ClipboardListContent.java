/*
 * Holds every argument of ClipboardScreenKt.ClipboardListSection as a final field, so a Compose
 * recompose scope can re-run that composable later with the same inputs. invoke takes the Composer
 * from its first argument, ignores the second, and passes everything on with adjusted changed
 * flags.
 */
package app.clipboard;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.pritabex.app.data.repository.DeliveryStatus;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Instances hold the items list, the selection set, the delivery status, the details map, the
 * message, the busy flag and three callbacks exactly as they were at capture time.
 */
public final class ClipboardListContent implements Function2 {
    public final List $items;
    public final Set $selectedIds;
    public final boolean $selectionMode;
    public final DeliveryStatus $deliveryStatus;
    public final Map $details;
    public final String $message;
    public final boolean $busy;
    public final Function1 $onSelect;
    public final Function0 $onOpen;
    public final Function0 $onDelete;
    public final int $changed;

    public ClipboardListContent(List items, Set selectedIds, boolean selectionMode, DeliveryStatus deliveryStatus, Map details, String message, boolean busy, Function1 onSelect, Function0 onOpen, Function0 onDelete, int changed) {
        this.$items = items;
        this.$selectedIds = selectedIds;
        this.$selectionMode = selectionMode;
        this.$deliveryStatus = deliveryStatus;
        this.$details = details;
        this.$message = message;
        this.$busy = busy;
        this.$onSelect = onSelect;
        this.$onOpen = onOpen;
        this.$onDelete = onDelete;
        this.$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        // The low bit is set on the captured $changed before updateChangedFlags adjusts the flags
        // for this restart call.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$changed | 1);
        // The argument order here must match the parameter order of ClipboardListSection.
        ClipboardScreenKt.ClipboardListSection(this.$items, this.$selectedIds, this.$selectionMode, this.$deliveryStatus, this.$details, this.$message, this.$busy, this.$onSelect, this.$onOpen, this.$onDelete, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
