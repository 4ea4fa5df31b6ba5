/*
 * Re-runs one of three composables when its restart scope recomposes, using the arguments captured
 * at the first call. Each constructor fixes kind and stores its arguments in shared fields whose
 * real types depend on kind: kind 0 feeds RecentClipboardTab, kind 1 deviceListContent and kind 2
 * breadcrumbBar. The invoke branch for a kind casts the fields back to the types its constructor
 * took.
 */
package app.clipboard;

import androidx.compose.foundation.lazy.LazyListState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import app.ui.remotefiles.RemoteFilesUi;

import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class DeferredComposeLambda implements Function2 {
    // Selects which composable is re-invoked on recomposition.
    public final int kind;
    public final Function callback;
    /**
     * The changed flags from the original call; invoke reuses them with the lowest bit set.
     */
    public final int changedFlags;
    public final boolean enabled;
    /**
     * Holds a LazyListState for kind 0, a Function1 for kind 1 and a List for kind 2.
     */
    public final Object items;
    /**
     * Holds the view model for kind 0, a List for kind 1 and a String for kind 2.
     */
    public final Object subject;

    public DeferredComposeLambda(ClipboardViewModel subject, boolean enabled, LazyListState items, Function1 callback, int changedFlags) {
        this.kind = 0;
        this.subject = subject;
        this.enabled = enabled;
        this.items = items;
        this.callback = callback;
        this.changedFlags = changedFlags;
    }

    /**
     * Argument order differs between constructors, and this one sets kind 2 even though it is
     * declared second.
     */
    public DeferredComposeLambda(String subject, List items, Function0 callback, boolean enabled, int changedFlags) {
        this.kind = 2;
        this.subject = subject;
        this.items = items;
        this.callback = callback;
        this.enabled = enabled;
        this.changedFlags = changedFlags;
    }

    public DeferredComposeLambda(List subject, boolean enabled, Function1 callback, Function1 items, int changedFlags) {
        this.kind = 1;
        this.subject = subject;
        this.enabled = enabled;
        this.callback = callback;
        this.items = items;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composer, Object changedObject) {
        switch (this.kind) {
            case 0: {
                ClipboardViewModel subject = (ClipboardViewModel) this.subject;
                boolean enabled = this.enabled;
                LazyListState scrollState = (LazyListState) this.items;
                Function1 callback = (Function1) this.callback;
                // Setting bit 0 before updateChangedFlags, so flags 6 become 7, marks the call as
                // forced, and the composable does not skip this pass.
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                ClipboardScreenKt.RecentClipboardTab(subject, enabled, scrollState, callback, (Composer) composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                List subject = (List) this.subject;
                boolean enabled = this.enabled;
                Function1 callback = (Function1) this.callback;
                Function1 items = (Function1) this.items;
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                RemoteFilesUi.deviceListContent(subject, enabled, callback, items, (Composer) composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
            // Any kind outside 0 and 1 reaches this branch and casts the fields as kind 2 stores
            // them.
            default: {
                String subject = (String) this.subject;
                List items = (List) this.items;
                Function0 callback = (Function0) this.callback;
                boolean enabled = this.enabled;
                int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                RemoteFilesUi.breadcrumbBar(subject, items, callback, enabled, (Composer) composer, updateChangedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
