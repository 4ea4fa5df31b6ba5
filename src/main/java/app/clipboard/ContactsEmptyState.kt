package app.clipboard

/** The name the poller gives ClipboardActionLambda (kind 9: the account and cursor to poll; kind 10: the delay before the next poll). */
typealias ContactsEmptyState = ClipboardActionLambda
