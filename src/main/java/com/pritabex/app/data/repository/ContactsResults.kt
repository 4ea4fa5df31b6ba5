package com.pritabex.app.data.repository

import app.contacts.InviteFailure
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto

/** Outcome of one contacts API call: the body, or the failure with its HTTP code and error text. */
sealed interface ContactsCallResult : RepositoryMarker2

data class ApiSuccess(val body: Any) : ContactsCallResult

data class ImportCallback(val outcome: InviteFailure, val code: Int?, val message: String?) : ContactsCallResult

sealed interface ContactInviteResult

data class CreateInviteSuccess(val invite: CreateContactInviteResponseDto) : ContactInviteResult

data class ContactInviteFailure(val invite: InviteFailure?) : ContactInviteResult

/** Result of a contacts refresh. */
sealed interface ContactsOutcome<out T>

data class SyncSuccess<T>(val snapshot: T) : ContactsOutcome<T>

data class OfferButtonState(val failure: InviteFailure) : ContactsOutcome<Nothing>

/** A newer refresh started; this one's result was dropped. */
object RepositoryLoading : ContactsOutcome<Nothing>

/** The fetched snapshot was older than the cached one, which was kept. */
object ImagePayload : ContactsOutcome<Nothing>
