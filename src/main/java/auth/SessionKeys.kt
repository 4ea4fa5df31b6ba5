package auth

import app.auth.Account
import app.auth.AuthSessionSnapshot
import com.pritabex.app.data.repository.FileEntry2

/** The signed-in identity an operation was started for (`ManualTransferE2eCoroutine` variant 10). */
typealias SessionIdentity = Account

/** The keys a signed-in session's local data is stored under. */
object SessionKeys {
    /** The owner scope of [session]'s inbox and cache rows, or null when it has none. */
    fun accountKey(session: AuthSessionSnapshot): String? = FileEntry2.ownerOf(session)
}
