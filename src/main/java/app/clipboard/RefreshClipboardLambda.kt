package app.clipboard

import app.async.BackgroundTaskLambda
import app.auth.Account
import app.auth.ClipMismatchException
import com.pritabex.app.data.repository.ClipboardRepoState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RefreshClipboardLambda(
    private val owner: ClipboardViewModel,
    private val request: Account,
    private val clipboardId: Long?,
) {
    suspend fun invoke() {
        try {
            // The repository fetch runs on the IO dispatcher, off the caller's thread.
            val repoState =
                withContext(
                    Dispatchers.IO,
                    BackgroundTaskLambda(
                        owner = owner,
                        clipboardId = clipboardId,
                        request = request,
                    ),
                ) as ClipboardRepoState?
            if (
                !owner.updateForOwner(
                    request,
                    ClipboardStateUpdater2(owner, 1),
                )
            ) {
                // A fetch that got this far first resets the failure count and unpauses polling.
                // If that update returns false, no sync, report or state change follows.
                return
            }
            owner.startSessionSync()
            // With no response, the refresh stops after the session sync.
            val latest = repoState?.event ?: return
            // Recovery is needed when the clip is encrypted but both text and payload are null or
            // blank.
            val requiresRecovery =
                latest.encrypted &&
                    (latest.text?.isBlank() ?: true) &&
                    (latest.payloadBase64?.isBlank() ?: true)
            val wasSkipped = repoState.terminalInvalid
            // The decision runs under the token store lock, and a null result ends the refresh.
            val shouldReport: Boolean =
                owner.tokenStore.runLocked(
                    RetryGate(owner, request, wasSkipped, requiresRecovery, repoState, latest),
                ) as Boolean? ?: return
            // Only a reported clip is marked read. A skipped one is reported as invalid, any other
            // as undecryptable.
            val alreadyRead =
                if (shouldReport) {
                    withContext(
                        Dispatchers.IO,
                        PayloadErrorLambda(owner, latest, wasSkipped, request),
                    ) as Boolean
                } else {
                    false
                }
            owner.updateForOwner(
                request,
                LatestResponseReducer(requiresRecovery, owner, latest, shouldReport, alreadyRead),
            )
        } catch (_: ClipMismatchException) {
            // A mismatch ends quietly and does not count toward the failure limit.
            return
        } catch (cancelled: CancellationException) {
            // This must stay before the Exception catch, or cancellation would be counted as a
            // poll failure.
            throw cancelled
        } catch (_: Exception) {
            // Any other error counts one failure, and the third in a row pauses polling.
            owner.updateForOwner(
                request,
                ClipboardStateUpdater2(owner, 2),
            )
        }
    }
}
