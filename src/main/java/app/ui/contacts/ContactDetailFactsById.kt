package app.ui.contacts

import androidx.compose.runtime.Composable
import app.contacts.Contact

/** The detail facts with callbacks that take the contact's user id, as ContactDetailDialogBody hands them. */
@Composable
internal fun ContactDetailFacts(
    contact: Contact,
    onSetNickname: (String, String?) -> Unit,
    onRemoveContact: (String) -> Unit,
    onBlockContact: (String) -> Unit,
) = ContactDetailFacts(contact, { c: Contact, nickname: String -> onSetNickname(c.id, nickname) }, { c: Contact -> onRemoveContact(c.id) }, { c: Contact -> onBlockContact(c.id) })
