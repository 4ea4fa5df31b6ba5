package app.clipboard

import android.content.ClipData
import android.content.Context
import app.auth.ClipboardOps
import app.auth.readClipPayload
import kotlinx.coroutines.CoroutineScope

/**
 * caseIndex 0 yields the payload or null, and any other value yields a Result, so callers must
 * check which type comes back.
 */
class ClipboardSuspendLambda(
    private val context: Context,
    private val clip: ClipData?,
    private val caseIndex: Int
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (caseIndex) {
            // Failures are swallowed and reported as null.
            0 -> runCatching {
                ClipboardOps.readClipPayload(context, clip)
            }.getOrNull()
            // Failures are handed back to the caller as a Result.
            else -> runCatching {
                ClipboardOps.readClipPayload(
                    context,
                    clip
                )
            }
        }
    }
}
