package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.auth.sessionFingerprint
import app.data.dao.OutboxDaoImpl
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.db.OutboxDao
import java.io.File

/**
 * Owner and local state of the file jobs: which account scope the stored files belong to, and the
 * directories that hold outgoing copies and downloads.
 */
class FileEntry2(
    override val outboxDao: OutboxDao,
    val sessionStore: EncryptedSessionStore,
    val context: Context,
) : CacheManager() {
    override val session: EncryptedSessionStore get() = sessionStore

    val prefs: SharedPreferences = context.getSharedPreferences("file_owner_state", Context.MODE_PRIVATE)

    /** The database the outbox lives in. */
    val database: AppDatabase get() = (outboxDao as OutboxDaoImpl).database

    val outboxDir: File get() = File(context.filesDir, "outbox")

    val downloadsDir: File get() = File(context.filesDir, "incoming")

    /** The owner of the current session, or null when it has no server or user. */
    fun currentIdentity(): String? = ownerOf(sessionStore.currentAuthSession())

    /** Records the owner the stored files now belong to. */
    fun activate(owner: String) {
        if (prefs.getString("active-owner", null) != owner) prefs.edit().putString("active-owner", owner).apply()
    }

    companion object {
        @JvmStatic
        fun ownerOf(session: AuthSessionSnapshot): String? = session.sessionFingerprint()

        /** Deletes the outgoing copies and downloads and forgets the active owner. */
        @JvmStatic
        fun resetLocalState(store: FileEntry2) {
            store.outboxDir.deleteRecursively()
            store.downloadsDir.deleteRecursively()
            store.prefs.edit().remove("active-owner").commit()
        }
    }
}
