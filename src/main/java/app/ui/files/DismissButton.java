/*
 * Composable lambda for the share-link handoff dismiss button: a TextButton tagged
 * share-link-handoff-dismiss whose click is a remembered DismissAction over the captured
 * LaunchGate and onDismiss.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class DismissButton implements Function2 {
    public final LaunchGate state;
    public final Function0 onDismiss;

    public DismissButton(LaunchGate $state, Function0 $onDismiss) {
        super();
        this.state=$state;
        this.onDismiss=$onDismiss;
    }

    public final Object invoke(Object composerArg, Object changedArg) {
        Composer $composer = (Composer) composerArg;
        int $changed = ((Number) changedArg).intValue();
        if (($changed & 3) != 2 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1303994033, $changed, -1, "com.pritabex.app.ui.files.ShareLinkHandoffDialog.<anonymous> (ShareLinkHandoffDialog.kt:54)");
            }
            Modifier modifier = TestTagKt.testTag(Modifier.Companion, "share-link-handoff-dismiss");
            $composer.startReplaceGroup(-810073598);
            // The state is compared by identity (changedInstance) and onDismiss by equals
            // (changed). Both calls run every time, joined with the non-short-circuit |, because
            // each one consumes a composer slot in a fixed order.
            boolean stateChanged = $composer.changedInstance(this.state);
            boolean onDismissChanged = $composer.changed(this.onDismiss);
            boolean result = stateChanged | onDismissChanged;
            Object rememberedValue = $composer.rememberedValue();
            // A new DismissAction is built when either input changed or nothing is remembered yet;
            // for example, an onDismiss that is not equal to the old one replaces the handler.
            if (result || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new DismissAction(this.state, this.onDismiss, 1);
                $composer.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0) rememberedValue;
            $composer.endReplaceGroup();
            // The label content comes from ShareLinkHandoffComposables.dismissButtonContent; the
            // nulls leave the remaining parameters to TextButton's defaults.
            ButtonKt.TextButton(
                onClick,
                modifier,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                (Function3) ShareLinkHandoffComposables.dismissButtonContent,
                $composer, 805306416, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }
}
