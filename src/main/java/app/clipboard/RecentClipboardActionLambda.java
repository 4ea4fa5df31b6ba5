/*
 * Draws one of two text buttons for a recent clipboard event, chosen by kind. Kind 0 uses the
 * ComposableSingletons.lambda9 label and a RecentEventAction built with kind 1; any other kind
 * uses lambda10 and a RecentEventAction built with kind 2. Each branch remembers its click action
 * in the composition, so TextButton gets the same Function0 until the view model, the event or the
 * selected account changes. Those three are captured at construction and never change afterwards.
 */
package app.clipboard;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.auth.Account;
import com.pritabex.app.data.model.ClipboardRecentEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class RecentClipboardActionLambda implements Function2 {
    // Selects which of the two action buttons this instance draws.
    public final int kind;
    public final Account selection;
    public final ClipboardRecentEvent event;
    public final ClipboardViewModel actions;

    public RecentClipboardActionLambda(ClipboardViewModel actions, ClipboardRecentEvent event, Account selection, int kind) {
        this.kind = kind;
        this.actions = actions;
        this.event = event;
        this.selection = selection;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer) composerObject;
                int changed = ((Number) changedObject).intValue();
                // Skips the whole button when the low two bits of the flags equal 2 and the
                // composer may skip; the remembered action stays in place.
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-674819197, changed, -1, "com.pritabex.app.ui.clipboard.RecentClipboardTab.<anonymous>.<anonymous>.<anonymous> (ClipboardScreen.kt:2030)");
                    }
                    // The replace group with a fixed key keeps the remembered slot at the same
                    // position on every pass.
                    composer.startReplaceGroup(-1565125167);
                    // The non-short-circuit OR makes all three checks run, so each one records its
                    // current value; the view model and event are compared by reference, the
                    // account with equals.
                    boolean changedInstance = composer.changedInstance(this.actions) | composer.changedInstance(this.event) | composer.changed(this.selection);
                    Composer.Companion companion = Composer.Companion;
                    ClipboardViewModel actions = this.actions;
                    ClipboardRecentEvent event = this.event;
                    Account account = this.selection;
                    Object next = composer.rememberedValue();
                    // A new action is built when any input changed, or when the slot is still
                    // empty on first composition; otherwise the stored instance is reused.
                    if (!changedInstance && next != companion.getEmpty()) {
                    } else {
                        next = new RecentEventAction(actions, event, account, 1);
                        composer.updateRememberedValue(next);
                    }
                    composer.endReplaceGroup();
                    ButtonKt.TextButton((Function0) next, null, false, null, null, null, null, null, null, ComposableSingletons.lambda9, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) composerObject;
                int changed = ((Number) changedObject).intValue();
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1338543297, changed, -1, "com.pritabex.app.ui.clipboard.RecentClipboardTab.<anonymous>.<anonymous>.<anonymous> (ClipboardScreen.kt:2033)");
                    }
                    // Its own group key keeps this branch's remembered action apart from the kind
                    // 0 branch.
                    composer.startReplaceGroup(-1565119152);
                    boolean changedInstance = composer.changedInstance(this.actions) | composer.changedInstance(this.event) | composer.changed(this.selection);
                    Composer.Companion companion = Composer.Companion;
                    ClipboardViewModel viewModel = this.actions;
                    ClipboardRecentEvent event = this.event;
                    Account selection = this.selection;
                    Object next = composer.rememberedValue();
                    if (!changedInstance && next != companion.getEmpty()) {
                    } else {
                        // Follows the same rebuild rule as the kind 0 branch, but creates the
                        // action with kind 2.
                        next = new RecentEventAction(viewModel, event, selection, 2);
                        composer.updateRememberedValue(next);
                    }
                    composer.endReplaceGroup();
                    ButtonKt.TextButton((Function0) next, null, false, null, null, null, null, null, null, ComposableSingletons.lambda10, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
