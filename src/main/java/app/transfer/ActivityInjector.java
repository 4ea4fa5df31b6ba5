/*
 * Runs Hilt injection on the activity it was built with as soon as that activity's context is
 * available, and picks the concrete activity class to cast to by an integer kind.
 */
package app.transfer;

import com.pritabex.app.MainActivity;
import com.pritabex.app.service.NotificationCopyActivity;
import com.pritabex.app.service.PasteToPritaBexActivity;
import com.pritabex.app.service.ShareReceiverActivity;
import com.pritabex.app.widget.CopyClipActivity;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.activity.contextaware.OnContextAvailableListener;

/** Context-available listener that runs Hilt injection for the activity selected by kind. */
public final class ActivityInjector implements OnContextAvailableListener {
    private final int kind; private final ComponentActivity activity;
    public ActivityInjector(ComponentActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    /**
     * Kind 0 is NotificationCopyActivity, 1 PasteToPritaBexActivity, 2 ShareReceiverActivity, 3
     * CopyClipActivity, and any other value MainActivity; a kind that does not match the
     * activity's real class throws ClassCastException.
     */
    @Override public void onContextAvailable(Context context) { switch (kind) { case 0: ((NotificationCopyActivity) activity).inject(); break; case 1: ((PasteToPritaBexActivity) activity).inject(); break; case 2: ((ShareReceiverActivity) activity).inject(); break; case 3: ((CopyClipActivity) activity).inject(); break; default: ((MainActivity) activity).inject(); break; } }
}
