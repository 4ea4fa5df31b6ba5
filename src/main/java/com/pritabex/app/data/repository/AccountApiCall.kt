/*
 * Wraps two account API calls as one suspend lambda chosen by kind: 0 creates an account-scope
 * invite, and any other value fetches the session's quota.
 */
package com.pritabex.app.data.repository

import app.auth.Account
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest

class AccountApiCall(
    private val deps: ApiHolder,
    private val session: Account,
    private val kind: Int,
) : suspend () -> Any {
    override suspend fun invoke(): Any = when (kind) {
        0 -> {
            val prefs = deps.tokens.prefs
            // A null or blank folder_id falls back to "account", and a null or blank device name
            // falls back to "Android".
            val baseFolder = prefs.getString("folder_id", null)?.takeIf(String::isNotBlank) ?: "account"
            deps.api.createAccountScopeInvite(
                CreateAccountScopeInviteRequest(baseFolder, session.device, deps.tokens.getDeviceName()?.takeIf(String::isNotBlank) ?: "Android"), session,
            )
        }
        else -> deps.api.getMeQuota(session)
    }
}
