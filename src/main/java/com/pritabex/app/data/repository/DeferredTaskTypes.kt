package com.pritabex.app.data.repository

import app.auth.Account
import com.pritabex.app.data.model.ManualTransferDto

/** A contact file offer with the account it was loaded for (DeferredTask kind 5). */
data class OwnedTransfer(val transfer: ManualTransferDto, val owner: Account)

/**
 * The owner and generation a block was set for (DeferredTask kind 10 writes "blocked-owner" and
 * "blocked-owner-generation"); kind 11 lifts the block only for a token that matches both.
 */
data class OwnerToken(val owner: String, val generation: String)

/** A clipboard selection that [ClipboardRepository2.select] makes current (DeferredTask kind 12). */
class ClipboardSelection

/** The repository that holds the contact clipboard key store (DeferredTask kind 14). */
typealias ContactKeyRepository = ContactGrantRepository

/** The key store provider, as DeferredTask kind 14 names it. */
val ContactGrantRepository.keyStoreProvider get() = keyStore
