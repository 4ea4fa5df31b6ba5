package androidx.compose.foundation.pager

import app.clipboard.ClipboardUiState
import kotlin.jvm.functions.Function1

/**
 * The copy outcome once a clip's acknowledgement to [device] was sent (`sendClipboardCoroutine`
 * mode 1): the copy shows as done, in [kind] when that is "rich" or rich format was expected
 * (the rule of `DeliveryStatusUpdate`).
 */
class f_2(
    @JvmField val device: String,
    @JvmField val kind: String?,
    @JvmField val richExpected: Boolean,
) : Function1<ClipboardUiState, ClipboardUiState> {
    override fun invoke(state: ClipboardUiState): ClipboardUiState =
        state.copy(copySuccess = true, copyAppliedFormat = kind?.takeIf { it == "rich" || richExpected })
}
