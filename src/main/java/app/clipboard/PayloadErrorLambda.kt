package app.clipboard

import app.auth.Account
import com.pritabex.app.data.model.ClipboardLatestResponse
import kotlinx.coroutines.CoroutineScope

/**
 * Marks the clip read and reports why it failed: invalid_payload when invalid, otherwise
 * undecryptable_payload, for the target account.
 */
class PayloadErrorLambda(
    private val owner: ClipboardViewModel,
    private val response: ClipboardLatestResponse,
    private val invalid: Boolean,
    private val target: Account,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        owner.clipboardRepository.reportSkipped(
            eventId = response.id,
            reason =
                if (invalid) "invalid_payload" else "undecryptable_payload",
            session = target,
        )
}
