package app.trust

import androidx.compose.foundation.text.CoreTextFieldKt
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet

import java.security.MessageDigest

/**
 * kind selects the behaviour, and target and value are cast for that kind. A wrong type throws
 * ClassCastException.
 */
internal class ContactClipboardUpdater(
    private val kind: Int,
    private val generation: Long,
    private val target: Any,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (kind) {
        // generation is the record revision the caller read before proposing the candidate.
        0 -> ContactKeyCandidateUpdate(generation, target as ContactClipboardPublicKeySet)(value as ContactTrustRecord)
        else -> CoreTextFieldKt.m(
            target as LegacyTextFieldState,
            generation,
            value as DrawScope,
        )
    }
}
