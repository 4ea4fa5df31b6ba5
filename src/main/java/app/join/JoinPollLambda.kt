/*
 * Runs a device-join polling loop on behalf of JoinViewModel: it first computes a pairing
 * fingerprint off the main thread and publishes it to the UI state, then repeatedly polls the
 * relay for the join request named by the pending credentials. Each server answer either keeps the
 * loop waiting, completes the join with the returned device tokens, or ends it through a
 * tokenStore callback. The operation guarded by deviceId is checked against tokenStore after
 * suspensions, before shared UI state is written. If every attempt passes without an outcome, the
 * UI is switched to a still-waiting state.
 */
package app.join

import com.pritabex.app.R
import app.auth.PendingRequest
import app.auth.SessionHolder
import app.cache.FutureAwaiter
import java.util.concurrent.CancellationException
import kotlin.text.isBlank
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class JoinPollLambda(
    private val viewModel: JoinViewModel,
    private val deviceId: SessionHolder,
    private val credentials: PendingRequest,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The lambda runs on Dispatchers.IO and its result is cast to String, so a non-String
        // result fails here, before any polling.
        val pairingFingerprint = withContext(Dispatchers.IO) {
            DeviceLinkLambda(viewModel, 2).invoke() as String
        }

        viewModel.tokenStore.requireOperation(deviceId)
        viewModel._uiState.value = viewModel._uiState.value.copy(
            pairingFingerprint = pairingFingerprint,
        )

        // The first attempt has no delay; attempts 1–19 wait 3 s (57 s) and attempts 20–319 wait 5
        // s (1500 s), about 26 minutes in all.
        val maxAttempts = 320
        repeat(maxAttempts) { attempt ->
            if (attempt > 0) {
                delay(if (attempt < 20) 3_000L else 5_000L)
            }

            try {
                // A new client is built for each attempt, with authenticate = false.
                val response = viewModel.issuerBoundApiFactory.create(
                    serverUrl = credentials.serverUrl,
                    session = deviceId.session,
                    authenticate = false,
                    operation = deviceId,
                ).pollDeviceJoinRequest(
                    relayUrl = credentials.serverUrl,
                    joinRequestId = credentials.requestId,
                )
                viewModel.tokenStore.requireOperation(deviceId)
                if (!response.isSuccessful) {
                    // 404 or 410 means the join request is gone, so polling ends; other HTTP
                    // errors fall through to the next attempt.
                    if (response.code() == 404 || response.code() == 410) {
                        viewModel.tokenStore.runIfOperation(
                            deviceId,
                            AppComponent(viewModel, 1),
                        )
                        return
                    }
                    return@repeat
                }

                // An empty body is treated like a transient error and retried.
                val result = response.body() ?: return@repeat
                // Status ordinal: 0 keeps polling, 1 carries the device tokens, 2 ends the request
                when (FutureAwaiter.parseStatus(result.status).ordinal) {
                    0 -> {
                        viewModel._uiState.value = viewModel._uiState.value.copy(
                            approvalStatus = viewModel.appContext.getString(R.string.join_status_waiting_dots),
                        )
                    }

                    1 -> {
                        val token = result.device
                        // Both tokens must be non-blank before the join is completed; otherwise
                        // the request ends through the failure callback.
                        if (token == null || token.accessToken.isBlank() || token.refreshToken.isBlank()) {
                            viewModel.tokenStore.runIfOperation(deviceId, AppComponent(viewModel, 2))
                            return
                        }

                        try {
                            viewModel.completeJoin(
                                deviceId,
                                credentials,
                                result.folderId,
                                result.accountEmail,
                                token,
                                result.e2eFolderKeyCiphertext,
                                result.e2eFolderKeyNonce,
                            )
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            viewModel.abandonSession(deviceId)
                        }
                        return
                    }

                    2 -> {
                        viewModel.tokenStore.runIfOperation(deviceId, AppComponent(viewModel, 3))
                        return
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Network or parsing errors are retried only while this operation is still
                // current; otherwise the loop exits quietly.
                if (!viewModel.tokenStore.isOperationCurrent(deviceId)) return
                viewModel._uiState.value = viewModel._uiState.value.copy(
                    approvalStatus = viewModel.appContext.getString(R.string.join_status_still_waiting_connect),
                )
            }
        }

        // Reached only when all 320 attempts ended without a final status.
        viewModel.tokenStore.requireOperation(deviceId)
        viewModel._uiState.value = viewModel._uiState.value.copy(
            waitingForDeviceApproval = true,
            approvalStatus = viewModel.appContext.getString(R.string.join_status_still_waiting_open),
        )
    }
}
