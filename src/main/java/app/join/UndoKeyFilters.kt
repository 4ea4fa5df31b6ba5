package app.join

import app.ui.contacts.ContactUndoKey

/**
 * The undo keys whose contact is not in [hiddenIds] (contact user ids); with nothing hidden, the
 * same list. `ShareLinkFilterLambda` mode 0.
 */
fun List<ContactUndoKey>.visibleClipboardUndoKeys(hiddenIds: Set<*>): List<ContactUndoKey> =
    if (hiddenIds.isEmpty()) this else filterNot { it.contactUserId in hiddenIds }
