package app.auth

/**
 * The pending device link that storing a new one replaced, under the name `app.async.SuspendAction`
 * (kind 13) and `app.join.InviteJoinContinuation` hand it by.
 */
typealias JournalResult = PendingRequest
