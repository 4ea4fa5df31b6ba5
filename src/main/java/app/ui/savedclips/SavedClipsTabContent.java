/*
 * Supplies three composable bodies for the saved clips tab, chosen by the id fixed at
 * construction: id 0 draws the extended floating action button, and id 1 and every other id each
 * draw a text button. All three follow one pattern: check whether the call can be skipped,
 * remember a click callback bound to the view model inside a keyed replace group, then pass shared
 * lambdas from SavedClipsSingletons as content. The remembered callback lives in the composer's
 * slot table, so it survives recompositions while the view model instance stays the same.
 */
package app.ui.savedclips;

import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.FloatingActionButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.trust.CaseFunction0;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;

public final class SavedClipsTabContent implements Function2 {
    /**
     * 0 selects the floating button and 1 the first text button; any other value, such as 2 or -1,
     * falls to the default branch.
     */
    public final int id;
    public final SavedClipsViewModel viewModel;

    public SavedClipsTabContent(SavedClipsViewModel savedClipsViewModel, int id) {
        this.id = id;
        this.viewModel = savedClipsViewModel;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.id) {
            case 0: {
                Composer composer = (Composer) p1;
                int changed = ((Number) p2).intValue();
                // Skipped only when the low bits of changed equal 2 and the composer is skipping,
                // which leaves the earlier button untouched.
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1347198642, changed, -1,
                                "com.pritabex.app.ui.savedclips.SavedClipsTab.<anonymous> (SavedClipsTab.kt:347)");
                    }
                    Function2 text = SavedClipsSingletons.lambda1;
                    Function2 icon = SavedClipsSingletons.lambda2;
                    // The replace group brackets the remember so that its slot sits at a fixed
                    // position under this key.
                    composer.startReplaceGroup(306772567);
                    SavedClipsViewModel savedClipsViewModel = this.viewModel;
                    boolean changedInstance = composer.changedInstance(savedClipsViewModel);
                    Object rememberedValue = composer.rememberedValue();
                    // A new callback is built only when the view model instance differs from the
                    // last composition or when the slot is still empty on the first run. Otherwise
                    // the stored CaseFunction0 is reused, so the button gets the same onClick
                    // object each time.
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new CaseFunction0(savedClipsViewModel, 23);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    // The cast needs the remembered value to be a Function0; any other object in
                    // this slot would throw ClassCastException.
                    Function0 function0 = (Function0) rememberedValue;
                    composer.endReplaceGroup();

                    FloatingActionButtonKt.ExtendedFloatingActionButton_ElI5_7k(text, icon, function0, null, false, null, 0L, 0L, null, null, composer, 54, 1016);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Composer composer = (Composer) p1;
                int changed = ((Number) p2).intValue();
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1680229676, changed, -1,
                                "com.pritabex.app.ui.savedclips.SavedClipsTab.<anonymous>.<anonymous> (SavedClipsTab.kt:428)");
                    }
                    composer.startReplaceGroup(-1239432713);
                    SavedClipsViewModel savedClipsViewModel = this.viewModel;
                    boolean changedInstance = composer.changedInstance(savedClipsViewModel);
                    Object rememberedValue = composer.rememberedValue();
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        // The 0 here and the 1 in the default branch give the two text buttons
                        // different references over the same view model.
                        rememberedValue = new ViewModelFunctionReference(savedClipsViewModel, 0);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    // Stored as a KFunction and cast to Function0 for TextButton, so the reference
                    // must implement both types.
                    KFunction function = (KFunction) rememberedValue;
                    composer.endReplaceGroup();

                    ButtonKt.TextButton((Function0) function, null, false, null, null, null, null, null, null,
                            (Function3) SavedClipsSingletons.lambda3, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) p1;
                int changed = ((Number) p2).intValue();
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(829334358, changed, -1,
                                "com.pritabex.app.ui.savedclips.SavedClipsTab.<anonymous>.<anonymous> (SavedClipsTab.kt:431)");
                    }
                    // A group key different from the one in case 1 keeps the remembered references
                    // of the two buttons in separate slots.
                    composer.startReplaceGroup(-1239427722);
                    SavedClipsViewModel savedClipsViewModel = this.viewModel;
                    boolean changedInstance = composer.changedInstance(savedClipsViewModel);
                    Object rememberedValue = composer.rememberedValue();
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new ViewModelFunctionReference(savedClipsViewModel, 1);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    KFunction function = (KFunction) rememberedValue;
                    composer.endReplaceGroup();

                    ButtonKt.TextButton((Function0) function, null, false, null, null, null, null, null, null,
                            (Function3) SavedClipsSingletons.lambda4, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
