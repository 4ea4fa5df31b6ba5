package com.pritabex.app.util

import android.net.Uri
import androidx.core.content.FileProvider
import app.auth.EncryptedSessionStore
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.io.File

/** The FileProvider for this session's incoming files; it reaches the session store through its entry point. */
class OwnedIncomingFileProvider : FileProvider() {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface OwnershipEntryPoint {
        fun tokenStore(): EncryptedSessionStore
    }

    companion object {
        /** FileProvider's query of [uri] with [projection] (it ignores the selection and [sortOrder]). */
        @JvmStatic
        fun queryFile(uri: Uri, provider: OwnedIncomingFileProvider, sortOrder: String?, projection: Array<String>?): android.database.Cursor? =
            provider.query(uri, projection, null, null, sortOrder)

        /**
         * The received file that [uri] names under the "received" root (files/incoming/ in
         * file_paths.xml), or null for another root or a path that leaves that directory.
         */
        @JvmStatic
        fun resolveIncoming(provider: OwnedIncomingFileProvider, uri: Uri): File? {
            val segments = uri.pathSegments
            if (segments.size < 2 || segments[0] != "received") return null
            val root = File(provider.requireContext().filesDir, "incoming").canonicalFile
            val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
            return file.takeIf { it.path.startsWith(root.path + File.separator) }
        }
    }
}
