/*
 * Defers an empty-history commit so it runs inside the repository token store's current-session
 * scope, passing every captured argument unchanged to EmptyHistoryCommit.
 */
package com.pritabex.app.data.repository

import app.auth.Account

private class EmptyHistoryContent(
        private val repository: ManualTransferEmptyHistoryWorker,
        private val key: String,
        private val label: String,
        private val text: String,
        private val entries: List<*>,
        private val session: Account,
        private val payload: ByteArray,
    ) {
        /** Runs the history step inside the repository's session store. */
        suspend operator fun invoke(): Any? =
            repository.tokenStore.withCurrentSession {
                // The commit's result becomes the value of withCurrentSession and so of invoke.
                EmptyHistoryCommit(repository, key, label, text, entries, session, payload).invoke()
            }
    }
