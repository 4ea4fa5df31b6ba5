package app.data.contacts

/** The contacts snapshot under the name ContactGrantLambda kind 3 gives it. */
typealias ContactsSnapshot = app.contacts.ContactsSnapshot
