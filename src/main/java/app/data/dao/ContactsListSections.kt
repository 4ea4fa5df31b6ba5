package app.data.dao

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import app.contacts.Contact
import app.contacts.ContactInvitation
import app.contacts.ContactsSnapshot
import app.contacts.SharedFolder

// The contacts list's sections in the order ContactGrantLambda kind 3 draws them.

/** The contacts, the section whose rows can be selected. */
val ContactsSnapshot.devices: List<Contact> get() = contacts

/** The invitations other accounts sent. */
val ContactsSnapshot.discoveredByRelay: List<ContactInvitation> get() = incomingInvitations

/** The invitations this account sent. */
val ContactsSnapshot.websiteContacts: List<ContactInvitation> get() = outgoingInvitations

/** The folders shared with this account. */
val ContactsSnapshot.myContacts: List<SharedFolder> get() = sharedFolders

/** True when no section has a row. */
fun ContactsSnapshot.isEmpty(): Boolean =
    contacts.isEmpty() && incomingInvitations.isEmpty() && outgoingInvitations.isEmpty() && sharedFolders.isEmpty()

/** [item] drawn by a composable lambda instance that takes the item scope. */
fun LazyListScope.item(key: Any? = null, contentType: Any? = null, content: ComposableLambda) {
    val itemContent: @Composable LazyItemScope.() -> Unit = content.asItemContent()
    item(key, contentType, itemContent)
}

/** [items] with rows drawn by a composable lambda instance that takes the item scope and the index. */
fun LazyListScope.items(count: Int, key: ((Int) -> Any)?, contentType: (Int) -> Any?, itemContent: ComposableLambda) {
    val content: @Composable LazyItemScope.(Int) -> Unit = itemContent.asItemContent()
    items(count, key, contentType, content)
}

// A composable lambda is every FunctionN at once; Kotlin's checked cast to a function type counts the
// first arity it implements (2), so the item shape (4) is reached by an unchecked cast.
@Suppress("UNCHECKED_CAST")
private fun <T> Any.asItemContent(): T = this as T
