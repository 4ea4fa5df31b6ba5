package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.ClipMismatchException

/**
 * Checks that the given account is the expected one (when one is set), then delegates to
 * [ClipboardRepository.fetchRecent]. Throws [ClipMismatchException] when it differs.
 */
internal class ClipWriteLambda(
    private val mode: Int,
    private val expectedAccount: Account?,
    private val repository: ClipboardRepository,
    private val count: Int,
) : suspend (Account) -> ClipboardHistory {
    override suspend fun invoke(account: Account): ClipboardHistory {
        if (expectedAccount != null && account != expectedAccount) throw ClipMismatchException()
        // Any nonzero mode passes true. The result is returned unchanged.
        return repository.fetchRecent(account, count, mode != 0)
    }
}
