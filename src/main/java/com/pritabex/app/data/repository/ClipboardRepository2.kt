package com.pritabex.app.data.repository

import app.auth.EncryptedSessionStore

/** The session store and the file owner state, as the file and batch repositories are handed them. */
class ClipboardRepository2(
    val sessionStore: EncryptedSessionStore,
    val files: FileEntry2,
) {
    /** The selection made current last (DeferredTask kind 12 changes it before its identity check). */
    @Volatile var selection: ClipboardSelection? = null
        private set

    fun select(selection: ClipboardSelection) {
        this.selection = selection
    }
}
