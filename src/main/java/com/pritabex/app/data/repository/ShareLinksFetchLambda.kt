/*
 * Loads an account's share links and attaches each link's locally stored key as localShareUrl,
 * wrapping the list or any non-cancellation error in a Result.
 */
package com.pritabex.app.data.repository

import java.util.concurrent.CancellationException
import com.pritabex.app.data.model.ShareLinkSummary
import app.auth.Account

internal class ShareLinksFetchLambda(private val limit: Int, private val repository: ShareLinkRepository) {
    suspend operator fun invoke(identity: Account): Result<List<ShareLinkSummary>> = try {
            // validateSession runs around every step; whatever it throws ends up as a failure
            // result.
            repository.validateSession(identity)
            // The limit is clamped, so 0 asks for 1 link and 500 for 100.
            val response = repository.api.getShareLinks(limit.coerceIn(1, 100), identity)
            repository.validateSession(identity)
            val accountId = identity.id
            if (!response.isSuccessful) {
                response.errorBody()?.close()
                throw ShareLinksException("Could not load share links")
            }
            Result.success(
                response.body()?.links.orEmpty().map { payload ->
                    repository.validateSession(identity)
                    payload.copy(localShareUrl = repository.e2eKeyStore.keyFor(accountId, payload.id))
                },
            ).also { repository.validateSession(identity) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
}
