/*
 * Zero-argument click handler that binds a CachedFile to a one-argument callback; invoke passes
 * that file to the callback and returns Unit, discarding the callback's result.
 */
package app.ui.files;

import com.pritabex.app.data.db.CachedFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CachedFileAction implements Function0 {
    public final int kind;
    public final Function1 callback;
    public final CachedFile file;

    public CachedFileAction(Function1 $callback, CachedFile $file, int $kind) {
        super();
        this.kind=$kind;
        this.callback=$callback;
        this.file=$file;
    }

    public final Object invoke() {
        
        this.callback.invoke(this.file);
        
        return Unit.INSTANCE;
    }
}
