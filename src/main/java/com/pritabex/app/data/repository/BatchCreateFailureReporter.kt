/*
 * Acts as a Sentry scope callback that reports a multi-file send either as refused or as uncoded.
 * The constructor used to build it picks the report shape, and the fingerprint, tag and level
 * follow from that.
 */
package com.pritabex.app.data.repository

import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.SentryLevel

internal class BatchCreateFailureReporter private constructor(
    private val kind: Int,
    private val code: Int,
    private val detail: String?,
) : ScopeCallback {
    /**
     * Argument order (detail, code) selects the refused report, and (code, detail) selects the
     * uncoded one.
     */
    constructor(detail: String?, code: Int) :
        this(kind = 0, code = code, detail = detail)

    constructor(code: Int, detail: String?) :
        this(kind = 1, code = code, detail = detail)

    override fun run(scope: IScope) {
        when (kind) {
            0 -> {
                // The fingerprint groups events by refusal detail, so each distinct detail forms
                // its own issue.
                scope.setFingerprint(listOf("manual_batch_create_refused", detail))
                scope.setTag("batch_create_code", detail)
                Sentry.captureMessage(
                    "manual_batch_create_refused: relay refused a multi-file send ($detail, HTTP $code)",
                    SentryLevel.ERROR,
                )
            }

            else -> {
                // Events are grouped by HTTP status, and a null detail is tagged as none.
                scope.setFingerprint(listOf("manual_batch_create_uncoded", code.toString()))
                scope.setTag("batch_create_code", detail ?: "none")
                Sentry.captureMessage(
                    "manual_batch_create_uncoded: HTTP $code without a known code; the send keeps waiting",
                    SentryLevel.WARNING,
                )
            }
        }
    }
}
