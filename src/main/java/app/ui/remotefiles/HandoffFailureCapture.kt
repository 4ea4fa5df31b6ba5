package app.ui.remotefiles

import io.sentry.k4_2

// Reports a failed remote file handoff through Sentry.
internal object HandoffFailureCapture : (RemoteFileHandoffAction) -> Unit {
    /**
     * The tag value is the action's toString() form.
     */
    override fun invoke(action: RemoteFileHandoffAction) {
        k4_2.i { scope ->
            scope.setTag("remote_file_handoff", action.toString())
        }
    }
}
