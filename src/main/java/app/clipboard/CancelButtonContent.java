/*
 * Button content for the recipient dialog's cancel action. It captures a flag, the cancel callback
 * and the delivery status, and draws a tagged TextButton whose label is built by
 * OfferButtonContent.
 */
package app.clipboard;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import com.pritabex.app.data.repository.DeliveryStatus;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class CancelButtonContent implements Function2 {
    public final boolean $sending;
    public final Function0 $onCancel;
    public final DeliveryStatus $status;

    public CancelButtonContent(boolean z, Function0 function0, DeliveryStatus deliveryStatus) {
        this.$sending = z;
        this.$onCancel = function0;
        this.$status = deliveryStatus;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int iIntValue = ((Number) obj2).intValue();
        // Skips to the group end when the change mask's low two bits are 2 and the composer is
        // skipping; otherwise the button is drawn again.
        if ((iIntValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(137629658, iIntValue, -1, "com.pritabex.app.ui.clipboard.ClipboardRecipientDialog.<anonymous> (ClipboardScreen.kt:2409)");
            }
            // The button's enabled state is the negation of the captured flag: $sending true gives
            // a disabled cancel button, and false gives an enabled one.
            boolean z = !this.$sending;
            Modifier modifierTestTag = TestTagKt.testTag(Modifier.Companion, "clipboard_recipient_cancel");
            // The label lambda is remembered under a fixed key and built from the status, with 0
            // as OfferButtonContent's second argument.
            ComposableLambda composableLambdaRememberComposableLambda = ComposableLambdaKt.rememberComposableLambda(-1114527939, true, new OfferButtonContent(this.$status, 0), composer, 54);
            // Clicks go straight to the captured cancel callback, and the test tag identifies the
            // button in UI tests.
            ButtonKt.TextButton(this.$onCancel, modifierTestTag, z, null, null, null, null, null, null, (Function3) composableLambdaRememberComposableLambda, composer, 805306416, 504);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
