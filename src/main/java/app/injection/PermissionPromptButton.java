/*
 * Composable button content for the notification permission prompt: arity 0 draws the allow button
 * and any other value draws the not-now button. Each branch skips when Compose reports nothing
 * changed. Otherwise it remembers a PermissionPromptAction tied to the activity (kind 2 for allow,
 * kind 3 for not now) inside a replace group and hands it to a TextButton with the matching label.
 * The remembered action is rebuilt only when the activity instance changes or no value is stored
 * yet, so recompositions reuse the same click handler.
 */
package app.injection;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import com.pritabex.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class PermissionPromptButton implements Function2 {
    public PermissionPromptButton(MainActivity activity, MutableState promptState, int arity) {
        this.arity = arity;
        this.activity = activity;
        this.promptState = promptState;
    }
    public final int arity;
    public final MainActivity activity;
    public final MutableState promptState;
    @Override
    public final Object invoke(Object obj, Object obj1) {
        switch (this.arity) {
            case 0:
                {
                    Composer composer = (Composer) obj;
                    int changed = ((Number) obj1).intValue();
                    // Skipping needs the low two bits to equal 2 and the composer to allow
                    // skipping; for example changed 6 gives 6 & 3 = 2 and may skip, while changed
                    // 1 gives 1 and always draws.
                    if ((changed & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        // Tracing runs only while a trace is active; the end call at the bottom of
                        // the branch sits under the same check so that start and end stay paired.
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(142604394, changed, -1,
                                    "com.pritabex.app.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:406)");
                        }
                        // The replace group brackets the remember logic so rememberedValue and
                        // updateRememberedValue address this slot; the start and endReplaceGroup
                        // calls must stay paired.
                        composer.startReplaceGroup(577582387);
                        MainActivity activity = this.activity;
                        boolean changedInstance = composer.changedInstance(activity);
                        Object onClick = composer.rememberedValue();
                        // getEmpty() marks a slot that has never been written, so the first
                        // composition always creates the action.
                        if (changedInstance || onClick == Composer.Companion.getEmpty()) {
                            // Only the activity is compared, so the promptState captured here
                            // stays in the remembered action even if a different promptState is
                            // passed later.
                            onClick = new PermissionPromptAction(activity, this.promptState, 2);
                            composer.updateRememberedValue(onClick);
                        }
                        Function0 function = (Function0) onClick;
                        composer.endReplaceGroup();
                        // Only the click handler and the label content are supplied; the other
                        // TextButton parameters are passed as null or false.
                        ButtonKt.TextButton(function, null, false, null, null, null, null, null, null,
                                (Function3) MainContentsKt.getPermissionAllowLabel(), composer, 805306368, 510);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    return Unit.INSTANCE;
                }
            // Mirrors the allow branch with its own trace and group keys, kind 3 and the not-now
            // label.
            default:
                {
                    Composer composer = (Composer) obj;
                    int changed = ((Number) obj1).intValue();
                    if ((changed & 3) == 2 && composer.getSkipping()) {
                        composer.skipToGroupEnd();
                    } else {
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventStart(-32517908, changed, -1,
                                    "com.pritabex.app.MainActivity.onCreate.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:415)");
                        }
                        composer.startReplaceGroup(577597587);
                        MainActivity activity = this.activity;
                        boolean changedInstance = composer.changedInstance(activity);
                        Object onClick = composer.rememberedValue();
                        if (changedInstance || onClick == Composer.Companion.getEmpty()) {
                            // Kind 3 reaches PermissionPromptAction's default case, which records
                            // completion and hides the prompt without requesting the permission.
                            onClick = new PermissionPromptAction(activity, this.promptState, 3);
                            composer.updateRememberedValue(onClick);
                        }
                        Function0 function = (Function0) onClick;
                        composer.endReplaceGroup();
                        ButtonKt.TextButton(function, null, false, null, null, null, null, null, null,
                                (Function3) MainContentsKt.getPermissionNotNowLabel(), composer, 805306368, 510);
                        if (ComposerKt.isTraceInProgress()) {
                            ComposerKt.traceEventEnd();
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
