/*
 * Renders a text button whose click runs a ClearHistoryAction built from the view model, the
 * FileHistoryClearIntent value, an index and two mutable states. The label comes from
 * FilesButtonLabels.lambdaCompose29. The action is kept in the composition and rebuilt only when
 * its keyed inputs change.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class TextButtonContent implements Function2 {
    public final FilesViewModel $viewModel;
    public final FileHistoryClearIntent $fileList;
    public final int $index;
    public final MutableState $pendingState;
    public final MutableState $errorState$delegate;

    public TextButtonContent(FilesViewModel filesViewModel, FileHistoryClearIntent contactsEmptyState, int i, MutableState mutableState, MutableState mutableState2) {
        this.$viewModel = filesViewModel;
        this.$fileList = contactsEmptyState;
        this.$index = i;
        this.$pendingState = mutableState;
        this.$errorState$delegate = mutableState2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // As in the other content classes, no reported change plus a skipping composer means the
        // body is skipped and the earlier output stands.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1993354178, intValue, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2038)");
            }
            FilesViewModel filesViewModel = this.$viewModel;
            FileHistoryClearIntent contactsEmptyState = this.$fileList;
            int i = this.$index;
            MutableState mutableState = this.$pendingState;
            MutableState mutableState2 = this.$errorState$delegate;
            composer.startReplaceGroup(835233064);
            // The non-short-circuit | makes all three comparisons run every time, so each one
            // records its current value; with || a true first result would skip the later ones.
            // The view model is compared by identity, the other two by equality.
            boolean changedInstance = composer.changedInstance(filesViewModel) | composer.changed(contactsEmptyState) | composer.changed(i);
            Object rememberedValue = composer.rememberedValue();
            if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                // Only those three inputs decide whether the action is rebuilt. The two states are
                // captured as they are when the action is built.
                rememberedValue = (Function0) new ClearHistoryAction(filesViewModel, contactsEmptyState, i, mutableState, mutableState2);
                composer.updateRememberedValue(rememberedValue);
            }
            composer.endReplaceGroup();
            ButtonKt.TextButton((Function0) rememberedValue, null, false, null, null, null, null, null, null, (Function3) FilesButtonLabels.lambdaCompose29, composer, 805306368, 510);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
