/*
 * Wraps a one-argument callback as a no-argument action that hands it the response captured at
 * construction.
 */
package app.clipboard;

import com.pritabex.app.data.model.ContactClipboardOfferResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ContactClipboardOfferAction implements Function0 {
    public final int kind;
    public final Function1 callback;
    public final ContactClipboardOfferResponse response;

    public ContactClipboardOfferAction(Function1 callback, ContactClipboardOfferResponse response, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.response = response;
    }

    @Override
    public final Object invoke() {
        // Every kind makes the same call with the same response, so kind changes only the branch
        // taken; values other than 0 and 1 go to the default.
        switch (this.kind) {
            case 0:
                this.callback.invoke(this.response);
                return Unit.INSTANCE;
            case 1:
                this.callback.invoke(this.response);
                return Unit.INSTANCE;
            default:
                this.callback.invoke(this.response);
                return Unit.INSTANCE;
        }
    }
}
