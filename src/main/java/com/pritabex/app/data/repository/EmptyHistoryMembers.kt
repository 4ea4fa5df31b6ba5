package com.pritabex.app.data.repository

import app.auth.Account

/** The clipboard repository, as [EmptyHistoryContent] names the one it publishes through. */
typealias ManualTransferEmptyHistoryWorker = ClipboardRepository

/**
 * One clipboard publish of [payload] to the devices [recipients] under [session] (the block that
 * [ClipboardRepository.sendEncrypted] runs): [contentType], the client event id and the rich
 * payload as [ClipboardRepository.publishClipboard] takes them.
 */
class EmptyHistoryCommit(
    private val repository: ClipboardRepository,
    private val contentType: String,
    private val clientEventId: String?,
    private val richPayload: String?,
    private val recipients: List<*>,
    private val session: Account,
    private val payload: ByteArray,
) {
    suspend operator fun invoke(): Any? =
        repository.publishClipboard(session, contentType, payload, recipients.map { it as String }, clientEventId, richPayload)
}
