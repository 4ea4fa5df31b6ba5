/*
 * Resolves the clipboard end-to-end policy for an account, first from a short-lived cache held on
 * the monitor and otherwise from the supplied fetcher. Session validity is checked before and
 * after the network call. Every failure maps to a held status rather than an exception, except
 * cancellation.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.model.ClipboardE2ePolicyResponse
import connectivity.ConnectivityMonitor
import java.util.concurrent.CancellationException
import retrofit2.Response
import app.auth.Account

internal abstract class ClipboardPolicyLoader private constructor() {

    companion object {
        /**
         * HTTP codes that mean the relay does not offer this policy endpoint.
         */
        val fallbackStatusCodes = setOf(404, 405, 501)

        suspend fun fetchPolicy(
            identity: Account,
            cache: ConnectivityMonitor,
            nowMillis: Long,
            sessionValid: () -> Boolean,
            fetcher: suspend () -> Response<ClipboardE2ePolicyResponse>,
        ): RepositoryMarker {
            if (!sessionValid()) return Held(AccountKeyStatus.SessionUnavailable)
            // A cached policy is reused for the same identity for up to 15 seconds.
            val cached = cache.cachedPolicy
                ?.takeIf { entry -> entry.identity == identity && nowMillis >= entry.fetchedAtMillis }
                ?.takeIf { entry -> nowMillis - entry.fetchedAtMillis < 15_000L }
            cached?.policy?.let { policy -> return Ready(policy) }

            val response = try {
                fetcher()
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation still propagates.
                throw error
            } catch (_: Exception) {
                return Held(AccountKeyStatus.PolicyUnknown)
            }
            // The session may have ended during the request.
            if (!sessionValid()) return Held(AccountKeyStatus.SessionUnavailable)
            if (!response.isSuccessful) {
                return Held(
                    when (response.code()) {
                        401 -> AccountKeyStatus.SessionUnavailable
                        in fallbackStatusCodes -> AccountKeyStatus.RelayDoesNotNegotiate
                        else -> AccountKeyStatus.PolicyUnknown
                    },
                )
            }
            // A null body is not cached.
            val policy = response.body() ?: return Held(AccountKeyStatus.PolicyUnknown)
            cache.cachedPolicy =
                ClipboardPolicyCacheEntry(identity, policy, nowMillis)
            return Ready(policy)
        }
    }
}
