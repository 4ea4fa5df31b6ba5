package com.pritabex.app.data.api

import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel

/**
 * Reports a named failure once to Sentry, grouped by its reason; kind says which call site sent
 * it and goes along as a tag.
 */
class ErrorReportAction(private val reason: String?, private val kind: Int = 0) : ScopeCallback {
    override fun run(scope: IScope) {
        scope.setFingerprint(listOf(reason.orEmpty()))
        scope.setTag("report_kind", kind.toString())
        Sentry.captureMessage(reason.orEmpty(), SentryLevel.WARNING)
    }
}
