package app.ui.contacts

import app.ui.files.FilesViewModel

/** Hands [event] to the keyset store. */
internal suspend fun ContactsViewModel.submitEvent(event: ContactsEvent) {
    // The calling coroutine waits until the store's submit returns.
    keysetStore.submit(event)
}

/** Revokes the share link [linkId]. */
suspend fun FilesViewModel.commitRevokeShareLink(linkId: String) {
    shareLinkRepository.revokeShareLink(linkId)
}
