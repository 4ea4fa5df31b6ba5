/*
 * Wraps a callback and a cached file as a no-argument function, so UI code can trigger an action
 * on that file without passing the file itself. When invoked, it passes the stored file to the
 * callback and returns Unit.
 */
package app.ui.files;

import com.pritabex.app.data.db.CachedFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CachedFileAction2 implements Function0 {
    public final CachedFile file;
    /**
     * Selects the switch branch in invoke. Kinds 0 to 3 and any other value all hand the same file
     * to the same callback.
     */
    public final int kind;
    public final Function1 onAction;

    public CachedFileAction2(Function1 function1, CachedFile cachedFile, int i) {
        this.kind = i;
        this.onAction = function1;
        this.file = cachedFile;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.onAction.invoke(this.file);
                return Unit.INSTANCE;
            case 1:
                this.onAction.invoke(this.file);
                return Unit.INSTANCE;
            case 2:
                this.onAction.invoke(this.file);
                return Unit.INSTANCE;
            case 3:
                this.onAction.invoke(this.file);
                return Unit.INSTANCE;
            default:
                this.onAction.invoke(this.file);
                return Unit.INSTANCE;
        }
    }
}
