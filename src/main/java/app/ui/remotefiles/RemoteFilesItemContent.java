/*
 * Lets Compose restart the file list content on its own by calling fileListContent again with the
 * arguments captured when the restart entry was built.
 */
package app.ui.remotefiles;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Recomposition entry that renders the file list content again with the captured arguments.
public final class RemoteFilesItemContent implements Function2 {
    public final int kind;
    public final FileList $holder;
    public final String $title;
    public final Function0 $onRetry;
    public final Function1 $onItemClick;
    public final Function0 $onBack;
    public final Function1 $onSelectionChange;
    public final Function1 $onOpenFile;
    public final Function1 $onDownload;
    public final int $$changed;

    public RemoteFilesItemContent(FileList fileList, String str, Function0 function0, Function1 function1, Function0 function02, Function1 function12, Function1 function13, Function1 function14, int i, int controllerId) {
        this.kind = controllerId;
        this.$holder = fileList;
        this.$title = str;
        this.$onRetry = function0;
        this.$onItemClick = function1;
        this.$onBack = function02;
        this.$onSelectionChange = function12;
        this.$onOpenFile = function13;
        this.$onDownload = function14;
        // The captured mask is reused unchanged on every restart.
        this.$$changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                // OR-ing 1 sets the lowest bit before updateChangedFlags adjusts the mask, marking
                // the restart as forced. A captured 0 becomes 1, and a captured 2 becomes 3, which
                // no longer passes a check for exactly 2.
                int iUpdateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                // The captured title and callbacks go back in the same positions, so the restarted
                // content sees the same handlers it was built with.
                RemoteFilesUi.fileListContent(this.$holder, this.$title, this.$onRetry, this.$onItemClick, this.$onBack, this.$onSelectionChange, this.$onOpenFile, this.$onDownload, composer, iUpdateChangedFlags);
                return Unit.INSTANCE;
            default:
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                int iUpdateChangedFlags2 = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                RemoteFilesUi.fileListContent(this.$holder, this.$title, this.$onRetry, this.$onItemClick, this.$onBack, this.$onSelectionChange, this.$onOpenFile, this.$onDownload, composer2, iUpdateChangedFlags2);
                return Unit.INSTANCE;
        }
    }
}
