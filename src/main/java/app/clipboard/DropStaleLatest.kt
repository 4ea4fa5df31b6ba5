package app.clipboard

/**
 * The state without its pending latest clip when that clip is [eventId]: once copied it is no
 * longer new (app.trust StaleLatestDropper, DeliveryStatusUpdate).
 */
fun dropStaleLatest(state: ClipboardUiState, eventId: Long): ClipboardUiState =
    state.copy(pendingEvent = state.pendingEvent?.takeUnless { it.id == eventId })

/** This state without its pending latest clip when that clip is [eventId]. */
@JvmName("withoutStaleLatest")
fun ClipboardUiState.dropStaleLatest(eventId: Long): ClipboardUiState = dropStaleLatest(this, eventId)
