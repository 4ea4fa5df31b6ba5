/*
 * Runs one of six actions picked by the kind number b, reading five captured values that each
 * branch casts to the types it needs. Kinds 1 and 2 pass the argument on as a coroutine
 * continuation to save calls on an outbox DAO. Kind 3 applies a contact clipboard copy result to
 * the clipboard UI state, kind 4 accepts a picked file Uri, and kind 5 hides the keyboard before
 * handling join input. Any other kind attaches a clipboard lifecycle observer.
 */
package androidx.compose.foundation.text.input.internal

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.text.selection.f_2
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.LifecycleOwner
import app.auth.Account
import clipboard.ClipboardUiState
import app.clipboard.ContactClipboardViewModel
import app.clipboard.DisposableEffectHandle
import app.data.dao.OutboxDaoImpl
import app.join.JoinViewModel
import settings.SettingsViewModel
import app.trust.ClipboardPolicy
import app.trust.ContactClipboardLockState
import files.FilesViewModel
import app.ui.files.ShareLinkPickerEpisode
import app.ui.files.ShareLinkPickerSelection
import joinscreen.JoinInputActions
import com.pritabex.app.R
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import observers.ClipboardLifecycleObserver
import kotlin.coroutines.Continuation
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import util.Base64Encoder

class a_2(
    @JvmField val c: Any?,
    @JvmField val d: Any?,
    @JvmField val e: Any?,
    @JvmField val f: Any?,
    @JvmField val g: Any?,
    @JvmField val b: Int,
) : Function1<Any?, Any?> {
    /**
     * Builds kind 5 by naming each slot, so d holds the JoinViewModel and e the State even though
     * they are passed fourth and fifth.
     */
    constructor(
        c: SoftwareKeyboardController?,
        f: Function1<*, *>?,
        d: JoinViewModel?,
        g: Function1<*, *>?,
        e: State<*>?,
    ) : this(
        c = c,
        f = f,
        d = d,
        g = g,
        e = e,
        b = 5,
    )

    /**
     * A captured value that does not match its kind's branch fails its cast with
     * ClassCastException only when invoke runs, not at construction.
     */
    override fun invoke(p1: Any?): Any? = when (b) {
        // The argument must be a Continuation, so this kind runs as a suspend call, and its result
        // is returned unchanged.
        1 -> Base64Encoder.saveEntry(
            c as OutboxDaoImpl,
            d as String?,
            e as String?,
            f as List<*>?,
            g as Function0<*>?,
            p1 as Continuation<*>,
        )
        // Same as kind 1, except that e is a list rather than a single string.
        2 -> Base64Encoder.saveEntries(
            c as OutboxDaoImpl,
            d as String?,
            e as List<*>?,
            f as List<*>?,
            g as Function0<*>?,
            p1 as Continuation<*>,
        )
        3 -> {
        val policy = c as ClipboardPolicy
        val offer = d as ContactClipboardOfferResponse
        val context = e as Context
        val viewModel = f as ContactClipboardViewModel
        val callbackAccount = g as Account
        // With no lock state nothing is updated and the branch just returns Unit.
        val lock = policy.lockState.get() as ContactClipboardLockState?
        if (lock != null) {
            val success = lock.saved
            val terminal = lock.finished
            // Plain fallback needs both conditions: format 2 with mode 1 is true, but format 2
            // with mode 0 is false.
            val usedPlainFallback = offer.format == 2 && lock.mode == 1
            // A finished lock sets a null message, clearing the status. A saved lock shows an
            // ack-pending text, with a separate one for plain fallback. A failed save shows the
            // not-saved text, which on fallback is passed to f_2.n after the fallback-copied text
            // and a space.
            val message = when {
                terminal -> null
                success && usedPlainFallback ->
                    context.getString(R.string.contact_clipboard_plain_fallback_ack_pending)
                success ->
                    context.getString(R.string.contact_clipboard_ack_pending_after_copy)
                else -> {
                    val notSaved = context.getString(R.string.contact_clipboard_copy_not_saved)
                    if (usedPlainFallback) {
                        f_2.n(context.getString(R.string.clipboard_plain_fallback_copied), " ", notSaved)
                    } else {
                        notSaved
                    }
                }
            }
            // The account is read once, and every retry compares it with the account the callback
            // captured.
            val currentAccount = viewModel.accountStore.currentAccount()
            val stateFlow = viewModel.uiState
            var previous: Any?
            var current: ClipboardUiState
            // Compare-and-set loop: retry until the state was not changed in between.
            do {
                previous = stateFlow.value
                current = previous as ClipboardUiState
                // When the accounts differ, current stays equal to previous, so compareAndSet
                // succeeds without changing the state.
                if (callbackAccount == currentAccount) {
                    // Only finished offers leave the list; unfinished ones stay visible.
                    val remaining = if (terminal) {
                        current.contactClipboardOffers.filterNot { it.offerId == offer.offerId }
                    } else {
                        current.contactClipboardOffers
                    }
                    current = current.copy(
                        statusMessage = message,
                        contactClipboardApplied = true,
                        contactClipboardApplyMode = if (usedPlainFallback) "plain" else null,
                        contactClipboardOffers = remaining,
                        pendingContactAckOfferIds = if (success && !terminal) {
                            current.pendingContactAckOfferIds + offer.offerId
                        } else {
                            current.pendingContactAckOfferIds - offer.offerId
                        },
                        contactApplyUnknownOfferIds = if (success) {
                            current.contactApplyUnknownOfferIds - offer.offerId
                        } else {
                            current.contactApplyUnknownOfferIds + offer.offerId
                        },
                    )
                }
            } while (!stateFlow.compareAndSet(previous, current))
        }
        Unit
        }
        4 -> {
        val viewModel = c as FilesViewModel
        val pendingSavePath = d as MutableState<ShareLinkPickerEpisode?>
        val pendingSave = e as MutableState<ShareLinkPickerSelection?>
        val step = f as MutableState<String?>
        val passed = g as MutableState<String?>
        val uri = p1 as Uri?
        val episode = pendingSavePath.value
        // The pending episode is cleared before the check, so a cancelled pick with a null Uri or
        // an invalid episode also uses it up.
        pendingSavePath.value = null
        val rid = viewModel.accountStore.currentAccount()
        if (uri != null && episode != null &&
            Base64Encoder.isEpisodeValid(episode, rid, (viewModel.config.maxAge.value as Number).toLong())
        ) {
            // The selection, step and passed values change only when the Uri, the episode and the
            // validation all pass.
            pendingSave.value = ShareLinkPickerSelection(uri, episode)
            step.value = "24"
            passed.value = ""
        }
        Unit
        }
        5 -> {
        val controller = c as SoftwareKeyboardController?
        val onValueChange = f as Function1<*, *>
        val joinVm = d as JoinViewModel
        val onSessionExpired = g as Function1<*, *>
        val passcodeStateHolder = e as State<*>
        // A null controller skips hiding, but the input is still handled.
        controller?.hide()
        JoinInputActions.handleJoinInput(
            onValueChange,
            joinVm,
            onSessionExpired,
            passcodeStateHolder,
        )
        Unit
        }
        else -> {
        val owner = c as LifecycleOwner
        val context = d as Context
        val viewModel = e as SettingsViewModel
        val clipboard = f as MutableState<*>
        val counter = g as MutableIntState
        // The observer is built as kind 1 with the context, view model, clipboard state and
        // counter.
        val observer = ClipboardLifecycleObserver(1, context, viewModel, clipboard, counter)
        owner.lifecycle.addObserver(observer)
        // Disposing the effect detaches the observer from the owner's lifecycle.
        DisposableEffectHandle(1, owner, observer)
        }
    }
}
