package app.ui.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.contacts.Contact

/** Scrollable body of the contact detail dialog. */
@Composable
internal fun ColumnScope.ContactDetailDialogBody(
    contact: Contact,
    onSetNickname: (String, String?) -> Unit,
    onRemoveContact: (String) -> Unit,
    onBlockContact: (String) -> Unit,
) = ContactDetailFacts(contact, onSetNickname, onRemoveContact, onBlockContact)
