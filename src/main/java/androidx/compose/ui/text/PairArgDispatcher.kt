/*
 * Implements a two-argument function whose result is chosen by selector. Selector 9 checks that
 * both arguments are Long and returns Unit. Selector 12 turns a nullable ShareLinkPickerEpisode
 * into a list, and every other selector returns whether the two arguments are equal.
 */
package androidx.compose.ui.text

import androidx.compose.runtime.saveable.SaverScope
import app.ui.files.ShareLinkPickerEpisode

/**
 * Two-argument function whose behaviour is chosen by [selector].
 */
class PairArgDispatcher(@JvmField val selector: Int) : (Any?, Any?) -> Any? {
    override operator fun invoke(arg1: Any?, arg2: Any?): Any? {
        return when (selector) {
            9 -> {
                // These casts only check types, and a wrong type throws ClassCastException.
                arg1 as Long
                arg2 as Long
                Unit
            }

            12 -> {
                arg1 as SaverScope
                val listUploadEntry = arg2 as ShareLinkPickerEpisode?
                listUploadEntry?.let {
                    // The list holds six entries in a fixed order: owner id, device, epoch and
                    // relay, then generation and id. A null episode gives an empty list instead.
                    listOf<Any?>(
                            it.owner.id,
                            it.owner.device,
                            it.owner.epoch,
                            it.owner.relay,
                            it.generation,
                            it.id
                    )
                } ?: emptyList<Any?>()
            }

            else -> arg1 == arg2
        }
    }
}
