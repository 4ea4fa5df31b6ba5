/*
 * Packs one of three deferred calls into a no-argument function. The kind picks the call, and the
 * untyped target, argument and extra fields are cast according to that kind. Kind 0 runs a
 * dispatch action for an owned clipboard item under its owner through ClipboardViewModel. Kind 1
 * connects a remote device using a file list's action token. Every other kind copies a saved clip
 * to the clipboard.
 */
package app.clipboard;

import android.content.Context;

import androidx.compose.runtime.MutableState;

import app.ui.remotefiles.FileList;
import app.ui.remotefiles.RemoteFilesViewModel;
import app.transfer.ClipboardPreviewBody;
import app.transfer.DispatchAction;
import app.ui.savedclips.SavedClipsViewModel;

import com.pritabex.app.data.db.SavedClip;
import com.pritabex.app.data.model.RemoteDeviceInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeferredAction implements Function0 {
    public final int kind;
    public final Object target;
    public final Object argument;
    public final Object extra;

    /**
     * Objects of the wrong type are not caught here. A mismatch only throws ClassCastException
     * later, when invoke casts them.
     */
    public DeferredAction(Object target, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                OwnedClipboardItem clipboardItem = (OwnedClipboardItem) this.target;
                // A null item makes kind 0 a no-op, and in that case argument and extra are never
                // cast.
                if (clipboardItem != null) {
                    ((ClipboardViewModel) this.argument).runForOwner(clipboardItem.owner, (Function0) new DispatchAction(1, clipboardItem, (MutableState) this.extra));
                }
                return Unit.INSTANCE;
            case 1:
                ((RemoteFilesViewModel) this.target).connectDevice((RemoteDeviceInfo) this.argument, ((FileList) this.extra).actionToken);
                return Unit.INSTANCE;
            default:
                ((SavedClipsViewModel) this.target).copyToClipboard((SavedClip) this.argument, new ClipboardPreviewBody((Context) this.extra, 6));
                return Unit.INSTANCE;
        }
    }
}
