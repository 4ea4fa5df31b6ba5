package com.pritabex.app.data.repository

import app.auth.AuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Clears the inbox history of [session]'s owner (`app.async.SuspendAction` kind 11): the inbox is
 * read once more, then every cached file is dismissed while the session is still the current one,
 * and the outbox states are refreshed. It stands in for the listed
 * `ManualTransferE2eCoroutine` variant 5 until that file is built.
 */
class InboxHistoryClear(
    private val session: AuthSessionSnapshot,
    private val repository: FileRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val owner = FileEntry2.ownerOf(session) ?: return
        repository.cacheMutex.withLock {
            repository.refreshInbox(false, session)
            // The session is confirmed after the sync and before anything is dismissed.
            repository.session.requireCurrentAuthSession(session)
            repository.cachedFileDao.dismissAll(owner)
            repository.incomingFiles.value = repository.cachedFileDao.getInboxFiles(owner)
            repository.refreshOutbox(session)
        }
    }
}
