/*
 * Mode 0 tests whether a cached file's owner identity maps to the expected account. Other modes
 * run a callback through the token store's identity check and cast the result to Boolean.
 */
package app.ui.files

import app.auth.Account
import app.auth.toSessionKey
import com.pritabex.app.data.db.CachedFile

class FileOwnerFilter(
    private val viewModel: FilesViewModel,
    private val expectedAccount: Account?,
    private val mode: Int,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (mode) {
            0 -> {
                val f = arg as CachedFile
                val identity = viewModel.getFileIdentity(f.id, f.ownerScope)
                // With no identity or no account the key is null, so such a file matches only a
                // null expected account.
                val session = identity?.account?.let { it.toSessionKey() }
                return session == expectedAccount
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val callback = arg as () -> Any?
                return viewModel.tokenStore.runIfIdentity(expectedAccount, callback) as Boolean
            }
        }
    }
}
