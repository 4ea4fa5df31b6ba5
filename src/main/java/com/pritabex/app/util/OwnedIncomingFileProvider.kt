package com.pritabex.app.util

import androidx.core.content.FileProvider
import app.auth.EncryptedSessionStore
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** The FileProvider for this session's incoming files; it reaches the session store through its entry point. */
class OwnedIncomingFileProvider : FileProvider() {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface OwnershipEntryPoint {
        fun tokenStore(): EncryptedSessionStore
    }
}
