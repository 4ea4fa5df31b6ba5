package e2e

import android.content.SharedPreferences
import java.util.Locale

/** The trust scope of a contact: relay, own participant and the contact's participant. */
typealias ClipboardIdentity = app.trust.ContactTrustScope

/** Whether a contact's trust record could be read (ManualTransferSuspendAction case 3). */
enum class ContactTrustStatus { Ready, Missing, Unavailable }

/** Whether a contact's stored key set has a pending change awaiting review. */
enum class ContactKeyChange { Unchanged, Changed }

object Identifiers {
    /** An id as stored in preference keys: trimmed and lower-case. */
    fun normalize(id: String): String = id.trim().lowercase(Locale.ROOT)
}

/**
 * One edit of an account's preferences, selected by [kind]; kind 22 removes [key] from [preferences]
 * and reports whether the removal was committed.
 */
class PreferenceAction(private val kind: Int, private val preferences: SharedPreferences, private val key: String) : () -> Boolean {
    override fun invoke(): Boolean = when (kind) {
        22 -> preferences.edit().remove(key).commit()
        else -> error("unknown preference action $kind")
    }
}
