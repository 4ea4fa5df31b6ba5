/*
 * Merges a share-link picker selection into a Compose state holder when invoked. It reads the
 * holder's current selection, combines it with the stored one through Base64Encoder.merge, and
 * writes the result back. That write notifies any composables reading the state.
 */
package app.ui.files;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.saveable.Saver;

import util.Base64Encoder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RefreshSettingsLambda implements Function0 {
    public final int kind;
    public final MutableState state;
    public final ShareLinkPickerSelection settings;

    /**
     * Every kind performs the same merge, so kind only chooses the switch branch.
     */
    public RefreshSettingsLambda(ShareLinkPickerSelection shareLinkPickerSelection, MutableState mutableState, int i) {
        this.kind = i;
        this.settings = shareLinkPickerSelection;
        this.state = mutableState;
    }

    @Override
    public final Object invoke() {
        MutableState mutableState = this.state;
        ShareLinkPickerSelection shareLinkPickerSelection = this.settings;
        switch (this.kind) {
            case 0:
                // The stored selection is passed first and the current state value second; keep
                // this argument order when changing the call.
                mutableState.setValue(Base64Encoder.merge(shareLinkPickerSelection, (ShareLinkPickerSelection) mutableState.getValue()));
                return Unit.INSTANCE;
            default: {
                Saver saver = FilesScreenKt.stateSaver;
                mutableState.setValue(Base64Encoder.merge(shareLinkPickerSelection, (ShareLinkPickerSelection) mutableState.getValue()));
                return Unit.INSTANCE;
            }
        }
    }
}
