package app.clipboard

import app.auth.Account
import kotlin.jvm.functions.Function1

/** Opens an owner-scoped step ([ClipboardViewModel.updateForOwner]): false once [owner] is no longer signed in. */
internal fun ClipboardViewModel.startIfCurrent(owner: Account, updater: Function1<ClipboardUiState, ClipboardUiState>): Boolean =
    updateForOwner(owner, updater::invoke)

/** Applies a step's outcome while [owner] is still signed in ([ClipboardViewModel.updateForOwner]). */
internal fun ClipboardViewModel.updateIfCurrent(owner: Account, updater: Function1<ClipboardUiState, ClipboardUiState>): Boolean =
    updateForOwner(owner, updater::invoke)
