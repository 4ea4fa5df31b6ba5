package com.pritabex.app.data.repository

import app.contacts.ContactsSnapshot
import app.contacts.InviteFailure

/**
 * A contacts load as `app.ui.contacts.refreshContacts` reads it: the refresh outcome with
 * signed-out and offline named apart from other failures.
 */
sealed interface ContactsLoadResult

data class ContactsSuccess(val data: ContactsSnapshot) : ContactsLoadResult

/** Any failure but signed-out and offline; [message] is the failure the screen shows. */
data class ContactsFailure(val message: InviteFailure) : ContactsLoadResult

object ContactsSignedOut : ContactsLoadResult

object ContactsOffline : ContactsLoadResult
