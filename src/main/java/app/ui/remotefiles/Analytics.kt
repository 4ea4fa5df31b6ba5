package app.ui.remotefiles

import io.sentry.Sentry
import io.sentry.SentryLevel

object Analytics {
    /** Reports a named failure that the caller otherwise swallows. */
    fun report(event: String) {
        Sentry.captureMessage(event, SentryLevel.WARNING)
    }
}
