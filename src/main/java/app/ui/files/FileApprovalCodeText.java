/*
 * Composable lambda that shows the item's approval code as monospace text tagged
 * files_own_approval_pairing_code. The style is titleLarge when the item has no detail and
 * bodyMedium when it has one.
 */
package app.ui.files;

import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;

import com.pritabex.app.data.repository.ContactItemState;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FileApprovalCodeText implements Function2 {
    public final ContactItemState item;

    public FileApprovalCodeText(ContactItemState item) {
        super();
        this.item = item;
    }

    public final Object invoke(Object composerArg, Object changedArg) {
        Composer $composer = (Composer) composerArg;
        int $changed = ((Number) changedArg).intValue();
        if (($changed & 3) != 2 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(397379736, $changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:1909)");
            }
            String code = this.item.code;
            TextStyle style;
            // Each branch opens its own replace group, so when detail switches between null and
            // non-null the composer replaces the group instead of mismatching the two typography
            // reads.
            if (this.item.detail == null) {
                $composer.startReplaceGroup(689094999);
                // For example, an item whose detail is null is drawn in the theme's titleLarge
                // style, while any non-null detail selects bodyMedium.
                style = MaterialTheme.INSTANCE.getTypography($composer, MaterialTheme.$stable).getTitleLarge();
                $composer.endReplaceGroup();
            } else {
                $composer.startReplaceGroup(689097079);
                style = MaterialTheme.INSTANCE.getTypography($composer, MaterialTheme.$stable).getBodyMedium();
                $composer.endReplaceGroup();
            }
            FontFamily.Companion companion = FontFamily.Companion;
            // Only the text, modifier, font family and style are set here; the zeros and nulls are
            // defaulted through the trailing mask arguments, so size and weight come from style.
            TextKt.Text__4IGK_g(
                    code,
                    TestTagKt.testTag(Modifier.Companion, "files_own_approval_pairing_code"),
                    0, 0,
                    null, null,
                    companion.getMonospace(),
                    0,
                    null,
                    null,
                    0,
                    0,
                    false,
                    0, 0,
                    (kotlin.jvm.functions.Function1) null,
                    style,
                    $composer,
                    48,
                    0,
                    65468);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
