/*
 * Acts as a two-argument composable body whose behaviour is picked by kind: each case takes the
 * Composer and change flags, casts captured and second to the types that case needs, and either
 * skips its group or emits an icon, text, a text button or a scrollable dialog body. The two
 * captured values are fixed at construction and shared by every call, so the creator must pair
 * each kind with objects of the matching types or the casts throw ClassCastException. Several
 * cases keep their click handler in the composer's remembered slot, so it survives recomposition
 * and is rebuilt only when its inputs change.
 */
package app.ui.compose;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import app.clipboard.DismissAction;
import app.injection.ComposableContents;
import app.settings.SettingsLambdas;
import app.trust.SecureStoreFactory;
import app.ui.components.PritaBexComponentsKt;
import app.ui.files.AccountSecurityBody;
import app.ui.files.FilesActionLambda;
import app.ui.files.FilesComposables;
import app.ui.files.FilesScreenKt;
import app.ui.files.FilesTextContent;
import files.FilesViewModel;
import app.ui.files.LinkDialogBodyContent;
import app.ui.files.MultiActionRunner;
import app.ui.files.RefreshSettingsLambda;
import app.ui.files.ShareLinkPickerSelection;

import com.pritabex.app.data.db.CachedDevice;
import com.pritabex.app.data.db.OutboxItem;
import com.pritabex.app.data.model.DeviceLinkResponse;
import com.pritabex.app.data.model.RemoteDeviceInfo;
import com.pritabex.app.data.repository.FileContactSecurityReview;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposeContentLambda implements Function2 {
    /**
     * Selects the branch in invoke: 0 to 11 each have their own case, and every other value,
     * negatives included, runs the default startup-error button.
     */
    public final int kind;
    /**
     * First captured value, typed per kind: an ImageVector for kinds 0 and 8, a Context for kinds
     * 9 and 11, a Function0 for the default, and other types elsewhere.
     */
    public final Object captured;
    /**
     * Second captured value, also typed per kind: for example a CachedDevice for kind 0, a click
     * Function0 for kinds 1 and 7, and a MutableState for kinds 5, 6, 11 and the default.
     */
    public final Object second;

    public ComposeContentLambda(int kind, Object captured, Object second) {
        this.kind = kind;
        this.captured = captured;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) obj;
                // The whole group is skipped when the low two bits of the flags equal 2 and the
                // composer allows skipping; for example, flags 6 give 6 & 3 = 2 and skip, while
                // flags 1 give 1 and the body runs.
                if ((((Number) obj2).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The trace event is opened only while tracing is in progress, and the
                    // matching end further down is guarded by the same check.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1930854676, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.devices.DeviceItem.<anonymous> (DevicesScreen.kt:613)");
                    }
                    long iconColor;
                    ImageVector imageVector = (ImageVector) this.captured;
                    // The current device gets the primary colour and any other device gets the
                    // on-surface variant. Each colour read sits in its own replace group, so
                    // flipping between the branches replaces the group instead of reusing the
                    // other branch's slots.
                    if (((CachedDevice) this.second).isCurrentDevice()) {
                        composer.startReplaceGroup(-1548252486);
                        iconColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getPrimary_0d7_KjU();
                        composer.endReplaceGroup();
                    } else {
                        composer.startReplaceGroup(-1548250493);
                        iconColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getOnSurfaceVariant_0d7_KjU();
                        composer.endReplaceGroup();
                    }
                    // Draws the captured vector with the colour chosen above as its tint, passing
                    // null for the second argument.
                    IconKt.Icon_ww6aTOc(imageVector, null, null, iconColor, composer, 48, 4);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1737923475, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.devices.DeviceItem.<anonymous> (DevicesScreen.kt:623)");
                    }
                    // The button is emitted only when showAction is set; otherwise this slot draws
                    // nothing at all.
                    if (((DeviceItemState) this.captured).showAction) {
                        // second is handed straight to TextButton as the click handler, and the
                        // label comes from a shared composable, so nothing is remembered in this
                        // case.
                        ButtonKt.TextButton((Function0) this.second, null, false, null, null, null, null, null, null, (Function3) DeviceComposables.deviceItemButtonContent, composer2, 805306368, 510);
                    }
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 2:
                Composer composer3 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer3.getSkipping()) {
                    composer3.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(681263124, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.devices.DeviceLinkDialog.<anonymous> (DevicesScreen.kt:640)");
                    }
                    // Builds a QR body from the captured bitmap and link response and wraps it in
                    // a dialog scroll body. rememberComposableLambda keeps one lambda instance
                    // under its key across recompositions, which avoids rebuilding it each pass.
                    PritaBexComponentsKt.DialogScrollBody(false, ComposableLambdaKt.rememberComposableLambda(-1453215905, true, new DeviceLinkQrContent((Bitmap) this.captured, (DeviceLinkResponse) this.second), composer3, 54), composer3, 48, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 3:
                Composer composer4 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer4.getSkipping()) {
                    composer4.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1861882436, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:1871)");
                    }
                    FilesViewModel filesViewModel = (FilesViewModel) this.captured;
                    // The button is enabled only when the flag read from second is false; for
                    // example, a true flag gives enabled = false.
                    boolean z = FilesScreenKt.readFlag((State) this.second) ^ true;
                    composer4.startReplaceGroup(834896341);
                    // The view-model action is rebuilt only when a different view model instance
                    // arrives or the slot is still empty on first composition. Otherwise the
                    // remembered instance is reused, so TextButton sees the same handler each
                    // pass.
                    boolean changedInstance = composer4.changedInstance(filesViewModel);
                    Object rememberedValue = composer4.rememberedValue();
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        Object filesActionLambda = new FilesActionLambda(filesViewModel, 2);
                        composer4.updateRememberedValue(filesActionLambda);
                        rememberedValue = filesActionLambda;
                    }
                    composer4.endReplaceGroup();
                    ButtonKt.TextButton((Function0) rememberedValue, null, z, null, null, null, null, null, null, (Function3) FilesComposables.actionButtonLabel, composer4, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 4:
                Composer composer5 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer5.getSkipping()) {
                    composer5.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-311407516, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:1957)");
                    }
                    // Same pattern as kind 2, but the body is an account security view built from
                    // the review in captured and the state in second.
                    PritaBexComponentsKt.DialogScrollBody(false, ComposableLambdaKt.rememberComposableLambda(1183564281, true, new AccountSecurityBody((FileContactSecurityReview) this.captured, (MutableState) this.second), composer5, 54), composer5, 48, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 5:
                Composer composer6 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer6.getSkipping()) {
                    composer6.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-538972726, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2111)");
                    }
                    composer6.startReplaceGroup(835355914);
                    // Only the selection instance is compared here, not second, so the remembered
                    // handler keeps the MutableState it was first built with until the selection
                    // changes.
                    boolean changedInstance2 = composer6.changedInstance((ShareLinkPickerSelection) this.captured);
                    Object rememberedValue2 = composer6.rememberedValue();
                    if (changedInstance2 || rememberedValue2 == Composer.Companion.getEmpty()) {
                        // The trailing 1 selects the variant of RefreshSettingsLambda that is
                        // bound to this selection and state.
                        Object refreshSettingsLambda = new RefreshSettingsLambda((ShareLinkPickerSelection) this.captured, (MutableState) this.second, 1);
                        composer6.updateRememberedValue(refreshSettingsLambda);
                        rememberedValue2 = refreshSettingsLambda;
                    }
                    composer6.endReplaceGroup();
                    ButtonKt.TextButton((Function0) rememberedValue2, null, false, null, null, null, null, null, null, (Function3) FilesComposables.pickerButtonLabel, composer6, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 6:
                Composer composer7 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer7.getSkipping()) {
                    composer7.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-950683481, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2075)");
                    }
                    // Unlike kinds 2 and 4, this case passes true as DialogScrollBody's first
                    // argument and uses different trailing flags. The body reads both
                    // MutableStates given to LinkDialogBodyContent.
                    PritaBexComponentsKt.DialogScrollBody(true, ComposableLambdaKt.rememberComposableLambda(1591393394, true, new LinkDialogBodyContent((MutableState) this.captured, (MutableState) this.second), composer7, 54), composer7, 54, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 7:
                Composer composer8 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer8.getSkipping()) {
                    composer8.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-948023334, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.files.OutboxDetailDialog.<anonymous> (FilesScreen.kt:2482)");
                    }
                    // The open-source button appears only when the outbox item has a source URI; a
                    // null URI leaves the slot empty.
                    if (((OutboxItem) this.captured).getSourceUri() != null) {
                        // second is used directly as the click handler, so the caller owns what
                        // happens when the source is opened.
                        ButtonKt.TextButton((Function0) this.second, null, false, null, null, null, null, null, null, (Function3) FilesComposables.openSourceButtonLabel, composer8, 805306368, 510);
                    }
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 8:
                Composer composer9 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer9.getSkipping()) {
                    composer9.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(857730451, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.remotefiles.DeviceRow.<anonymous> (RemoteFilesScreen.kt:666)");
                    }
                    long outlineVariant_0d7_KjU;
                    ImageVector imageVector2 = (ImageVector) this.captured;
                    // Devices that can be browsed remotely get the primary colour, and all others
                    // get the outline variant. Each read sits in its own replace group, just as in
                    // kind 0.
                    if (((RemoteDeviceInfo) this.second).getCanBrowseRemotely()) {
                        composer9.startReplaceGroup(949627187);
                        outlineVariant_0d7_KjU = MaterialTheme.INSTANCE.getColorScheme(composer9, MaterialTheme.$stable).getPrimary_0d7_KjU();
                        composer9.endReplaceGroup();
                    } else {
                        composer9.startReplaceGroup(949629178);
                        outlineVariant_0d7_KjU = MaterialTheme.INSTANCE.getColorScheme(composer9, MaterialTheme.$stable).getOutlineVariant_0d7_KjU();
                        composer9.endReplaceGroup();
                    }
                    IconKt.Icon_ww6aTOc(imageVector2, null, null, outlineVariant_0d7_KjU, composer9, 48, 4);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 9:
                Composer composer10 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer10.getSkipping()) {
                    composer10.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-734879041, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.settings.NotificationChannelRow.<anonymous> (SettingsScreen.kt:1810)");
                    }
                    composer10.startReplaceGroup(1268352795);
                    Context context = (Context) this.captured;
                    // A bitwise OR is used instead of a short-circuit OR, so both comparisons
                    // always run and the composer sees the same sequence of calls on every pass.
                    // The runner is rebuilt when either the context instance or the channel string
                    // changes.
                    boolean changed = composer10.changedInstance(context) | composer10.changed((String) this.second);
                    Object rememberedValue3 = composer10.rememberedValue();
                    if (changed || rememberedValue3 == Composer.Companion.getEmpty()) {
                        // The leading 5 selects which MultiActionRunner action runs; the context
                        // and channel string are captured for that action.
                        Object multiActionRunner = new MultiActionRunner(5, context, (String) this.second);
                        composer10.updateRememberedValue(multiActionRunner);
                        rememberedValue3 = multiActionRunner;
                    }
                    composer10.endReplaceGroup();
                    ButtonKt.TextButton((Function0) rememberedValue3, null, false, null, null, null, null, null, null, (Function3) SettingsLambdas.channelSettingsButtonLabel, composer10, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 10:
                Composer composer11 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer11.getSkipping()) {
                    composer11.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1571325560, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1340)");
                    }
                    // Shows one text line built by passing captured, a middle-dot separator and
                    // second to the helper; every other Text parameter is left at its default.
                    TextKt.Text__4IGK_g(androidx.compose.foundation.text.selection.f_2.n((String) this.captured, " · ", (String) this.second), null, 0, 0, null, null, null, 0, null, null, 0, 0, false, 0, 0, null, null, composer11, 0, 0, 131070);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            case 11:
                Composer composer12 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer12.getSkipping()) {
                    composer12.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(326702947, ((Number) obj2).intValue(), -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1369)");
                    }
                    Context context2 = (Context) this.captured;
                    composer12.startReplaceGroup(97756903);
                    // The handler depends only on the context instance, so a new context or an
                    // empty slot on first composition triggers a rebuild.
                    boolean changedInstance3 = composer12.changedInstance(context2);
                    Object rememberedValue4 = composer12.rememberedValue();
                    if (changedInstance3 || rememberedValue4 == Composer.Companion.getEmpty()) {
                        // The trailing 8 selects which SecureStoreFactory action this handler
                        // performs for the captured context.
                        Object secureStoreFactory = new SecureStoreFactory(context2, 8);
                        composer12.updateRememberedValue(secureStoreFactory);
                        rememberedValue4 = secureStoreFactory;
                    }
                    composer12.endReplaceGroup();
                    // The label is a remembered composable that reads the MutableState in second.
                    // Because of this, the label text can change without rebuilding the click
                    // handler.
                    ButtonKt.TextButton((Function0) rememberedValue4, null, false, null, null, null, null, null, null, (Function3) ComposableLambdaKt.rememberComposableLambda(-936709050, true, new FilesTextContent((MutableState) this.second, 1), composer12, 54), composer12, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            // Every kind outside 0 to 11 lands here and draws the startup error screen's button.
            default:
                Composer composer13 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer13.getSkipping()) {
                    composer13.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1389768545, ((Number) obj2).intValue(), -1, "com.pritabex.app.StartupErrorScreen.<anonymous> (MainActivity.kt:571)");
                    }
                    composer13.startReplaceGroup(-1350026596);
                    // The captured Function0 is compared with changed, which tests equality,
                    // rather than changedInstance; second is not compared at all, so the handler
                    // keeps its first MutableState until the function changes.
                    boolean changed2 = composer13.changed((Function0) this.captured);
                    Object rememberedValue5 = composer13.rememberedValue();
                    if (changed2 || rememberedValue5 == Composer.Companion.getEmpty()) {
                        // DismissAction wraps the captured function and state; the trailing 8
                        // selects its variant.
                        Object dismissAction = new DismissAction((Function0) this.captured, (MutableState) this.second, 8);
                        composer13.updateRememberedValue(dismissAction);
                        rememberedValue5 = dismissAction;
                    }
                    composer13.endReplaceGroup();
                    ButtonKt.TextButton((Function0) rememberedValue5, null, false, null, null, null, null, null, null, (Function3) ComposableContents.startupErrorButtonLabel, composer13, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
