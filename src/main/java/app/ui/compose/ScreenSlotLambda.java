/*
 * Supplies five composable bodies selected by kind, each called with a Composer and a
 * changed-flags int: a device action button, a file review button, a contact-item action button
 * with two branches, a settings switch, and an error or character-count text. Construction stores
 * first, second and state once; each body casts them to its own types, so the kind passed in must
 * match the objects supplied. The button bodies share one pattern: open a replace group, remember
 * a click action keyed on the objects it captures, close the group, then pass that action to
 * TextButton with an enabled flag computed from state.
 */
package app.ui.compose;

import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.SwitchKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.clipboard.ActionLabelContent;
import app.settings.SettingsScreenKt;
import app.settings.SettingsUiState;
import app.settings.SettingsViewModel;
import app.transfer.DeferredAction;
import app.ui.files.FilesActionLambda;
import app.ui.files.FilesComposables;
import app.ui.files.FilesScreenKt;
import app.ui.files.FilesViewModel;
import app.ui.files.RepairDialogContent;
import app.ui.files.ReviewActionCallback;
import app.ui.files.ReviewActionCallback2;

import com.pritabex.app.data.repository.ContactDeviceGrantHolder;
import com.pritabex.app.data.repository.ContactItemState;
import com.pritabex.app.data.repository.FileEntry;
import com.pritabex.app.data.repository.ReceiverCallbackAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.reflect.KFunction;

public final class ScreenSlotLambda implements Function2 {
    // Selects which composable body invoke() runs.
    public final int kind;
    /**
     * Per kind this is a poll result (0), a files view model (1), a contact item (2), a settings
     * view model (3) or an optional override string (any other kind).
     */
    public final Object first;
    /**
     * Per kind this is a grant holder (0), a file entry (1), a files view model (2), a
     * MutableState read for the switch's enabled value (3), or the current name text whose length
     * is counted (any other kind).
     */
    public final Object second;
    /**
     * Read on every invocation, so a change to its value recomposes the enabled flag, the switch
     * state or the text that depends on it.
     */
    public final State state;

    /**
     * Always builds kind 3; the argument order differs from the general constructor, and the
     * MutableState is stored as second.
     */
    public ScreenSlotLambda(SettingsViewModel primary, State state, MutableState mutableState) {
        kind = 3;
        first = primary;
        this.state = state;
        second = mutableState;
    }

