package com.pritabex.app.data.repository

/**
 * The files state's reset and issue reports over a [ClipSyncHost] by kind, under the name
 * ManualTransferSyncCoroutine gives it (kind 7: an inbox file that could not be resolved locally
 * reports "incoming_download_local_validation_failed").
 */
typealias RepositoryAction = TransferStateResetTask

/** The accepted contact envelope (its trust decision and decrypted manifest), as ManualTransferSyncCoroutine names it. */
typealias EncryptedResult = ContactInboxResult
