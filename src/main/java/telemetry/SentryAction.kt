package telemetry

import com.pritabex.app.data.api.ErrorReportAction
import io.sentry.IScope
import io.sentry.ScopeCallback

/** Kind 3: reports a failed save of a received file. */
class SentryAction(private val kind: Int) : ScopeCallback {
    override fun run(scope: IScope) {
        when (kind) {
            3 -> ErrorReportAction("files_save_failed", kind).run(scope)
            else -> throw IllegalStateException("SentryAction has no kind $kind")
        }
    }
}
