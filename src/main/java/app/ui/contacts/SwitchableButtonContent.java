/*
 * Renders one of seven composable bodies, picked by lambdaIdentity, that all share one
 * MutableState: text buttons whose click runs a StateUpdateAction on it, containers whose content
 * is built around it, an icon button whose icon is built from it, and a text whose string resource
 * depends on a flag read from it. Every branch follows the same frame: decode the change flags,
 * skip when nothing changed and the composer allows it, otherwise emit the content between
 * optional trace start and end calls.
 */
package app.ui.contacts;

import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.IconButtonKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.clipboard.StateUpdateAction;
import components.ContainerKt;
import app.ui.files.FilesComposables;
import files.FilesStateContent;
import app.injection.ComposableContents;
import app.ui.savedclips.VisibilityToggleIcon;
import app.settings.SettingsScreenKt;
import app.analytics.log.StringResourceHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Both fields are fixed at construction, so one instance always renders the same branch with the
 * same state.
 */
public final class SwitchableButtonContent implements Function2 {
    public final int lambdaIdentity;
    public final MutableState state;

    public SwitchableButtonContent(MutableState state, int lambdaIdentity) {
        this.lambdaIdentity = lambdaIdentity;
        this.state = state;
    }

    @Override
    public Object invoke(Object rawComposer, Object rawChanged) {
        // Identities 0 to 6 have their own branches; 7 or any other value, including a negative
        // one, falls to the default branch.
        switch (lambdaIdentity) {
            case 0: {
                Composer composer = (Composer) rawComposer;
                int changed = ((Number) rawChanged).intValue();
                int condition = changed & 0b11;
                // Skipping needs both the no-change flag value 2 and the composer's consent;
                // otherwise the whole body is emitted again.
                if (condition != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-251304558, changed, -1, "com.pritabex.app.ui.contacts.ContactsScreen.<anonymous> (ContactsScreen.kt:350)");
                    }
                    // The replace group holds the remembered action; startReplaceGroup and
                    // endReplaceGroup must stay paired on every path or the composer's group
                    // structure no longer matches.
                    composer.startReplaceGroup(-301299493);
                    Object rememberedValue = composer.rememberedValue();
                    // With no key compared, the action is created on first composition only and
                    // the same instance comes back afterward, so TextButton receives a stable
                    // onClick.
                    if (rememberedValue == Composer.Companion.getEmpty()) {
                        // The second argument selects which update StateUpdateAction performs;
                        // each branch passes its own value (6 here, then 15, 16, 19 and 27).
                        rememberedValue = new StateUpdateAction(state, 6);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    Function0 onClick = (Function0) rememberedValue;
                    composer.endReplaceGroup();
                    Function3 content = ComposableSingletons.contactsActionLabel;
                    // The label comes from this package's ComposableSingletons; branches 2, 4 and
                    // the default make the same TextButton call and differ only in their action
                    // and label.
                    ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, content, composer, 805306374, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Composer composer = (Composer) rawComposer;
                int changed = ((Number) rawChanged).intValue();
                int condition = changed & 0b11;
                if (condition != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1649583403, changed, -1, "com.pritabex.app.ui.contacts.ContactsScreen.<anonymous> (ContactsScreen.kt:330)");
                    }
                    // rememberComposableLambda keeps one lambda at key 87551978 and replaces its
                    // block on each composition, so ContactsSectionContent sees the current state
                    // without the container losing its slot.
                    ContainerKt.Container(true,
                            ComposableLambdaKt.rememberComposableLambda(87551978, true, new ContactsSectionContent(state), composer, 54),
                            composer, 54, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    // skipToGroupEnd leaves the previously emitted content in place when nothing
                    // changed.
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                Composer composer = (Composer) rawComposer;
                int changed = ((Number) rawChanged).intValue();
                int condition = changed & 0b11;
                if (condition != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(780478719, changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous> (FilesScreen.kt:1854)");
                    }
                    // Same pattern as branch 0 under a different group key, so its remembered
                    // action is kept apart from the others.
                    composer.startReplaceGroup(527503670);
                    Object rememberedValue = composer.rememberedValue();
                    if (rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new StateUpdateAction(state, 15);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    Function0 onClick = (Function0) rememberedValue;
                    composer.endReplaceGroup();
                    // The label comes from FilesComposables; the cast requires that field to
                    // implement Function3, and a mismatch throws ClassCastException here.
                    Function3 content = (Function3) FilesComposables.lambda12;
                    ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, content, composer, 805306374, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 3: {
                Composer composer = (Composer) rawComposer;
                int changed = ((Number) rawChanged).intValue();
                int condition = changed & 0b11;
                if (condition != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1699283129, changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2003)");
                    }
                    // Like branch 1, but with false as the container's first argument and
                    // FilesStateContent, created with identity 0, as its content.
                    ContainerKt.Container(false,
                            ComposableLambdaKt.rememberComposableLambda(-1266755698, true, new FilesStateContent(state, 0), composer, 54),
                            composer, 48, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 4: {
                Composer composer = (Composer) rawComposer;
                int changed = ((Number) rawChanged).intValue();
                int condition = changed & 0b11;
                if (condition != 2 || !composer.getSkipping()) {
                    // Repeats branch 2 with update value 16 and its label taken from
                    // FilesComposables.lambda30.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(217279104, changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2049)");
                    }
                    composer.startReplaceGroup(835248492);
                    Object rememberedValue = composer.rememberedValue();
                    if (rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new StateUpdateAction(state, 16);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    Function0 onClick = (Function0) rememberedValue;
                    composer.endReplaceGroup();
                    Function3 content = (Function3) FilesComposables.lambda30;
                    ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, content, composer, 805306374, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 5: {
                Composer composer = (Composer) rawComposer;
                int changed = ((Number) rawChanged).intValue();
                int condition = changed & 0b11;
                if (condition != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1164545357, changed, -1, "com.pritabex.app.ui.savedclips.ClipEditorDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SavedClipsTab.kt:617)");
                    }
                    composer.startReplaceGroup(-1075850639);
                    Object rememberedValue = composer.rememberedValue();
                    Object empty = Composer.Companion.getEmpty();
                    // The field is copied into a local so the remembered action and the icon
                    // lambda capture the same holder.
                    MutableState state = this.state;
                    if (rememberedValue == empty) {
                        rememberedValue = new StateUpdateAction(state, 19);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    Function0 onClick = (Function0) rememberedValue;
                    composer.endReplaceGroup();
                    // The icon is a remembered composable around VisibilityToggleIcon, so it is
                    // rebuilt from state on recomposition while the IconButton keeps the same
                    // slot.
                    Function2 content = ComposableLambdaKt.rememberComposableLambda(997417898, true, new VisibilityToggleIcon(state), composer, 54);
                    // IconButton takes the remembered action and the icon; unlike the text
                    // buttons, its content slot is a Function2.
                    IconButtonKt.IconButton(onClick, null, false, null, null, content, composer, 196614, 30);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            case 6: {
                Composer composer = (Composer) rawComposer;
                int changed = ((Number) rawChanged).intValue();
                int condition = changed & 0b11;
                if (condition != 2 || !composer.getSkipping()) {
                    int resourceId;
                    boolean pressed;
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(59529125, changed, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1365)");
                    }
                    // readBoolean turns the shared state into the flag that picks the label.
                    pressed = SettingsScreenKt.readBoolean(state);
                    int groupKey;
                    // Each outcome carries its own group key for the stringResource call, so
                    // switching between them replaces that group rather than reusing it; e.g. true
                    // selects settings_allowed under 97747396, and false selects
                    // settings_not_allowed under 97748904.
                    if (pressed) {
                        groupKey = 97747396;
                        resourceId = com.pritabex.app.R.string.settings_allowed;
                    } else {
                        groupKey = 97748904;
                        resourceId = com.pritabex.app.R.string.settings_not_allowed;
                    }
                    TextKt.Text__4IGK_g(StringResourceHelper.stringResource(composer, groupKey, resourceId, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
            // Reached for identity 7 and any unlisted value; renders a text button whose action is
            // a StateUpdateAction with value 27.
            default: {
                Composer composer = (Composer) rawComposer;
                int changed = ((Number) rawChanged).intValue();
                int condition = changed & 0b11;
                if (condition != 2 || !composer.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(960110239, changed, -1, "com.pritabex.app.StartupErrorScreen.<anonymous> (MainActivity.kt:577)");
                    }
                    // A group key of its own keeps this remembered action separate from those of
                    // branches 0, 2, 4 and 5.
                    composer.startReplaceGroup(-1350019282);
                    Object rememberedValue = composer.rememberedValue();
                    if (rememberedValue == Composer.Companion.getEmpty()) {
                        rememberedValue = new StateUpdateAction(state, 27);
                        composer.updateRememberedValue(rememberedValue);
                    }
                    Function0 onClick = (Function0) rememberedValue;
                    composer.endReplaceGroup();
                    // The label is ComposableContents.lambda10, not this package's
                    // ComposableSingletons.lambda10; the cast to Function3 fails with
                    // ClassCastException if that field is not one.
                    Function3 content = (Function3) ComposableContents.lambda10;
                    ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, content, composer, 805306374, 510);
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