    /**
     * Any kind above 3 falls through to the text body.
     */
    public ScreenSlotLambda(Object first, Object second, State state, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.state = state;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0: {
                Composer composer = (Composer) obj;
                int intValue = ((Number) obj2).intValue();
                // The same skip rule as the other bodies: low bits equal to 2 plus a skipping
                // composer keeps the previous output.
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1540979734, intValue, -1, "com.pritabex.app.ui.devices.DevicesScreen.<anonymous>.<anonymous> (DevicesScreen.kt:318)");
                }
                composer.startReplaceGroup(-303433950);
                // The action is rebuilt when the poll result is a different instance or the grant
                // holder is no longer equal to the last one; changedInstance compares by identity
                // and changed by equals, and the non-short-circuit | makes both calls run, so each
                // key is recorded on every pass.
                boolean changedInstance = composer.changedInstance((ClipboardPollResult) first) | composer.changed((ContactDeviceGrantHolder) second);
                Object rememberedValue = composer.rememberedValue();
                if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                    rememberedValue = new DeferredAction(14, (ClipboardPollResult) first, (ContactDeviceGrantHolder) second);
                    composer.updateRememberedValue(rememberedValue);
                }
                Function0 function0 = (Function0) rememberedValue;
                composer.endReplaceGroup();
                // The button is enabled only while the state's value is null, so any non-null
                // value disables it; the label lambda is remembered under a fixed key together
                // with the grant holder.
                ButtonKt.TextButton(function0, null, (state.getValue()) == null, null, null, null, null, null, null, ComposableLambdaKt.rememberComposableLambda(1840293011, true, new ActionLabelContent((ContactDeviceGrantHolder) second, 3), composer, 54), composer, 805306368, 506);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Composer composer2 = (Composer) obj;
                int intValue2 = ((Number) obj2).intValue();
                if ((intValue2 & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1197890118, intValue2, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:1866)");
                }
                // Enabled when the flag read from state is false and the view model reports that
                // it owns this entry's id; for example a false flag with an owned id enables it,
                // and a true flag disables it whatever the ownership.
                boolean z = !FilesScreenKt.readFlag(state) && ((FilesViewModel) first).isOwner(((FileEntry) second).id);
                composer2.startReplaceGroup(834885371);
                // Keyed on the view model's identity and the entry's equality, so an equal entry
                // keeps the cached callback.
                boolean changedInstance2 = composer2.changedInstance((FilesViewModel) first) | composer2.changed((FileEntry) second);
                Object rememberedValue2 = composer2.rememberedValue();
                if (changedInstance2 || rememberedValue2 == Composer.Companion.getEmpty()) {
                    rememberedValue2 = new ReviewActionCallback((Object) ((FilesViewModel) first), (Object) ((FileEntry) second), 0);
                    composer2.updateRememberedValue(rememberedValue2);
                }
                Function0 function02 = (Function0) rememberedValue2;
                composer2.endReplaceGroup();
                ButtonKt.TextButton(function02, null, z, null, null, null, null, null, null, ComposableLambdaKt.rememberComposableLambda(-1738683081, true, new RepairDialogContent((Object) ((FileEntry) second), 0), composer2, 54), composer2, 805306368, 506);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                Composer composer3 = (Composer) obj;
                int intValue3 = ((Number) obj2).intValue();
                if ((intValue3 & 3) == 2 && composer3.getSkipping()) {
                    composer3.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-516457277, intValue3, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:1944)");
                }
                ContactItemState contactItemState = (ContactItemState) first;
                // The message check picks both the click action and the label; each branch opens
                // its own replace group under a different key, so switching branches replaces the
                // slots instead of reusing the other branch's remembered action.
                if (contactItemState.message != null) {
                    composer3.startReplaceGroup(117309093);
                    // Both branches compute enabled the same way: active only while the flag in
                    // state is false.
                    boolean z2 = !FilesScreenKt.readFlag(state);
                    composer3.startReplaceGroup(835070332);
                    boolean changedInstance3 = composer3.changedInstance((FilesViewModel) second) | composer3.changed((ContactItemState) first);
                    Object rememberedValue3 = composer3.rememberedValue();
                    if (changedInstance3 || rememberedValue3 == Composer.Companion.getEmpty()) {
                        rememberedValue3 = new ReviewActionCallback2((Object) ((FilesViewModel) second), (Object) ((ContactItemState) first), 2);
                        composer3.updateRememberedValue(rememberedValue3);
                    }
                    Function0 function03 = (Function0) rememberedValue3;
                    composer3.endReplaceGroup();
                    ButtonKt.TextButton(function03, null, z2, null, null, null, null, null, null, FilesComposables.lambdaCompose20, composer3, 805306368, 506);
                    composer3.endReplaceGroup();
                } else {
                    composer3.startReplaceGroup(117502316);
                    boolean z3 = !FilesScreenKt.readFlag(state);
                    composer3.startReplaceGroup(835076566);
                    // This branch's action captures only the view model, so it is keyed on that
                    // alone and does not depend on the contact item.
                    boolean changedInstance4 = composer3.changedInstance((FilesViewModel) second);
                    Object rememberedValue4 = composer3.rememberedValue();
                    if (changedInstance4 || rememberedValue4 == Composer.Companion.getEmpty()) {
                        rememberedValue4 = new FilesActionLambda((FilesViewModel) second, 3);
                        composer3.updateRememberedValue(rememberedValue4);
                    }
                    Function0 function04 = (Function0) rememberedValue4;
                    composer3.endReplaceGroup();
                    ButtonKt.TextButton(function04, null, z3, null, null, null, null, null, null, FilesComposables.lambdaCompose21, composer3, 805306368, 506);
                    composer3.endReplaceGroup();
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                return Unit.INSTANCE;
            }
            case 3: {
                Composer composer4 = (Composer) obj;
                int intValue4 = ((Number) obj2).intValue();
                if ((intValue4 & 3) == 2 && composer4.getSkipping()) {
                    composer4.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1229382905, intValue4, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1473)");
                }
                // The switch's checked value comes from the current settings UI state rather than
                // from the switch itself, so a toggle shows only after the state updates.
                boolean z4 = ((SettingsUiState) state.getValue()).devicePresenceNotificationsEnabled;
                SettingsViewModel settingsViewModel = (SettingsViewModel) first;
                composer4.startReplaceGroup(97891211);
                boolean changedInstance5 = composer4.changedInstance(settingsViewModel);
                Object rememberedValue5 = composer4.rememberedValue();
                if (changedInstance5 || rememberedValue5 == Composer.Companion.getEmpty()) {
                    // The adapter object is remembered per view model instance and then passed to
                    // Switch as its one-argument change handler.
                    rememberedValue5 = ReceiverCallbackAdapter.Companion.create(settingsViewModel, 23);
                    composer4.updateRememberedValue(rememberedValue5);
                }
                KFunction function = (KFunction) rememberedValue5;
                composer4.endReplaceGroup();
                // The fifth argument is the switch's enabled flag, read from the MutableState held
                // in second.
                SwitchKt.Switch(z4, (Function1) function, null, null, SettingsScreenKt.readBoolean((MutableState) second), null, null, composer4, 0, 108);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer5 = (Composer) obj;
                int intValue5 = ((Number) obj2).intValue();
                if ((intValue5 & 3) == 2 && composer5.getSkipping()) {
                    composer5.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1455298766, intValue5, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:964)");
                }
                // Text precedence: a non-null deviceNameError wins, then first if it is non-null,
                // otherwise second's length over 50; for example with no error, first null and
                // second "Phone", the text shows "5/50".
                String str = ((SettingsUiState) state.getValue()).deviceNameError;
                if (str == null) {
                    String str2 = (String) first;
                    // On this path second must be non-null, or the length() call throws.
                    str = str2 == null ? ((String) second).length() + "/50" : str2;
                }
                TextKt.Text__4IGK_g(str, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer5, 0, 0, 131070);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
