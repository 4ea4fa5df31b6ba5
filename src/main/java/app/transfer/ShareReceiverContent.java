/*
 * Supplies the composable content of the share receiver. The outer kind applies the app theme by
 * nesting an inner kind-0 instance through rememberComposableLambda. The inner kind reads the
 * activity's UI state and renders ShareReceiverScreen. Both levels skip when Compose reports no
 * changes and the composer allows skipping. The inner level remembers three callbacks bound to the
 * activity, so recomposition reuses them.
 */
package app.transfer;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.analytics.log.AdaptedFunction;
import com.pritabex.app.async.ActivityCallback;
import com.pritabex.app.data.repository.ReceiverCallbackAdapter;
import com.pritabex.app.service.ShareReceiverActivity;
import app.ui.theme.ThemeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.reflect.KFunction;

/** Composable content of ShareReceiverActivity: kind 0 draws the share screen, other kinds wrap it in the app theme. */
public final class ShareReceiverContent implements Function2<Composer, Integer, Unit> {
    /**
     * stateIndex is passed unchanged to ShareReceiverScreen at both levels.
     */
    private final int kind, stateIndex; private final ShareReceiverActivity activity;
    public ShareReceiverContent(ShareReceiverActivity activity, int stateIndex, int kind) { this.kind = kind; this.activity = activity; this.stateIndex = stateIndex; }
    @Override public Unit invoke(Composer composer, Integer changed) {
        // Each callback is remembered in its own replace group. It is rebuilt only when the
        // activity instance changes or its slot is still empty, so recompositions keep the same
        // objects. The three group keys must stay distinct and keep this order, or the remembered
        // slots get mixed up.
        if (kind == 0) { if ((changed & 3) != 2 || !composer.getSkipping()) { if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventStart(208573681, changed, -1, "com.pritabex.app.service.ShareReceiverActivity.onCreate.<anonymous>.<anonymous> (ShareReceiverActivity.kt:111)"); ShareReceiverUiState uiState = activity.getUiState(); composer.startReplaceGroup(-929152751); boolean changedActivity = composer.changedInstance(activity); Object localRegisterLauncher = composer.rememberedValue(); if (changedActivity || localRegisterLauncher == Composer.Companion.getEmpty()) { localRegisterLauncher = ReceiverCallbackAdapter.Companion.create(activity, 1); composer.updateRememberedValue(localRegisterLauncher); } KFunction<?> registerLauncher = (KFunction<?>) localRegisterLauncher; composer.endReplaceGroup(); composer.startReplaceGroup(-929151274); boolean changedOnSlotSelected = composer.changedInstance(activity); Object onSlotSelected = composer.rememberedValue(); if (changedOnSlotSelected || onSlotSelected == Composer.Companion.getEmpty()) { onSlotSelected = new ActivityCallback(activity, 6); composer.updateRememberedValue(onSlotSelected); } Function2 localCopyToClipboard = (Function2) onSlotSelected; composer.endReplaceGroup(); composer.startReplaceGroup(-929148661); boolean changedOnSlotSelected1 = composer.changedInstance(activity); Object onSlotSelected1 = composer.rememberedValue(); if (changedOnSlotSelected1 || onSlotSelected1 == Composer.Companion.getEmpty()) { onSlotSelected1 = new AdaptedFunction(activity, 2); composer.updateRememberedValue(onSlotSelected1); } KFunction<?> copyToClipboard = (KFunction<?>) onSlotSelected1; composer.endReplaceGroup(); ShareReceiverScreens.ShareReceiverScreen(uiState, stateIndex, (Function1) registerLauncher, localCopyToClipboard, (Function0) copyToClipboard, composer, 0); if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventEnd(); } else composer.skipToGroupEnd(); return Unit.INSTANCE; }
        // The key 208573681 given to rememberComposableLambda matches the inner trace key, and 54
        // is the changed mask passed with it. AppTheme receives the inner lambda as its content.
        if ((changed & 3) != 2 || !composer.getSkipping()) { if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventStart(-1208146815, changed, -1, "com.pritabex.app.service.ShareReceiverActivity.onCreate.<anonymous> (ShareReceiverActivity.kt:110)"); ThemeKt.AppTheme(ComposableLambdaKt.rememberComposableLambda(208573681, true, new ShareReceiverContent(activity, stateIndex, 0), composer, 54), composer, 6); if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventEnd(); } else composer.skipToGroupEnd();
        return Unit.INSTANCE;
    }
}
