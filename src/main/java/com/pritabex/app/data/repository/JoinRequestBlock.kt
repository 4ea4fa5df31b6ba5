package com.pritabex.app.data.repository

import app.auth.PendingRequest
import app.join.JoinViewModel
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * A join request's call on its server (`app.async.SuspendAction` kind 13 passes kind 1 for the
 * pending link a newer one replaced): kind 1 polls [request] once and yields the status the server
 * gives it, null when it gave none.
 */
class JoinRequestBlock(
    private val viewModel: JoinViewModel,
    private val request: PendingRequest,
    continuation: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        when (kind) {
            else -> viewModel.issuerBoundApiFactory
                .create(request.serverUrl, viewModel.tokenStore.currentAuthSession(), false)
                .pollDeviceJoinRequest(request.requestId, request.serverUrl)
                .body()?.status
        }
}
