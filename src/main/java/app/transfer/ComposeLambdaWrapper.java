/*
 * Restarts a composable after its scope is invalidated. The Composer calls invoke with the same
 * arguments the first composition captured, and invoke re-enters either the share-target picker or
 * an inbox file item. The constructor that is used sets kind and so fixes which one runs. The
 * shared generic fields have a different meaning for each kind.
 */
package app.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;

import com.pritabex.app.data.db.CachedFile;
import app.ui.files.FilesScreenKt;

import java.util.List;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Recomposition restart lambdas for the share target picker (kind 0) and inbox file items (kind 1). */
public final class ComposeLambdaWrapper implements Function2<Composer, Integer, Unit> {
    /**
     * For kind 0, file is the target list and first is the selected string. For kind 1, file is
     * the CachedFile, callback is the click handler, and first through fourth are the install,
     * delete and forget callbacks.
     */
    private final int kind, flags, changedFlags; private final Object file, first, fourth; private final Function0<Unit> callback; private final Function<Unit> second, third;
    public ComposeLambdaWrapper(List files, int flags, String value, Function1 first, Function1 second, Function0<Unit> callback, Modifier modifier, int changedFlags) { kind = 0; this.file = files; this.flags = flags; this.first = value; this.second = first; this.third = second; this.callback = callback; this.fourth = modifier; this.changedFlags = changedFlags; }
    public ComposeLambdaWrapper(CachedFile file, Function0<Unit> click, Function0<Unit> install, Function0<Unit> delete, Function0<Unit> forgetFailure, Function0<Unit> forgetAll, int flags, int changedFlags) { kind = 1; this.file = file; this.callback = click; this.first = install; this.second = delete; this.third = forgetFailure; this.fourth = forgetAll; this.flags = flags; this.changedFlags = changedFlags; }
    /**
     * Kind 0 ORs 1 into changedFlags. Kind 1 ORs it into flags and passes changedFlags unchanged
     * as a second mask. updateChangedFlags converts the saved mask for the restarted call.
     */
    @Override public Unit invoke(Composer composer, Integer now) { if (kind == 0) ShareReceiverScreens.ShareTargetPicker((List) file, flags, (String) first, (Function1) second, (Function1) third, callback, (Modifier) fourth, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1)); else FilesScreenKt.InboxFileItem((CachedFile) file, callback, (Function0<Unit>) first, (Function0<Unit>) second, (Function0<Unit>) third, (Function0<Unit>) fourth, composer, RecomposeScopeImplKt.updateChangedFlags(flags | 1), changedFlags); return Unit.INSTANCE; }
}
