package com.pritabex.app.data.repository

import app.auth.EncryptedSessionStore

/** The session store and the file owner state, as the file and batch repositories are handed them. */
class ClipboardRepository2(
    val sessionStore: EncryptedSessionStore,
    val files: FileEntry2,
)
