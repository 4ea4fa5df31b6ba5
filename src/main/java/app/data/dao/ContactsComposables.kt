package app.data.dao

/** The contacts DAO whose snapshot transaction ContactGrantLambda kind 0 runs. */
typealias ContactsComposables = ContactsDaoImpl
