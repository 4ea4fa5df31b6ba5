package app.ui.remotefiles

import io.sentry.Sentry

// Reports a failed remote file handoff through Sentry.
internal object HandoffFailureCapture : (RemoteFileHandoffAction) -> Unit {
    /**
     * The tag value is the action's toString() form.
     */
    override fun invoke(action: RemoteFileHandoffAction) {
        Sentry.withScope { scope ->
            scope.setTag("remote_file_handoff", action.toString())
            Sentry.captureMessage("Remote file handoff failed")
        }
    }
}
