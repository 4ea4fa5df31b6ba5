/*
 * Button content for the recipient dialog's send action. It captures the chosen recipients, the
 * sending flag, the delivery status and the send callback, and on composition draws a tagged
 * Button whose label comes from SendButtonLabel.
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

import java.util.Collection;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class SendButtonContent2 implements Function2 {
    public final Function0 $onSend;
    public final Set $recipients;
    public final boolean $sending;
    public final DeliveryStatus $status;

    public SendButtonContent2(Set set, boolean z, DeliveryStatus deliveryStatus, Function0 function0) {
        this.$recipients = set;
        this.$sending = z;
        this.$status = deliveryStatus;
        this.$onSend = function0;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int iIntValue = ((Number) obj2).intValue();
        // Skips to the group end when the change mask's low two bits are 2 and the composer is
        // skipping; otherwise the button is drawn again.
        if ((iIntValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2132932380, iIntValue, -1, "com.pritabex.app.ui.clipboard.ClipboardRecipientDialog.<anonymous> (ClipboardScreen.kt:2392)");
            }
            // Send is enabled only when there is at least one recipient, no send in flight and a
            // status other than Delivered. For example, two recipients, not sending and status
            // Delivered gives a disabled button.
            boolean z = !((Collection) this.$recipients).isEmpty() && !this.$sending && this.$status != DeliveryStatus.Delivered;
            // The test tag lets UI tests locate this button.
            Modifier modifierTestTag = TestTagKt.testTag(Modifier.Companion, "clipboard_recipient_send");
            // The label lambda is remembered under a fixed key and built from the captured sending
            // flag and status.
            ComposableLambda composableLambdaRememberComposableLambda = ComposableLambdaKt.rememberComposableLambda(1949033772, true, new SendButtonLabel(this.$sending, this.$status), composer, 54);
            ButtonKt.Button(this.$onSend, modifierTestTag, z, null, null, null, null, null, null, (Function3) composableLambdaRememberComposableLambda, composer, 805306416, 504);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
