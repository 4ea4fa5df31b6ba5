package app.ui.files

/** The claimed "contacts" request slot that `app.async.SuspendAction` kind 12 refreshes the contacts under. */
typealias ContactsUiState = ActionScope
