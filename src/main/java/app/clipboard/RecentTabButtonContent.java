/*
 * Two composable button bodies for a ClipboardViewModel, chosen by $id$. They differ only in the
 * trace key, the group key, the AdaptedFunction id (6 or 7) and the label content singleton. Each
 * branch composes unless the changed flags allow skipping. It remembers an AdaptedFunction bound
 * to the view model as the click handler, rebuilding it only when the view model instance changes,
 * and draws a TextButton with that handler.
 */
package app.clipboard;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.analytics.log.AdaptedFunction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;

public final class RecentTabButtonContent implements Function2 {
    public final int $id$;
    /**
     * View model whose instance keys the remembered click handler.
     */
    public final ClipboardViewModel viewModel;

    public RecentTabButtonContent(ClipboardViewModel clipboardViewModel, int id) {
        this.$id$ = id;
        this.viewModel = clipboardViewModel;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        switch (this.$id$) {
            case 0: {
                Composer composer = (Composer) p1;
                int changed = ((Number) p2).intValue();
                // When (changed & 3) is 2 and the composer is skipping, nothing is composed and
                // the group is skipped to its end.
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    // Trace events are emitted only while a trace is in progress, and each start
                    // is paired with the end call below.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(401433707, changed, -1, "com.pritabex.app.ui.clipboard.RecentClipboardTab.<anonymous> (ClipboardScreen.kt:1749)");
                    }
                    composer.startReplaceGroup(-1097671086);
                    ClipboardViewModel clipboardViewModel = this.viewModel;
                    // The handler is rebuilt only when the view model instance differs or nothing
                    // has been remembered yet, so repeated compositions reuse one object.
                    boolean changedInstance = composer.changedInstance(clipboardViewModel);
                    Object rememberedValue = composer.rememberedValue();
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new AdaptedFunction(clipboardViewModel, 6);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    composer.endReplaceGroup();
                    // The remembered value is cast to Function0 to serve as the button's onClick,
                    // with lambdaA as its content.
                    ButtonKt.TextButton((Function0) ((KFunction) rememberedValue), null, false, null, null, null, null, null, null, (Function3) ComposableSingletons.lambdaA, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    // Leaves the previously composed content in place.
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) p1;
                int changed = ((Number) p2).intValue();
                // Same skip rule as branch 0.
                if ((changed & 3) != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-288397783, changed, -1, "com.pritabex.app.ui.clipboard.RecentClipboardTab.<anonymous> (ClipboardScreen.kt:1752)");
                    }
                    composer.startReplaceGroup(-1097665198);
                    ClipboardViewModel clipboardViewModel = this.viewModel;
                    boolean changedInstance = composer.changedInstance(clipboardViewModel);
                    Object rememberedValue = composer.rememberedValue();
                    // The remembered handler wraps AdaptedFunction id 7 instead of 6.
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new AdaptedFunction(clipboardViewModel, 7);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    composer.endReplaceGroup();
                    // Uses lambdaB as the label content.
                    ButtonKt.TextButton((Function0) ((KFunction) rememberedValue), null, false, null, null, null, null, null, null, (Function3) ComposableSingletons.lambdaB, composer, 805306368, 510);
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
