/*
 * Renders the text buttons of several dialogs as composable lambdas. The kind picks the button,
 * and onClick is wired to it. Every case follows one pattern: skip when the changed flags mark it
 * unchanged and the composer is skipping; otherwise open a trace section if tracing is on, call
 * TextButton with a shared label lambda, and close the trace. Only kind 0 sets custom colors; all
 * other kinds use the default button colors.
 */
package app.clipboard;

import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.ui.compose.DeviceComposables;
import app.ui.contacts.ComposableSingletons;
import app.ui.files.FilesComposables;
import app.ui.savedclips.SavedClipsSingletons;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DialogButtonContent implements Function2 {
    /**
     * The kind picks the button, going by trace keys and labels. 0 is the clipboard detail button
     * with the error label, 1 the contact detail button, 2 and 3 the device link confirm and
     * dismiss buttons, 4 the outbox detail button, 5 the clip editor button and 6 the saved clip
     * confirm button. Any other value gives the saved clip dismiss button.
     */
    public final int kind;
    public final Function0 onClick;

    public DialogButtonContent(int kind, Function0 onClick) {
        this.kind = kind;
        this.onClick = onClick;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer) composerArg;
                int intValue = ((Number) changedArg).intValue();
                // A value of 2 in the low two changed bits means no input changed. The group is
                // skipped only if the composer also reports skipping, so a forced recomposition
                // still redraws.
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The start and end trace calls each check isTraceInProgress. No trace section
                    // is opened or closed when tracing is off.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1467158940, intValue, -1, "com.pritabex.app.ui.clipboard.ClipboardDetailDialog.<anonymous> (ClipboardScreen.kt:2634)");
                    }
                    // The theme's error color is passed as contentColor. The colors mask 13 (bits
                    // 0, 2, 3) keeps containerColor and both disabled colors at their defaults.
                    // The button mask 494 leaves bit 4 clear, so these colors are used. 805306368
                    // is 3 shifted left by 28, the changed slot of the content lambda.
                    ButtonKt.TextButton(this.onClick, null, false, null, ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0, MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getError_0d7_KjU(), 0, 0, composer, ButtonDefaults.$stable << 12, 13), null, null, null, null, ClipboardComposables.detailDialogErrorButtonLabel, composer, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Composer composer = (Composer) composerArg;
                int intValue = ((Number) changedArg).intValue();
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1780433243, intValue, -1, "com.pritabex.app.ui.contacts.ContactDetailDialog.<anonymous> (ContactsScreen.kt:646)");
                    }
                    // The mask 510 is 494 plus bit 4, so colors falls back to the default and the
                    // null passed in is ignored. The other parameters are defaulted as in kind 0.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, ComposableSingletons.contactDialogButtonLabel, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 2: {
                Composer composer = (Composer) composerArg;
                int intValue = ((Number) changedArg).intValue();
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-421479815, intValue, -1, "com.pritabex.app.ui.devices.DeviceLinkDialog.<anonymous> (DevicesScreen.kt:656)");
                    }
                    // Kinds 2 and 3 are the two buttons of the same device link dialog. Only the
                    // label lambda and the trace key differ.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, DeviceComposables.linkDialogConfirmLabel, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 3: {
                Composer composer = (Composer) composerArg;
                int intValue = ((Number) changedArg).intValue();
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1737604279, intValue, -1, "com.pritabex.app.ui.devices.DeviceLinkDialog.<anonymous> (DevicesScreen.kt:657)");
                    }
                    // The dismiss button has the same shape and default colors as the confirm
                    // button in kind 2. Only onClick decides what it does.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, DeviceComposables.linkDialogDismissLabel, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 4: {
                Composer composer = (Composer) composerArg;
                int intValue = ((Number) changedArg).intValue();
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1532794984, intValue, -1, "com.pritabex.app.ui.files.OutboxDetailDialog.<anonymous> (FilesScreen.kt:2486)");
                    }
                    // The outbox dialog has only this one button in the switch, with default
                    // colors.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, FilesComposables.outboxDialogButtonLabel, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 5: {
                Composer composer = (Composer) composerArg;
                int intValue = ((Number) changedArg).intValue();
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(266329606, intValue, -1, "com.pritabex.app.ui.savedclips.ClipEditorDialog.<anonymous> (SavedClipsTab.kt:663)");
                    }
                    // The clip editor button also uses mask 510, so every styling parameter falls
                    // back to its default.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, SavedClipsSingletons.editorDialogButtonLabel, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            case 6: {
                Composer composer = (Composer) composerArg;
                int intValue = ((Number) changedArg).intValue();
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(148639367, intValue, -1, "com.pritabex.app.ui.savedclips.SavedClipDetailDialog.<anonymous> (SavedClipsTab.kt:575)");
                    }
                    // Kind 6 and the default case are the confirm and dismiss buttons of the saved
                    // clip detail dialog.
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, SavedClipsSingletons.detailDialogConfirmLabel, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            // Every unlisted kind lands here, so 7 and also negative or large values all draw the
            // saved clip dismiss button.
            default: {
                Composer composer = (Composer) composerArg;
                int intValue = ((Number) changedArg).intValue();
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(486926917, intValue, -1, "com.pritabex.app.ui.savedclips.SavedClipDetailDialog.<anonymous> (SavedClipsTab.kt:576)");
                    }
                    ButtonKt.TextButton(this.onClick, null, false, null, null, null, null, null, null, SavedClipsSingletons.detailDialogDismissLabel, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
