/*
 * Composes the invite accept TextButton: tagged for tests, enabled only while the query text is
 * not blank, and running a ComposeAction built from the view model, query state and pending state
 * when clicked. The click action lives in a replace group and is rebuilt only when the view model
 * instance changes.
 */
package app.ui.contacts;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.text.StringsKt;

public final class InviteAcceptButtonContent implements Function2 {
    public final ContactInviteViewModel viewModel;
    public final MutableState queryState;
    public final MutableState pendingState;

    public InviteAcceptButtonContent(
            ContactInviteViewModel viewModel,
            MutableState queryState,
            MutableState pendingState
    ) {
        this.viewModel = viewModel;
        this.queryState = queryState;
        this.pendingState = pendingState;
    }

    @Override
    public Object invoke(Object rawComposer, Object rawChanged) {
        Composer composer = (Composer) rawComposer;
        int changed = ((Number) rawChanged).intValue();
        // The low two bits of changed are the caller's change flags; 2 means no input changed, and
        // only then may the body be skipped, and only if the composer allows it.
        int condition = changed & 0b11;
        if (condition != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2112537104, changed, -1, "com.pritabex.app.ui.contacts.ContactsScreen.<anonymous> (ContactsScreen.kt:340)");
            }
            State query = queryState;
            // Reading the query here subscribes this scope to it, so typing recomposes the button;
            // an empty or whitespace-only query gives enabled false.
            boolean enabled = !StringsKt.isBlank((String) query.getValue());

            Modifier modifier = TestTagKt.testTag(Modifier.Companion, "contact-invite-accept");
            composer.startReplaceGroup(-301313613);
            ContactInviteViewModel viewModel = this.viewModel;
            // Only the view model is compared: query and pendingState are holders whose current
            // values are read when the action runs, so they need no rebuild.
            boolean invalid = composer.changedInstance(viewModel);
            Object rememberedValue = composer.rememberedValue();
            if (invalid || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new ComposeAction(
                        viewModel,
                        query,
                        pendingState,
                        0
                );
                composer.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0) rememberedValue;
            composer.endReplaceGroup();
            Function3 content = ContactsLabelsKt.getInviteAcceptLabel();
            ButtonKt.TextButton(onClick, modifier, enabled, null, null, null, null, null, null, content, composer, 805306416, 504);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
