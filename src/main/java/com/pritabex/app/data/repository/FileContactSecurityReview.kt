/*
 * Stores an immutable snapshot of one recipient's trust state. It pairs the current and candidate
 * codes and hashes with the trust revision they belong to.
 */
package com.pritabex.app.data.repository

import app.auth.Account

internal data class FileContactSecurityReview(
    val owner: Account,
    val recipientUserId: String,
    val participantId: String,
    val state: LocalTrustState,
    val currentCode: String?,
    val candidateCode: String?,
    val currentHash: String?,
    val candidateHash: String?,
    val trustRevision: Long,
)
