package trust

import app.trust.ContactClipboardUpdater
import app.trust.ContactTrustRecord
import app.trust.ClipboardStatus
import app.trust.TrustLevel
import app.trust.TrustState

/** How a contact's trust record loaded: none yet, found, or unreadable so it needs a review. */
enum class ContactTrustLoadStatus { Missing, Found, ReviewRequired }

/** A loaded contact trust record with how it loaded. */
class ContactTrustLoad(val status: ContactTrustLoadStatus, val record: ContactTrustRecord?)

/** The record states a manual transfer tells apart: its key set pinned, or a new one pending. */
object ContactTrustStatus {
    val Active = ClipboardStatus.Current
    val Changed = ClipboardStatus.Changed
}

/** The outcome of a trust record update. */
typealias ContactTrustUpdateOutcome = TrustState

/** Whether a contact's key set was verified by its security code or trusted on first use. */
typealias ContactVerification = TrustLevel

/** The update that offers a freshly fetched key set to a trust record (kind 0). */
internal typealias TrustRecordUpdate = ContactClipboardUpdater
