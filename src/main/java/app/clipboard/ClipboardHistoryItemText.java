/*
 * Renders the label of one clipboard history entry as a composable lambda. It picks the text from
 * the event, picks a color from the theme, and draws it as ellipsized text. The Compose runtime
 * calls invoke with a Composer and a changed-flags int. Encryption decides both the text and the
 * color, so an encrypted event never shows its content type, size or text.
 */
package app.clipboard;

import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.style.TextOverflow;

import app.analytics.log.StringResourceHelper;

import com.pritabex.app.data.model.ClipboardRecentEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class ClipboardHistoryItemText implements Function2 {
    public final ClipboardRecentEvent event;

    public ClipboardHistoryItemText(ClipboardRecentEvent event) {
        this.event = event;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int intValue = ((Number) changedArg).intValue();
        // Redrawing is skipped only when the low two changed bits equal 2 and the composer also
        // allows skipping. Otherwise the whole body runs again.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1749740634, intValue, -1, "com.pritabex.app.ui.clipboard.ClipboardHistoryItem.<anonymous> (ClipboardScreen.kt:2501)");
            }
            ClipboardRecentEvent clipboardRecentEvent = this.event;
            String stringResource;
            // Encryption is checked first, so an encrypted image or text event still gets only the
            // placeholder string.
            if (clipboardRecentEvent.getEncrypted()) {
                stringResource = StringResourceHelper.stringResource(composer, 1475915007, com.pritabex.app.R.string.clipboard_encrypted_placeholder_item, composer, 0);
            } else if (StringsKt.equals(clipboardRecentEvent.getContentType(), "image/png", true)) {
                composer.startReplaceGroup(1475921006);
                // The size is the payload length divided by 1024 with integer division. A length
                // of 5000 shows 4, and anything under 1024 shows 0.
                stringResource = StringResources_androidKt.stringResource(com.pritabex.app.R.string.clipboard_image_kb, new Object[]{Integer.valueOf(clipboardRecentEvent.getPayloadBase64Length() / 1024)}, composer, 0);
                composer.endReplaceGroup();
            } else {
                // This branch calls no composable, yet it still opens and closes a replace group.
                // Each of the three branches therefore leaves a group the composer can swap when
                // the branch changes.
                composer.startReplaceGroup(-1490985745);
                composer.endReplaceGroup();
                stringResource = clipboardRecentEvent.getText();
                if (stringResource == null) {
                    // Falls back to "(content type)" when the event carries no text
                    String contentType = clipboardRecentEvent.getContentType();
                    stringResource = androidx.compose.foundation.text.selection.f_2.D("(", contentType == null ? "unknown" : contentType, ")");
                }
            }
            long textColor;
            // The color depends only on the encrypted flag. Encrypted placeholders use
            // onSurfaceVariant and everything else uses onSurface.
            if (clipboardRecentEvent.getEncrypted()) {
                composer.startReplaceGroup(1475932850);
                textColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getOnSurfaceVariant_0d7_KjU();
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(1475935147);
                textColor = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getOnSurface_0d7_KjU();
                composer.endReplaceGroup();
            }
            // Arguments in order: normal weight, ellipsis overflow, softWrap false and maxLines 2.
            // The trailing ints are the changed and defaults masks that tell Text which other
            // parameters fall back to their defaults.
            TextKt.Text__4IGK_g(stringResource, null, textColor, 0, null, FontWeight.Companion.getNormal(), null, 0, null, null, 0, TextOverflow.Companion.getEllipsis_gIe3tQ8(), false, 2, 0, null, null, composer, 196608, 3120, 120794);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
