package app.trust

import java.nio.ByteBuffer

/** [kind] 0 attaches [token] as the claim token of a journal entry; any other kind renders the
 *  4-byte group of [token] at the given index as a five-digit code. */
class JournalEntryTransform(val token: ByteArray, val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (kind) {
        // A matching token leaves the entry unchanged; otherwise only Claimed or Ready entries get
        // a copy of token and revision plus one.
        0 -> (value as ContactClipboardApplyJournalEntry).let { e -> e.validate(); require(token.size==32); e.claimToken?.let { c -> require(c.contentEquals(token)); e } ?: run { require(e.state==ContactClipboardJournalState.Claimed||e.state==ContactClipboardJournalState.Ready); e.copy(claimToken = token.copyOf(), revision = Math.addExact(e.revision,1L)).also(ContactClipboardApplyJournalEntry::validate) } }
        else -> (((ByteBuffer.wrap(token,(value as Int)*4,4).int.toLong() and 0xffff_ffffL)%100000L)).toString().padStart(5,'0')
    }
}
