package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferE2eReceipt
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope

class ManualTransferE2eRepository {
    /**
     * Wrapping the Long keeps an epoch from being passed where a plain Long such as expiresAt is
     * expected.
     */
    private data class Epoch(val value: Long)

    private data class Prepared(
        val binding: String,
        val envelope: ManualTransferKeyEnvelope,
        val logical: ManualTransferEncryptedManifest,
    )

    private data class Sent(
        val operation: String,
        val digest: String,
    )

    /**
     * Receipt defaults to null, so a Received can be recorded before any receipt exists.
     */
    private data class Received(
        val id: String,
        val envelope: ManualTransferKeyEnvelope,
        val logical: ManualTransferEncryptedManifest,
        val accepted: Boolean,
        val receipt: ManualTransferE2eReceipt? = null,
    )

    private data class Replay(
        val identity: String,
        val expiresAt: Long,
    )
}
