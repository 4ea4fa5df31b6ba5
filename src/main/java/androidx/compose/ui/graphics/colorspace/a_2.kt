package androidx.compose.ui.graphics.colorspace

import io.sentry.IScope
import io.sentry.ScopeCallback

/**
 * The first commit's Sentry scope callback under this name; [kind] selects what it records.
 * Kind 27 (ManualTransferE2eCoroutine variant 7): the outbox check found that the session it ran
 * for had changed.
 */
class a_2(private val kind: Int) : ScopeCallback {
    override fun run(scope: IScope) {
        when (kind) {
            27 -> scope.setTag("transfer_store_check", "session_changed")
            else -> throw IllegalArgumentException("a_2 kind $kind")
        }
    }
}
