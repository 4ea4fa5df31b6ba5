/*
 * Captures every argument of one FilesScreenKt.OutboxList call so Compose can run that call again
 * when its scope recomposes. The constructor stores the list, the callbacks, the share flag, the
 * title and the content slot. invoke re-enters OutboxList with the Composer it receives and the
 * stored arguments in their original order.
 */
package app.ui.files;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class FileListContent implements Function2 {
    /**
     * Change flags from the first call. invoke sets their lowest bit and normalizes them with
     * updateChangedFlags before re-entering.
     */
    public final int $$changed;
    public final Function2 $content;
    public final List $items;
    public final Function0 $onBack;
    public final Function0 $onRefresh;
    public final Function1 $onShare;
    public final boolean $showShareAction;
    public final String $title;
    public final Function1 onQueryChange;
    public final Function1 onDismiss;
    public final Function1 onSelect;

    /**
     * The four Function1 arguments map to onSelect, $onShare, onDismiss and onQueryChange in that
     * order. invoke forwards them in the same order, so changing either side alone wires callbacks
     * to the wrong slots.
     */
    public FileListContent(List list, Function1 function1, Function1 function12, Function1 function13, Function1 function14, boolean z, String str, Function0 function0, Function0 function02, Function2 function2, int $$changed) {
        this.$items = list;
        this.onSelect = function1;
        this.$onShare = function12;
        this.onDismiss = function13;
        this.onQueryChange = function14;
        this.$showShareAction = z;
        this.$title = str;
        this.$onBack = function0;
        this.$onRefresh = function02;
        this.$content = function2;
        this.$$changed = $$changed;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        Composer composer = (Composer) composerObj;
        ((Integer) changedObj).intValue();
        FilesScreenKt.OutboxList(this.$items, this.onSelect, this.$onShare, this.onDismiss, this.onQueryChange, this.$showShareAction, this.$title, this.$onBack, this.$onRefresh, this.$content, composer, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
        return Unit.INSTANCE;
    }
}
