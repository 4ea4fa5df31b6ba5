/*
 * Composable lambda in the files screen that works out two flags from the captured states and
 * passes them, together with a remembered ContactSyncLambda, to
 * ContactClipboardSubmitContinuation.showSubmit. Reading the states here subscribes this scope to
 * them, so a change to any of them recomposes it.
 */
package app.ui.files;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;

import app.trust.ContactSyncLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class FilesScreenContent implements Function2 {
    public final FilesViewModel viewModel;
    public final Context context;
    public final State hasActiveFilter;
    public final MutableState showDialog;
    public final MutableState searchQuery;
    public final MutableState selectedFile;
    public final MutableState selectedItem;
    public final MutableState pendingState;

    public FilesScreenContent(FilesViewModel $viewModel, Context $context, 
            State $hasActiveFilter, 
            MutableState $showDialog, MutableState $searchQuery, 
            MutableState $selectedFile, MutableState $selectedItem, 
            MutableState $pendingState) {
        super();
        this.viewModel=$viewModel;
        this.context=$context;
        this.hasActiveFilter=$hasActiveFilter;
        this.showDialog=$showDialog;
        this.searchQuery=$searchQuery;
        this.selectedFile=$selectedFile;
        this.selectedItem=$selectedItem;
        this.pendingState=$pendingState;
    }

    public final Object invoke(Object composerArg, Object changedArg) {
        Composer $composer = (Composer) composerArg;
        int $changed = ((Number) changedArg).intValue();
        if (($changed & 3) != 2 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-210513630, $changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous> (FilesScreen.kt:1461)");
            }
            
            // True if hasActiveFilter or showDialog holds true, or if any of searchQuery,
            // selectedFile or selectedItem is non-null. For example, both flags false with
            // searchQuery set still gives true. Both Boolean states must hold non-null Booleans,
            // or the unboxing throws.
            boolean isAnyFilterActive = ((Boolean) this.hasActiveFilter.getValue()).booleanValue()
                    || ((Boolean) this.showDialog.getValue()).booleanValue()
                    || this.searchQuery.getValue() != null
                    || this.selectedFile.getValue() != null
                    || this.selectedItem.getValue() != null;
                    
            // This second flag reflects hasActiveFilter alone, unlike the combined flag above.
            boolean isFilterSheetOpen = ((Boolean) this.hasActiveFilter.getValue()).booleanValue();

            int keyIndex = 526673266;
            $composer.startReplaceGroup(keyIndex);
            boolean leftVal = $composer.changedInstance(this.viewModel);
            boolean rightVal = $composer.changedInstance(this.context);
            // The handler is keyed on the view model and the context by identity. The pendingState
            // and showDialog references are captured but are not keys, so a new holder object on
            // its own does not rebuild the handler.
            boolean invalid = leftVal | rightVal;
            Object cachedValue = $composer.rememberedValue();
            
            if (invalid || cachedValue == Composer.Companion.getEmpty()) {
                // Stored with updateRememberedValue, so later compositions read the same instance
                // until a key changes.
                ContactSyncLambda onAction = new ContactSyncLambda(
                        12, 
                        this.viewModel, 
                        this.context, 
                        this.pendingState,
                        this.showDialog);
                $composer.updateRememberedValue(onAction);
                cachedValue = onAction;
            }
            
            Function0 onAction = (Function0) cachedValue;
            $composer.endReplaceGroup();
            
            // The final 0 passes no change information, so showSubmit compares its inputs itself.
            ContactClipboardSubmitContinuation.showSubmit(
                    isAnyFilterActive,
                    onAction,
                    isFilterSheetOpen,
                    $composer,
                    0);
            
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
