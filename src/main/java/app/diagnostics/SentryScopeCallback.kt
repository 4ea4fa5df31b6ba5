package app.diagnostics

import io.sentry.IScope
import io.sentry.ScopeCallback

/**
 * The first commit's Sentry scope callback of the Files tab's own-file-keys review; [kind] selects
 * what it records. Kind 2 (ReviewActionCallback2 kind 2): the user declined an approval whose
 * security codes did not match.
 */
class SentryScopeCallback(private val kind: Int) : ScopeCallback {
    override fun run(scope: IScope) {
        when (kind) {
            2 -> scope.setTag("own_file_keys_review", "codes_mismatch_declined")
            else -> throw IllegalArgumentException("SentryScopeCallback kind $kind")
        }
    }
}
