package app.ui.contacts

import app.contacts.ContactsSnapshot

/** The contacts screen's state under the names `ShareLinkFilterLambda` and `ContactGrantLambda` give it. */
typealias ClipboardFlowState = ContactsUiState
typealias ContentState = Content
typealias ActionFailedState = ActionFailed

/** [snapshot] without the contacts whose ids are in [ids]. */
fun withoutContacts(snapshot: ContactsSnapshot, ids: Set<String>): ContactsSnapshot =
    snapshot.copy(contacts = snapshot.contacts.filter { it.id !in ids })
