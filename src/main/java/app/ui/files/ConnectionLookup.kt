/*
 * Looks up the token store's valid session for an expected account, with the behaviour chosen by
 * mode. Modes other than 1 return the session itself only when its key equals the expected
 * account, and null otherwise. Mode 1 returns a ContactHolder pairing the session with the view
 * model's "send" request, or null when there is no session, the account differs or no request is
 * obtained.
 */
package app.ui.files

import app.auth.Account
import app.auth.toSessionKey
import app.auth.validSession

class ConnectionLookup(
    private val viewModel: FilesViewModel,
    private val expectedAccount: Account?,
    private val mode: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                val session = viewModel.tokenStore.validSession()
                return session.takeIf {
                    session != null && session.toSessionKey() == expectedAccount
                }
            }

            1 -> {
                val session = viewModel.tokenStore.validSession()
                if (session != null) {
                    val account = session.toSessionKey()
                    // A null expected account accepts whatever account the session belongs to.
                    if (expectedAccount == null || account == expectedAccount) {
                        val request = viewModel.getOrCreateRequest(account, "send", FilesActionLambda(viewModel, 14))
                        if (request != null)
                            return ContactHolder(session, request)
                    }
                }
                return null
            }

            else -> {
                val session = viewModel.tokenStore.validSession()
                return session.takeIf {
                    session != null && session.toSessionKey() == expectedAccount
                }
            }
        }
    }
}
